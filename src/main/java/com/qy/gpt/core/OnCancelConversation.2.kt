package com.qy.gpt.core

import com.qy.litepal.db.AIChatMessageItemDB

/**
 * 取消回答：已有内容则标记完成，否则将 AI 与用户消息标记为取消。
 */
internal suspend fun onCancelConversation(qidNorm: String) {
    // Both pending ids are removed first, so later callbacks for this qid find no placeholder to
    // update.
    val aiId = TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)
    val userId = TimelineConversationStorage.pendingUserIdByQid.remove(qidNorm)

    // Any partial AI text counts as completion with status 1; otherwise both the AI and user
    // messages get status 3.
    val hasContent = TimelineConversationStorage.inMemoryAi(qidNorm)?.message?.isNotEmpty() == true
    if (hasContent) {
        aiId?.let {
            AIChatMessageItemDB.updateById(
                id = it,
                status = 1
            )
            TimelineConversationStorage.updateInMemoryById(it) { item ->
                item.status = 1
                item.waiting = false
            }
        }
    } else {
        aiId?.let {
            AIChatMessageItemDB.updateById(
                id = it,
                status = 3
            )
            TimelineConversationStorage.updateInMemoryById(it) { item ->
                item.status = 3
                item.waiting = false
            }
        }
        userId?.let {
            AIChatMessageItemDB.updateById(
                id = it,
                status = 3
            )
            TimelineConversationStorage.updateInMemoryById(it) { item ->
                item.status = 3
                item.waiting = false
            }
        }
    }
    // Refresh runs even when neither id was pending.
    TimelineConversationStorage.notifyRefresh(true)
}
