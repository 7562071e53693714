/*
 * Fetches one summary by task id, without polling or checking whether it is still loading, and
 * returns it serialized to JSON.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.ApiClient
import com.blankj.utilcode.util.GsonUtils

internal suspend fun queryMeetingSummaryByTaksId(taskId: String, onResult: (String) -> Unit) {
    val apiClient = ApiClient.get()
    val data = apiClient.queryMeetingSummaryByTaskId(
        taskId,
    )

    onResult(GsonUtils.toJson(data))
}
