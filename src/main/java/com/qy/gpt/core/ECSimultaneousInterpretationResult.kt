/*
 * Holds one interpretation result parsed by Gson, carrying text, reason, resultId and a
 * string-to-string translations map.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

data class ECSimultaneousInterpretationResult(
    @SerializedName("reason")
    val reason: String,
    @SerializedName("resultId")
    val resultId: String,
    @SerializedName("text")
    val text: String,
    @SerializedName("translations")
    val translations: Map<String, String>
)
