/*
 * Holds the translation payload that ECTranslateResult nests under data, as non-null from, to,
 * text, src and dst strings.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

data class ECTranslateDataResult(
    @SerializedName("from")
    val from: String,
    @SerializedName("to")
    val to: String,
    @SerializedName("text")
    val text: String,
    @SerializedName("dst")
    val dst: String,
    @SerializedName("src")
    val src: String
)
