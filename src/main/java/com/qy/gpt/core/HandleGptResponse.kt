package com.qy.gpt.core

import android.util.Log
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.AIChatMessageBean
import com.qy.litepal.db.AIChatMessageDB

/**
 * 处理 GPT 完整响应，并持久化到 LitePal
 */
internal fun handleGptResponse(qid: String, message: String) {
    // Both per-qid timers are stopped before the UI update, so neither fires for a qid whose
    // answer is complete.
    ChatController.cancelUserSpeechTimer(qid)
    ChatController.cancelAIResponseTimer(qid)

    // Unlike the streaming update, this passes true for the complete response.
    ChatController.updateAIMessage(qid, message, true)
    ChatController.notifyRefresh()

    val userConv = ChatController.conversations.firstOrNull {
        it.role.isUser() && it.qid == qid
    }
    val aiConv = ChatController.conversations.firstOrNull {
        it.role.isAI() && it.qid == qid
    }

    Log.d(
        "GPT",
        ":CHAT onGptResponse save check: user=${userConv != null} ai=${aiConv != null} qid=$qid"
    )

    // Saves only when both the user and AI nodes for this qid are in memory; otherwise nothing is
    // stored.
    if (userConv != null && aiConv != null) {
        // An existing row, such as one written when a watch photo was saved, is updated in place.
        // Its user text and date are kept.
        val existing = AIChatMessageDB.findByQid(qid, userConv.capabilityType)
        if (existing != null) {
            existing.apply {
                aiMessage = message
                aiModelType = aiConv.role.rawType
                // The image flag is set by either an image qid or a non-blank local path.
                containsImage = userConv.imageQid != null ||
                        !userConv.imageLocalPath.isNullOrBlank()
                containsMusic = userConv.audioItem != null
            }
            val ok = existing.save()
            Log.d("GPT", ":CHAT onGptResponse updated existing saved=${ok} qid=$qid")
        } else {
            val db = AIChatMessageBean().apply {
                uid = MmkvSettingsUtils.getUserID()
                mac = MmkvSettingsUtils.getMacAddress()
                date = userConv.date
                this.qid = qid
                userMessage = userConv.message
                aiMessage = message
                containsAudio = false
                containsImage = userConv.imageQid != null ||
                        !userConv.imageLocalPath.isNullOrBlank()
                containsMusic = userConv.audioItem != null
                userInputType = userConv.role.rawType
                aiModelType = aiConv.role.rawType
                capabilityType = userConv.capabilityType
            }
            val ok = db.save()
            Log.d(
                "GPT",
                ":CHAT onGptResponse saved=$ok capVal=${db.capabilityTypeValue} qid=${db.qid}"
            )
        }
    }
}
