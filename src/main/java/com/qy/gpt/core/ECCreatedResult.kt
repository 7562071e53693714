/*
 * Models an event that carries type, event, response and session identifiers, optional extra JSON,
 * and text.
 */
package com.qy.gpt.core

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * text is var so it can be replaced after decoding; ext stays raw, unparsed JSON.
 */
data class ECCreatedResult(
    @SerializedName("type")
    val type: String,
    @SerializedName("event_id")
    val eventId: String,
    @SerializedName("ext")
    val ext: JsonElement? = null,
    @SerializedName("response_id")
    val responseId: String,
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("text")
    var text: String
)
