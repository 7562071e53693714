/*
 * Wraps a translation reply as a message, a numeric code and the nested ECTranslateDataResult
 * payload.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

data class ECTranslateResult(
    @SerializedName("message")
    val message: String,
    @SerializedName("code")
    val code: Int,
    @SerializedName("data")
    val data: ECTranslateDataResult
)
