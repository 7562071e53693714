package com.daltenix.eyeEar.data

/**
 * A cloud transcription request: create with ossFile (and lang), query with taskID.
 */
data class TranTaskBody(
    val mac: String = "",
    val xdDeviceId: String = "",
    val ossFile: String = "",
    val lang: String? = null,
    val taskID: String? = null,
)
