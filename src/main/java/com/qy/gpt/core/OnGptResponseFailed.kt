package com.qy.gpt.core

import com.qy.litepal.db.AIChatMessageItemDB

/**
 * 回复失败：标记待处理 AI 状态并停止动画。
 */
internal suspend fun onGptResponseFailed(qidNorm: String) {
    // Without a pending placeholder, nothing is written and no refresh is sent.
    val aiId = TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)
    if (aiId != null) {
        AIChatMessageItemDB.updateById(
            id = aiId,
            status = 2
        )
        TimelineConversationStorage.updateInMemoryById(aiId) {
            it.status = 2
            it.waiting = false
        }
        TimelineConversationStorage.notifyRefresh()
    }
}
