/*
 * Maps a JSON object with name and asrText keys onto two strings.
 */
package com.qy.gpt.core

import com.google.gson.annotations.SerializedName

data class ECCommandResult(
    @SerializedName("name")
    val name: String,
    @SerializedName("asrText")
    val asrText: String
)
