package com.qy.gpt.core

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.AIChatMessageBean

/**
 * 取消当前未完成对话，以已有文本生成卡片并入库；AI 尚无文本时按用户语音与 AI 回复失败处理
 */
internal fun onCancelConversation(qid: String) {
    var userMessage = ""
    var aiMessage = ""

    // Only the first user entry with this qid is finalised. If there is none, no AI text is read
    // either, and the else branch below marks the turn as failed.
    val userIndex = ChatController.conversations.indexOfFirst { it.role.isUser() && it.qid == qid }
    if (userIndex != -1) {
        val user = ChatController.conversations[userIndex]
        user.setFinallyMessageWithImageQid(user.message, user.imageQid)
        userMessage = user.message
        ChatController.conversations[userIndex] = user
        val aiIndex = ChatController.conversations.indexOfLast { it.qid == qid && it.role.isAI() }
        if (aiIndex != -1) {
            val ai = ChatController.conversations[aiIndex]
            // The cancelled reply keeps its partial text but gets no music card.
            ai.setFinallyMessageWithAudio(ai.message, null)
            aiMessage = ai.message
            ChatController.conversations[aiIndex] = ai
        }
        ChatController.notifyRefresh(true)
    }
    // Empty AI text saves no record and reports both speech and response failure. Whitespace-only
    // text still counts as text here.
    if (aiMessage.isNotEmpty()) {
        val userMain = ChatController.conversations.find { it.role.isUser() && it.qid == qid }
        val aiMain = ChatController.conversations.find { it.role.isAI() && it.qid == qid }
        if (userMain != null && aiMain != null) {
            val bean = AIChatMessageBean()
            bean.uid = MmkvSettingsUtils.getUserID()
            bean.mac = MmkvSettingsUtils.getMacAddress()
            bean.date = userMain.date
            bean.qid = qid
            bean.userMessage = userMessage
            bean.aiMessage = aiMessage
            bean.containsAudio = false
            // An image counts if either an image qid or a non-blank local path exists.
            bean.containsImage = userMain.imageQid != null || !userMain.imageLocalPath.isNullOrBlank()
            bean.containsMusic = userMain.audioItem != null
            bean.userInputType = userMain.role.rawType
            bean.aiModelType = aiMain.role.rawType
            bean.capabilityType = userMain.capabilityType
            bean.save()
        }
    } else {
        ChatController.onUserSpeechFailed(qid)
        ChatController.onGptResponseFailed(qid)
    }
}
