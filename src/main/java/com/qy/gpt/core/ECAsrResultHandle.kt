/*
 * Pairs a handle type string with a numeric value, nested inside ECAsrResult.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

data class ECAsrResultHandle(
    @SerializedName("handleType")
    val handleType: String,
    @SerializedName("value")
    val value: Long
)
