package com.daltenix.eyeEar.data

/**
 * A chat request to the service's own model, with the conversation so far in messages.
 */
data class ChatBodyRequest(
    val text: String,
    val model: String,
    val requestId: String,
    val deviceId: String?,
    val stream: Boolean,
    val max_tokens: Int,
    val enableSearch: Boolean,
    val messages: List<Msg>,
)
