/*
 * Wraps a code, a string payload and a message, each nullable and defaulting to null.
 */
package com.daltenix.eyeEar.data

data class MeetingSummaryResult(
    val code: Int? = null,
    val data: String? = null,
    val message: String? = null
)
