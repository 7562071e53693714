package com.qy.gpt.core

import com.qy.litepal.db.AIChatMessageItemDB

/**
 * 将当前 qid 的 pending user 与 pending ai 行移出 pending 表，并都标记为失败。
 */
internal fun userSpeechFailed(qidNorm: String) {
    // remove() returns an id only while it is still pending, so a repeated failure for the same
    // qid changes no row and only refreshes.
    TimelineConversationStorage.pendingUserIdByQid.remove(qidNorm)?.let { userId ->
        AIChatMessageItemDB.updateById(userId, status = 2)
        TimelineConversationStorage.updateInMemoryById(userId) {
            it.status = 2
            it.waiting = false
        }
    }
    TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)?.let { aiId ->
        AIChatMessageItemDB.updateById(aiId, status = 2)
        TimelineConversationStorage.updateInMemoryById(aiId) {
            it.status = 2
            it.waiting = false
        }
    }
    TimelineConversationStorage.notifyRefresh()
}
