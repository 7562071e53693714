/*
 * Sends the text to ApiClient.chatWithAi as a two-message chat, with the system prompt from
 * AppConfig followed by the user text, and hands replies to onResult.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.Msg
import com.daltenix.eyeEar.helpers.ApiClient
import java.util.UUID

internal suspend fun queryMeetingSummaryByAi(text: String, onResult: (String) -> Unit) {
    val apiClient = ApiClient.get()
    // A new random id on every call keeps repeated requests distinct.
    val requestId = UUID.randomUUID().toString()
    val deviceId = AppConfig.get().keyResult.deviceId
    // A missing prompt still sends a system message, with empty content.
    val xprompt = AppConfig.get().keyResult.xprompt ?: ""
    val messages = listOf(
        Msg("system", xprompt),
        Msg("user", text)
    )
    val body = ChatBodyRequest(
        text,
        "doubao",
        requestId,
        deviceId,
        true,
        2000,
        false,
        messages,
    )

    apiClient.chatWithAi(body, onResult)
}
