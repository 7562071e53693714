/*
 * Requests memories from EventReporter with the given source, type and page values, all nullable
 * and passed on as they are; the list or an error arrives through the callbacks.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.helpers.EventReporter

internal suspend fun fetchMemoryTask(
    source: MemorySource?,
    type: MemoryType?,
    pageNum: Int?,
    pageSize: Int?,
    onSuccess: (List<MemoryData>) -> Unit,
    onError: (String, Int) -> Unit
) {
    EventReporter.get().fetchMemory(source, type, pageNum, pageSize,onSuccess,onError)
}
