/*
 * Models an event whose delta string is tied to a response through responseId, with optional raw
 * JSON in ext.
 */
package com.qy.gpt.core

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ECDeltaResult(
    @SerializedName("type")
    val type: String,
    @SerializedName("event_id")
    val eventId: String,
    @SerializedName("response_id")
    val responseId: String,
    @SerializedName("delta")
    val delta: String,
    @SerializedName("ext")
    val ext: JsonElement? = null
)
