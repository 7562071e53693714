package com.qy.gpt.core

/**
 * 处理 GPT 流式增量更新
 */
internal fun handleGptUpdate(qid: String, message: String) {
    ChatController.cancelUserSpeechTimer(qid)
    ChatController.cancelAIResponseTimer(qid)

    // This is a streaming chunk: there is no final flag and nothing is persisted.
    ChatController.updateAIMessage(qid, message)
    ChatController.notifyRefresh()
}
