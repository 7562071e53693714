package com.qy.gpt.core

/**
 * Cancels the speech timer first, then drops every turn sharing qid, user and AI alike.
 */
internal fun chatControllerOnUserSpeechFailed(qid: String) {
    ChatController.cancelUserSpeechTimer(qid)
    ChatController.conversations.removeAll { it.qid == qid }
    ChatController.notifyRefresh()
}
