/*
 * Starts a meeting summary job, then polls its task id every eight seconds until the summary stops
 * loading, and reports the final summary as JSON.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.MeetingSummary
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.helpers.ApiClient
import com.blankj.utilcode.util.GsonUtils
import kotlinx.coroutines.delay

internal suspend fun queryMeetingSummary(
    body: MeetingSummaryBody,
    onResult: (String) -> Unit,
    onError: (String) -> Unit
) {
    try {
        val apiClient = ApiClient.get()
        val result = apiClient.queryMeetingSummary(body)
        // Any nonzero code is a failure, and the server message, or an empty string, goes to
        // onError.
        if (result.code != 0) {
            onError(result.message ?: "")
            return
        }
        // Poll the summary task until it is no longer loading
        var data: MeetingSummary?
        do {
            data = apiClient.queryMeetingSummaryByTaskId(
                result.data ?: ""
            )
            // A null poll result also ends the loop, and that null is what gets serialized.
            if (data != null && data.isLoading()) {
                delay(8000)
            }
        } while (data != null && data.isLoading())

        onResult(GsonUtils.toJson(data))

    } catch (e: Exception) {
        // Exceptions from either request, or from delay when cancelled, are all routed to onError.
        e.printStackTrace()
        onError(e.message ?: "")
    }
}
