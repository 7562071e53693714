/*
 * Asks EventReporter to delete the memory with this id; the outcome arrives only through the
 * callbacks.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.EventReporter

internal suspend fun deleteMemoryTask(
    memoryId: String,
    onSuccess: () -> Unit,
    onError: (String, Int) -> Unit
) {
    EventReporter.get().deleteMemory(memoryId,onSuccess,onError)
}
