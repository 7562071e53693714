package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.MeetingSummary
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MeetingSummaryResult
import com.daltenix.eyeEar.net.ServiceApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The meeting-summary calls and the service's own chat, on the ServiceApi of EventReporter.
 */
class ApiClient private constructor() {

    companion object {
        private val instance by lazy { ApiClient() }

        @JvmStatic
        fun get(): ApiClient = instance

        val api: ServiceApi get() = EventReporter.get().create(ServiceApi::class)
    }

    suspend fun queryMeetingSummary(body: MeetingSummaryBody): MeetingSummaryResult = api.queryMeetingSummary(body)

    suspend fun queryMeetingSummaryByTaskId(taskId: String): MeetingSummary? = api.queryMeetingSummaryByTaskId(taskId)

    suspend fun queryMeetingSummaryTemp(): String = api.queryMeetingSummaryTemp()

    /** Streams the reply: each server-sent "data:" chunk goes to onResult as it arrives. */
    suspend fun chatWithAi(body: ChatBodyRequest, onResult: (String) -> Unit) = withContext(Dispatchers.IO) {
        api.chatWithAi(body).use { reply -> reply.charStream().buffered().forEachSseData(onResult) }
    }
}

/** Calls block with the payload of each "data:" line of a server-sent event stream. */
internal fun java.io.BufferedReader.forEachSseData(block: (String) -> Unit) = forEachLine { line ->
    if (line.startsWith("data:")) block(line.removePrefix("data:").trim())
}
