/*
 * Holds one memory record whose ISO 8601 time strings are turned into epoch milliseconds through
 * iso8601ToTimestamp.
 */
package com.daltenix.eyeEar.data

data class MemoryData(
    val memoryId: String,
    val topic: String,
    val content: Map<String, String>,
    val gmtCreate: String?,
    val gmtModified: String?,
    val displayContent: String?
) {

    /**
     * Returns 0 when gmtCreate is null or empty, otherwise epoch milliseconds, or -1 when parsing
     * fails.
     */
    fun createTimeStamp(): Long = if ((gmtCreate ?: "").length > 0) {
        gmtCreate.iso8601ToTimestamp()
    } else {
        0L
    }

    /**
     * Follows the same rule for gmtModified: 0 when absent, -1 when unparsable.
     */
    fun modifiedTimeStamp(): Long = if ((gmtModified ?: "").length > 0) {
        gmtModified.iso8601ToTimestamp()
    } else {
        0L
    }
 }
