/*
 * Hands a new memory's topic, content and type to EventReporter; the result comes back only
 * through the two callbacks.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.helpers.EventReporter

internal suspend fun addMemoryTask(
    topic: String,
    content: String,
    type: MemoryType,
    onSuccess: (String) -> Unit,
    onError: (String, Int) -> Unit
) {
    EventReporter.get().addMemory(topic, content, type,onSuccess,onError)
}
