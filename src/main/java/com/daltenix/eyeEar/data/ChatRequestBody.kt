package com.daltenix.eyeEar.data

/**
 * Parameters of an LLM chat request.
 */
sealed class ChatRequestBody {
    /**
     * The overseas chat: requestId is the qid the streamed chunks carry back.
     */
    data class Oversea(
        val requestId: String,
        val text: String,
        val deviceId: String?,
        val stream: Boolean,
        val max_tokens: Int,
        val messages: List<Msg>?,
        val language: String?,
        val model: String?,
        val enableSearch: Boolean?,
    ) : ChatRequestBody()
}
