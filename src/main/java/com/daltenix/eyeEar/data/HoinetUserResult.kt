/*
 * Stores optional user keys and their times, with a validity time in epoch milliseconds.
 */
package com.daltenix.eyeEar.data

data class HoinetUserResult(
    val userId: Long? = null,
    val accessKey: String? = null,
    val accessKeyTime: Long? = null,
    val refreshKey: String? = null,
    val refreshKeyTime: Long? = null,
    val validity: Long = System.currentTimeMillis()
) {
    /**
     * Validity defaults to creation time, so a default object is expired at once.
     */
    fun isExpired() = validity <= System.currentTimeMillis()
}
