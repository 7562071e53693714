/*
 * Gson maps a handle type string and a Long value from the keys "handleType" and "value".
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

data class ECAsrPropertyHandle(
    @SerializedName("handleType")
    val handleType: String,
    @SerializedName("value")
    val value: Long
)
