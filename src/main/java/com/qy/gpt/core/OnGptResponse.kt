package com.qy.gpt.core

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.AIChatMessageItemBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageItemDB
import java.util.Date
import com.qy.gpt.model.ConversationModel

/**
 * 普通回复：更新 AI 消息、状态并停止动画。
 */
internal suspend fun onGptResponse(qidNorm: String, message: String, capabilityType: CapabilityType) {
    // Removal means a repeated response for the same qid takes the insert path below.
    val id = TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)
    if (id != null) {
        AIChatMessageItemDB.updateById(
            id = id,
            message = message,
            status = 1,
            aiModelType = GPTCentral.currentModel?.rawType
        )
        TimelineConversationStorage.updateInMemoryById(id) {
            it.message = message
            it.status = 1
            it.waiting = false
        }
    } else {
        // 没有占位 AI 时，兜底插入
        val ts = System.currentTimeMillis()
        // Role 1 here is paired with the AI role on the in-memory model below.
        val entity = AIChatMessageItemBean().apply {
            this.uid = MmkvSettingsUtils.getUserID()
            this.mac = MmkvSettingsUtils.getMacAddress()
            this.qid = qidNorm
            this.role = 1
            this.message = message
            this.aiModelType = GPTCentral.currentModel?.rawType
            this.capabilityType = capabilityType
            this.status = 1
            this.timestampMillis = ts
        }
        // The saved id is reused so later updateInMemoryById calls find this model.
        val newId = AIChatMessageItemDB.save(entity)
        TimelineConversationStorage.appendModel(
            ConversationModel(
                role = GPTProtocols.Role.AI(
                    aiModelType = GPTProtocols.AIModelType.fromType(
                        GPTCentral.currentModel?.rawType ?: ""
                    )
                ),
                qid = qidNorm,
                date = Date(ts),
                capabilityType = capabilityType
            ).apply {
                this.id = newId
                this.status = 1
                setFinallyMessageWithAudio(message, null)
            }
        )
    }
    // Refresh runs on both the update and insert paths.
    TimelineConversationStorage.notifyRefresh()
}
