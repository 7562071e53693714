package com.qy.gpt.core

import com.qy.litepal.db.AIChatMessageItemDB

/**
 * 播放结果：更新待处理 AI 状态并停止动画。
 */
internal suspend fun onGptPlayMusicResult(qidNorm: String) {
    // After removal, a later onGptResponse for this qid inserts a new message instead.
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
