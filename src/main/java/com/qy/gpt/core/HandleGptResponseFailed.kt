package com.qy.gpt.core

/**
 * 处理 GPT 响应失败：移除 AI 占位节点并清理分片缓存
 */
internal fun handleGptResponseFailed(qid: String) {
    ChatController.cancelUserSpeechTimer(qid)
    ChatController.cancelAIResponseTimer(qid)

    // Only the AI placeholder is removed; the user node for this qid stays visible.
    ChatController.conversations.removeAll { it.qid == qid && it.role.isAI() }
    ChatController.notifyRefresh()
    ChatController.partCacheMap.remove(qid)
}
