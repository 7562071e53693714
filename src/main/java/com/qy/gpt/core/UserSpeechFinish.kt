package com.qy.gpt.core

import android.util.Log
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.AIChatMessageItemBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageItemDB
import java.util.Date

/**
 * 用户语音本轮结束：将对应 pending user 行更新为完成态（或在缺失时补建完成态 user 行），
 * 再追加一条 pending ai 行表示 AI 即将开始生成。
 *
 * - [message] 用户语音转写结果
 */
internal fun userSpeechFinish(qidNorm: String, message: String, capabilityType: CapabilityType) {
    val pendingUserId = TimelineConversationStorage.pendingUserIdByQid[qidNorm]
    if (pendingUserId != null) {
        AIChatMessageItemDB.updateById(
            pendingUserId,
            message = message,
            status = 1
        )
        TimelineConversationStorage.updateInMemoryById(pendingUserId) {
            it.message = message
            it.status = 1
            it.waiting = false
        }
        // Dropping the pending id means a later userSpeechFailed for this qid leaves this finished
        // row as it is.
        TimelineConversationStorage.pendingUserIdByQid.remove(qidNorm)
    } else {
        val existingUser = TimelineConversationStorage.inMemoryUser(qidNorm)
        val existingAiPendingId = TimelineConversationStorage.pendingAiIdByQid[qidNorm]
        Log.d(
            "GPT/TL",
            "onUserSpeechFinish no-pending-user qid=$qidNorm existingUser=${existingUser?.id} " +
                    "existingAiPending=$existingAiPendingId " +
                    "convSize=${TimelineConversationStorage.conversations.size} " +
                    "convQids=${TimelineConversationStorage.conversations.map { it.qid to it.role.isUser() }}"
        )
        // A user row already in memory or a pending AI row means this qid's finish was already
        // handled, so returning avoids a second user row and a second pending AI row.
        if (existingUser != null || existingAiPendingId != null) {
            Log.d(
                "GPT/TL",
                "onUserSpeechFinish ignored(duplicate) qid=$qidNorm msg=\"$message\""
            )
            return
        }
        TimelineConversationStorage.failOrphanPendings(qidNorm)
        // One timestamp feeds both the stored row and the model, so both carry the same time.
        val now = System.currentTimeMillis()
        val finishedUser = AIChatMessageItemBean().apply {
            uid = MmkvSettingsUtils.getUserID()
            mac = MmkvSettingsUtils.getMacAddress()
            this.qid = qidNorm
            role = 0
            userInputType = GPTProtocols.UserInputType.WATCH.rawType
            this.message = message
            this.capabilityType = capabilityType
            status = 1
            timestampMillis = now
        }
        val newId = AIChatMessageItemDB.save(finishedUser)
        val model = ConversationModel(
            role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
            qid = qidNorm,
            date = Date(now),
            capabilityType = capabilityType
        ).apply {
            id = newId
            status = 1
            setFinallyMessageWithImageQid(message, null)
        }
        TimelineConversationStorage.appendModel(model)
    }

    // Both the updated-pending and the newly-created user paths reach here; the duplicate path has
    // already returned.
    TimelineConversationStorage.appendPendingAi(qidNorm, capabilityType)
    TimelineConversationStorage.notifyRefresh(true)
}
