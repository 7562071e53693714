package com.qy.gpt.core

import com.qy.litepal.db.AIChatMessageItemDB

/**
 * 收到 GPT 响应后，用它更新该 qid 对应的待完成 AI 行（数据库与内存），并刷新界面。
 */
internal fun onGptUpdate(qidNorm: String, message: String) {
    // With no pending AI row for this qid the response is dropped and nothing is written.
    val aiId = TimelineConversationStorage.pendingAiIdByQid[qidNorm] ?: return
    AIChatMessageItemDB.updateById(aiId, message)
    TimelineConversationStorage.updateInMemoryById(aiId) {
        it.message = message
    }
    TimelineConversationStorage.notifyRefresh()
}
