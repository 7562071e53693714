/*
 * Passes the string from ApiClient.queryMeetingSummaryTemp to onResult unchanged.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.ApiClient

internal suspend fun queryMeetingSummaryTemp(onResult: (String) -> Unit) {
    val apiClient = ApiClient.get()
    val data = apiClient.queryMeetingSummaryTemp()
    onResult(data)
}
