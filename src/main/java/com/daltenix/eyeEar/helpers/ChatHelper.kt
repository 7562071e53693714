/*
 * Sends chat requests to the service's LLM endpoints and turns their server-sent event replies
 * into one callback per chunk. chat posts the serialized body straight to chat/completions and
 * passes each payload on unchanged. chatWithSearch first makes three blocking calls in a fixed
 * order, then streams the run and rewrites each event through chunk. send builds on chat and
 * gathers the deltas into one answer. Every URL and key is read from AppConfig when the call is
 * made, so a new base URL or init result applies to the next request.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.ChatRequestBody
import com.daltenix.eyeEar.data.DirectChatBody
import com.daltenix.eyeEar.data.DirectChatHeader
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.NetChatBodyAddMessageResult
import com.daltenix.eyeEar.data.NetChatBodyCreatThreadResult
import com.daltenix.eyeEar.data.NetChatBodyTokenResult
import com.daltenix.eyeEar.data.NetChatSearchResultItem
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.interfaces.IResultCallback
import com.drake.net.Net
import com.drake.net.request.BodyRequest
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The LLM chat over drake Net: a plain streamed chat, and the assistant chat with web search
 * (token, thread, message, then a streamed run). Both hand each chunk to the callback in one shape,
 * {qid, choices: [{delta: {content}, finish_reason}]}, on the caller's dispatcher.
 */
class ChatHelper private constructor() {

    companion object {
        private val instance by lazy { ChatHelper() }

        @JvmStatic
        fun get(): ChatHelper = instance
    }

    private val gson = Gson()

    private fun url(path: String) = AppConfig.get().serverConfig().apiBaseUrl.trimEnd('/') + "/" + path

    /**
     * Read on each use, so a newly saved init result's key applies at once; it is empty when the
     * init result has none.
     */
    private val apiKey get() = AppConfig.get().keyResult.overSeaAk ?: ""

    suspend fun chat(body: NetChatBody, callback: IResultCallback) {
        // The whole NetChatBody becomes the JSON body; direct.url was just built by url(), so the
        // !! holds.
        val direct = DirectChatBody(gson.toJson(body), DirectChatHeader(apiKey, "application/json"), url("chat/completions"))
        stream(Net.post(direct.url!!, DirectChatRequestConfigurer(direct)), callback) { it }
    }

    suspend fun chatWithSearch(body: NetChatBody, callback: IResultCallback) {
        // The qid stamped on every rewritten chunk: the body's own requestId, else the one inside
        // its param.
        val qid = body.requestId ?: body.param.requestId
        try {
            // Each call throws IOException on a non-2xx reply, and the catch below turns that into
            // onFail.
            val token = call<NetChatBodyTokenResult>("chat/token", HeadersRequestConfigurer(mapOf("api-key" to apiKey), "{}"))
            val authType = token.token_type ?: "Bearer"
            val auth = mapOf("Authorization" to "$authType ${token.access_token}")
            // The thread id feeds both the message path and the run path, so these steps must run
            // in this order.
            val thread = call<NetChatBodyCreatThreadResult>("chat/threads", HeadersRequestConfigurer(auth, "{}"))
            call<NetChatBodyAddMessageResult>("chat/threads/${thread.id}/messages",
                HeadersRequestConfigurer(auth, gson.toJson(mapOf("role" to "user", "content" to body.param.text))))
            val run = AssistantRequestConfigurer(authType, token.access_token ?: "", AppConfig.get().keyResult.configCode ?: "", true)
            // Each run event is parsed as a NetChatSearchResultItem, and the texts of its parts
            // are joined: "Hel" and "lo" give "Hello".
            stream(Net.post(url("chat/threads/${thread.id}/runs"), run), callback) { data ->
                val item = gson.fromJson(data, NetChatSearchResultItem::class.java)
                // Only the status "completed" sets finish_reason to "stop"; every other event
                // carries null.
                chunk(qid, item.delta.content.joinToString("") { it.text?.value ?: "" }, if (item.status == "completed") "stop" else null)
            }
        } catch (e: Exception) {
            // A failure in the token, thread or message step is reported with code -1, because
            // there is no HTTP code to give.
            callback.onFail(-1, e.message ?: e.toString())
        }
    }

    /** Asks the chat model about a recognised image: its prompt and what recognition said; the whole answer goes to onSuccess. */
    suspend fun send(body: RecognitionImageBody, result: String, onSuccess: (String) -> Unit) {
        // chat returns only after the stream has ended, so by then answer holds every delta and
        // failure holds any error.
        val answer = StringBuilder()
        var failure: String? = null
        // The prompt and the recognition result go on separate lines, with streaming on,
        // max_tokens 2000, no history and search off.
        val question = ChatRequestBody.Oversea(body.qid, "${body.prompt}\n$result", body.userId, true, 2000, null, body.language, null, false)
        chat(NetChatBody(body.qid, param = question), object : IResultCallback {
            override fun onFail(code: Int?, error: String?) {
                failure = "$code $error"
            }

            override fun onSuccess(json: String?) {
                // A chunk that is not a JSON object, or has no choices, adds nothing; only the
                // first choice is read.
                val choice = JsonParser.parseString(json ?: "{}").takeIf { it.isJsonObject }?.asJsonObject?.getAsJsonArray("choices")?.firstOrNull()
                // A JSON null content is skipped rather than appended.
                choice?.asJsonObject?.getAsJsonObject("delta")?.get("content")?.takeIf { !it.isJsonNull }?.let { answer.append(it.asString) }
            }
        })
        // Any onFail becomes an IOException, so onSuccess never receives a partial answer.
        failure?.let { throw IOException(it) }
        onSuccess(answer.toString())
    }

    /**
     * For example, chunk("q1", "Hi", "stop") gives
     * {"qid":"q1","choices":[{"delta":{"content":"Hi"},"finish_reason":"stop"}]}.
     */
    private fun chunk(qid: String, content: String, finishReason: String?): String =
        gson.toJson(mapOf("qid" to qid, "choices" to listOf(mapOf("delta" to mapOf("content" to content), "finish_reason" to finishReason))))

    private suspend inline fun <reified T> call(path: String, noinline configure: (BodyRequest) -> Unit): T =
        withContext(Dispatchers.IO) {
            // The blocking execute runs on the IO dispatcher, and use closes the response even
            // when parsing throws.
            Net.post(url(path), configure).execute().use { response ->
                if (!response.isSuccessful) throw IOException("${response.code} ${response.message}")
                gson.fromJson(response.body!!.string(), T::class.java)
            }
        }

    /** Sends the request and passes each server-sent "data:" chunk, transformed, to the callback. */
    private suspend fun stream(request: BodyRequest, callback: IResultCallback, transform: (String) -> String) {
        try {
            // Only execute and each readLine move to the IO dispatcher, so between reads the
            // callback runs back on the caller's dispatcher.
            withContext(Dispatchers.IO) { request.execute() }.use { response ->
                if (!response.isSuccessful) return callback.onFail(response.code, response.message)
                val reader = response.body!!.charStream().buffered()
                while (true) {
                    // A null line marks the end of the stream; the loop ends and use closes the
                    // response.
                    val line = withContext(Dispatchers.IO) { reader.readLine() } ?: break
                    // Lines that do not start with "data:", such as blank separators, are skipped;
                    // "data: {..}" becomes "{..}".
                    if (line.startsWith("data:")) callback.onSuccess(transform(line.removePrefix("data:").trim()))
                }
            }
        } catch (e: Exception) {
            // Connection errors, read errors and exceptions thrown by transform or by the callback
            // all end here with code -1.
            callback.onFail(-1, e.message ?: e.toString())
        }
    }
}
