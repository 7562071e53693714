/*
 * Passes a memory id with its new topic and content to EventReporter; the outcome comes through
 * the callbacks.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.EventReporter

internal suspend fun editeMemoryTask(
    memoryId: String,
    topic: String,
    content: String,
    onSuccess: () -> Unit,
    onError: (String, Int) -> Unit
) {
    EventReporter.get().editeMemory(memoryId,topic,content,onSuccess,onError)
}
