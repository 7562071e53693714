/*
 * Holds one speech-recognition result decoded by Gson: timing values, properties, a reason string,
 * a handle and the recognized text.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

/**
 * Each property is filled from the JSON key given in its SerializedName annotation.
 */
data class ECAsrResult(
    @SerializedName("duration")
    val duration: Long,
    @SerializedName("offset")
    val offset: Long,
    @SerializedName("properties")
    val properties: ECAsrProperties,
    @SerializedName("reason")
    val reason: String,
    @SerializedName("resultHandle")
    val resultHandle: ECAsrResultHandle,
    @SerializedName("resultId")
    val resultId: String,
    @SerializedName("text")
    val text: String
)
