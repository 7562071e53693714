/*
 * Holds one result record of nullable strings, each defaulting to null when absent.
 */
package com.daltenix.eyeEar.data

data class SmartResult(
    val event_id: String? = null,
    val intent: String? = null,
    val response_id: String? = null,
    val session_id: String? = null,
    val text: String? = null,
    val type: String? = null,
    val ext: String? = null,
)
