/*
 * Holds one memory record that Gson parses from JSON, each SerializedName key matching its
 * property name.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

/**
 * Only displayContent is declared nullable here.
 */
data class ECMemoryResult(
    @SerializedName("memoryId")
    val memoryId: Int,
    @SerializedName("topic")
    val topic: String,
    @SerializedName("content")
    val content: Map<String, String>,
    @SerializedName("gmtCreate")
    val gmtCreate: String,
    @SerializedName("gmtModified")
    val gmtModified: String,
    @SerializedName("displayContent")
    val displayContent: String?
)
