package com.qy.gpt.core

/**
 * 清除指定 qid 的待回复状态
 */
internal fun clearPendingReply(qid: String) {
    ChatController.cancelUserSpeechTimer(qid)
    ChatController.cancelAIResponseTimer(qid)
    // Only AI entries are removed; the user entry for this qid stays.
    ChatController.conversations.removeAll { it.qid == qid && it.role.isAI() }
    ChatController.notifyRefresh()
    ChatController.partCacheMap.remove(qid)
}
