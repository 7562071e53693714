package com.qy.gpt.core

import android.util.Log

/**
 * Logs and refreshes only when at least one qid was actually changed.
 */
internal fun chatControllerRemapPhotoRecognitionQid(fromNorm: String, toNorm: String) {
    val changed = ChatController.remapConversationQidInternal(fromNorm, toNorm)
    if (changed) {
        Log.d("GPT", ":CHAT remapPhotoRecognitionQid from=$fromNorm to=$toNorm")
        ChatController.notifyRefresh()
    }
}
