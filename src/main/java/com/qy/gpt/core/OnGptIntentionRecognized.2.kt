package com.qy.gpt.core

/**
 * 意图识别：立即处理，停止动画。
 */
internal suspend fun onGptIntentionRecognized(qidNorm: String) {
    // The id stays pending so the later reply can still fill it.
    val aiId = TimelineConversationStorage.pendingAiIdByQid[qidNorm]
    if (aiId != null) {
        TimelineConversationStorage.updateInMemoryById(aiId) { it.waiting = false }
        TimelineConversationStorage.notifyRefresh()
    }
}
