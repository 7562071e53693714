/*
 * Holds one meeting summary record; every field is nullable and defaults to null, so absent values
 * stay null.
 */
package com.daltenix.eyeEar.data

data class MeetingSummaryData(
    val id: String? = null,
    val resultTxt: String? = null,
    val resultMind: String? = null,
    val inToken: String? = null,
    val outToken: String? = null,
    val status: Int? = null
)
