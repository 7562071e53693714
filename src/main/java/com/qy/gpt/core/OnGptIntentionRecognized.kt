package com.qy.gpt.core

/**
 * AI 意图识别结果：关闭该条 AI 消息的 loading
 * 仅移除等待动画
 */
internal fun onGptIntentionRecognized(qidNorm: String) {
    val aiIndex = ChatController.conversations.indexOfLast { it.qid == qidNorm && it.role.isAI() }
    if (aiIndex == -1) return
    // Copied and written back rather than edited in place.
    val newItem = ChatController.conversations[aiIndex].copy()
    newItem.setWaiting(false)
    ChatController.conversations[aiIndex] = newItem
    ChatController.notifyRefresh()
}
