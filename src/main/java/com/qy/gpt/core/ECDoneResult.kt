/*
 * Carries only an event type, identifiers and optional ext JSON, with no text or delta field.
 */
package com.qy.gpt.core

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ECDoneResult(
    @SerializedName("type")
    val type: String,
    @SerializedName("event_id")
    val eventId: String,
    @SerializedName("response_id")
    val responseId: String,
    @SerializedName("ext")
    val ext: JsonElement? = null
)
