// Stand-in for the vendor's AI cloud service, which can't be reached here: a loopback HTTP and
// WebSocket server (okhttp's MockWebServer) speaking what com.daltenix.eyeEar sends. It signs
// devices in and keeps, per device, its session token, access keys, uploads and memories; every
// answer is computed from the request (its text, its audio, the stored memories). Speech is heard
// and spoken with the Microsoft Speech stand-in, as the service's own ASR and TTS are Microsoft's.
// Paths are the ones net.ServiceApi and net.UserApi name; the multimodal session is in CloudSession.
package cloud

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.AzureConfigResult
import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.HoinetUserResult
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.MeetingSummary
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MeetingSummaryData
import com.daltenix.eyeEar.data.MeetingSummaryResult
import com.daltenix.eyeEar.data.MemoryAddBody
import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemoryDeleteBody
import com.daltenix.eyeEar.data.MemoryEditBody
import com.daltenix.eyeEar.data.MemoryFetchBody
import com.daltenix.eyeEar.data.MemoryFetchResponse
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.RegisterBody
import com.daltenix.eyeEar.data.RegisterResult
import com.daltenix.eyeEar.data.SmartConfigModel
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.data.StsUploadModel
import com.daltenix.eyeEar.data.StsUploadResult
import com.daltenix.eyeEar.data.SupportFunModel
import com.daltenix.eyeEar.data.Task
import com.daltenix.eyeEar.data.TaskData
import com.daltenix.eyeEar.data.TaskDataResult
import com.daltenix.eyeEar.data.TaskResult
import com.daltenix.eyeEar.data.TranTaskBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.data.WSRefreshTokenResult
import com.daltenix.eyeEar.data.WSRefreshTokenResultData
import com.daltenix.eyeEar.data.WrapResult
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import java.net.InetAddress
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class CloudServer : Dispatcher() {
    private val server = MockWebServer()
    internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val devices = ConcurrentHashMap<String, Device>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val tasks = ConcurrentHashMap<String, String>()
    private val summaries = ConcurrentHashMap<String, Summary>()
    private val chatTokens = ConcurrentHashMap.newKeySet<String>()
    private val threads = ConcurrentHashMap<String, MutableList<String>>()

    internal class Device(val mac: String, val channel: String) {
        val id = "dev-" + sha(mac).take(12)
        val sn = "SN" + sha("sn$mac").take(10).uppercase()
        val tenant = "tenant-$channel"
        val ak = "ak-" + newId()
        @Volatile var wsToken = newId()
        @Volatile var wsExpiry = 0L
        @Volatile var accessKey = ""
        val memories = LinkedHashMap<String, MemoryData>()
        var nextMemoryId = 1
    }

    private class Summary(val template: String, val text: String, val lang: String?) {
        var queries = 0
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    fun start(): CloudServer {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Points the SDK's settings at this server: the API base URL and the image-recognition endpoint. */
    fun configure() = AppConfig.get().setServerConfig(AppConfig.ServerConfig(baseUrl, baseUrl + "vision/recognize"))

    internal fun deviceByToken(token: String?) =
        devices.values.find { it.wsToken == token && it.wsExpiry > System.currentTimeMillis() }

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val path = request.requestUrl!!.encodedPath.removePrefix("/")
        val body = if (path.startsWith("oss")) "" else request.body.readUtf8()
        when {
            path == "ws/session" -> MockResponse().withWebSocketUpgrade(CloudSession(this))
            path == "device/init" -> json(init(read(body)))
            path == "device/azure-config" -> json(azureConfig(read(body)))
            path == "device/ws-token" -> json(refreshToken(request.requestUrl!!.queryParameter("sn")))
            path == "user/register" -> json(register(read(body)))
            path.startsWith("oss/sts") -> json(sts(request.getHeader("accessKey")))
            path == "oss" -> upload(request)
            path.startsWith("oss/") -> files[path.removePrefix("oss/")]?.let { MockResponse().setBody(Buffer().write(it)) } ?: notFound()
            path == "task/create" -> json(createTask(read(body)))
            path == "task/query" -> MockResponse().setBody(queryTask(read(body)))
            path.startsWith("task/") -> taskResult(path.split("/")[1], path.endsWith("summary"))
            path == "translate" -> json(translate(read(body)))
            path == "vision/recognize" -> recognizeImage(read(body))
            path == "meeting/summary" -> json(createSummary(read(body)))
            path.startsWith("meeting/summary/") -> json(querySummary(path.substringAfterLast('/')))
            path == "meeting/templates" -> json(mapOf("code" to 0, "data" to TEMPLATES.mapIndexed { i, name ->
                mapOf("id" to i + 1, "name" to name, "icon" to "${baseUrl}icons/${i + 1}.png") }))
            path == "chat/ai" -> chatAi(read(body))
            path == "chat/completions" -> chat(read(body), request.getHeader("api-key"))
            path.startsWith("chat/") -> assistant(path, body, request)
            path == "analytics/events" || path == "usage/report" -> json(WrapResult(0, true, "${body.length}", "accepted", now()))
            path.startsWith("memory/") -> json(memory(path.removePrefix("memory/"), body))
            else -> notFound()
        }
    } catch (e: Exception) {
        MockResponse().setResponseCode(400).setBody(e.toString())
    }

    private inline fun <reified T> read(body: String): T = gson.fromJson(body, T::class.java)

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    private fun notFound() = MockResponse().setResponseCode(404)

    /** A server-sent event stream with one "data:" line per chunk. */
    private fun sse(chunks: List<Any>) = MockResponse().setHeader("Content-Type", "text/event-stream")
        .setChunkedBody(chunks.joinToString("") { "data: ${gson.toJson(it)}\n\n" }, 128)

    private fun init(body: InitBody): WrapResult {
        if (body.mac.isBlank() || body.channel.isBlank()) return WrapResult(1001, false, null, "unknown device: mac and channel are required", now())
        val device = devices.getOrPut(body.mac) { Device(body.mac, body.channel) }
        device.wsToken = newId()
        device.wsExpiry = now() + DAY_MS
        val language = body.language ?: "zh-CN"
        val key = KeyResult(
            mac = body.mac, channel = body.channel, type = body.type, deviceMac = body.mac, deviceId = device.id,
            devicceSN = device.sn, tenantCode = device.tenant, configCode = "basic_intent_config",
            wsUrl = baseUrl.replaceFirst("http", "ws") + "ws/session", wsToken = device.wsToken,
            wsExpriceTime = device.wsExpiry, wsRefreshType = 1, oversea = 1, overSeaAk = device.ak,
            supportFun = SupportFunModel(1, 1, 1, 1, 1, 1, 1, 1, 1),
            multimodal = SmartOptionModel(language = language, ext = null),
            configCodeList = listOf(SmartConfigModel("basic_intent_config", "basic"), SmartConfigModel("basic_intent_config_music", "music")),
            uSpace = 0, xprompt = "Summarise the meeting in $language",
        )
        val encoded = Base64.getEncoder().encodeToString(gson.toJson(key).toByteArray())
        return WrapResult(0, true, encoded, "ok", now())
    }

    private fun azureConfig(params: Map<String, String?>): AzureConfigResult {
        val device = devices.values.find { it.ak == params["ak"] && it.id == params["sn"] } ?: return AzureConfigResult()
        return AzureConfigResult(AzureConfigResult.Rows("speech-" + sha(device.ak).take(24), "loopback"))
    }

    private fun refreshToken(sn: String?): WSRefreshTokenResult {
        val device = devices.values.find { it.sn == sn } ?: return WSRefreshTokenResult(401, false, null, "unknown device", now())
        device.wsToken = newId()
        device.wsExpiry = now() + DAY_MS
        return WSRefreshTokenResult(0, true, WSRefreshTokenResultData(device.wsExpiry, device.wsToken), "ok", now())
    }

    private fun register(body: RegisterBody): Any {
        val device = devices[body.deviceId] ?: return mapOf("code" to 404, "success" to false, "message" to "device not initialised")
        device.accessKey = newId()
        return RegisterResult(0, true, HoinetUserResult(device.id.hashCode().toLong(), device.accessKey, now() + DAY_MS,
            newId(), now() + 30 * DAY_MS, now() + DAY_MS), "ok", now())
    }

    private fun sts(accessKey: String?): StsUploadResult {
        val device = devices.values.find { it.accessKey.isNotEmpty() && it.accessKey == accessKey }
            ?: return StsUploadResult(401, false, null, "not signed in", now())
        val expire = now() / 1000 + 3600
        val dir = "uploads/${device.id}/"
        val policy = Base64.getEncoder().encodeToString("""{"expire":$expire,"dir":"$dir"}""".toByteArray())
        return StsUploadResult(0, true, StsUploadModel(device.id, policy, sha(policy + device.accessKey), dir, baseUrl + "oss", "$expire"), "ok", now())
    }

    /** The object store's form upload: the policy must be signed for the uploading device and the key in its folder. */
    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val fields = HashMap<String, String>()
        var content: ByteArray? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                if (name == "file") content = part.body.readByteArray() else if (name != null) fields[name] = part.body.readUtf8()
            }
        }
        val device = devices.values.find { it.id == fields["OSSAccessKeyId"] }
        val key = fields["key"].orEmpty()
        // OSS PostObject expects a Base64 HMAC-SHA1 of the policy keyed with the secret and
        // refuses an expired policy. This takes a hex SHA-256 of the policy plus the device's
        // access key instead and never reads the policy's expire time.
        if (device == null || fields["signature"] != sha(fields["policy"] + device.accessKey) || !key.startsWith("uploads/${device.id}/") || content == null) {
            return MockResponse().setResponseCode(403)
        }
        files[key] = content!!
        return MockResponse().setResponseCode(fields["success_action_status"]?.toIntOrNull() ?: 204)
    }

    private fun fileOf(url: String) = files[url.removePrefix(baseUrl + "oss/")]

    private fun createTask(body: TranTaskBody): TaskResult {
        if (fileOf(body.ossFile) == null) return TaskResult(404, null, "no such file: ${body.ossFile}")
        val id = newId()
        tasks[id] = body.ossFile
        return TaskResult(0, TaskData("ok", Task(id, "ONGOING"), newId(), 0), "ok")
    }

    /** Transcription is quick here: a known task is complete by its first query. */
    private fun queryTask(body: TranTaskBody): String {
        val id = body.taskID ?: ""
        if (tasks[id] == null) return gson.toJson(TaskResult(404, null, "no such task"))
        val result = TaskDataResult("${baseUrl}task/$id/transcription", "${baseUrl}task/$id/summary")
        return gson.toJson(TaskResult(0, TaskData("ok", Task(id, "COMPLETED", tasks[id], result), newId(), 0), "ok"))
    }

    private fun taskResult(id: String, summary: Boolean): MockResponse {
        val audio = fileOf(tasks[id] ?: return notFound()) ?: return notFound()
        val pcm = if (audio.size > 44 && String(audio, 0, 4) == "RIFF") audio.copyOfRange(44, audio.size) else audio
        val heard = hear(pcm)
        val seconds = "%.1f".format(pcm.size / 32000.0)
        return json(if (summary) mapOf("TaskId" to id, "Summary" to "A recording of $seconds s; what was said: ${heard.ifEmpty { "nothing" }}")
        else mapOf("TaskId" to id, "DurationMs" to pcm.size / 32, "Text" to heard))
    }

    private fun translate(body: TranslateBody): Map<String, Any?> {
        if (body.text.isBlank()) return mapOf("code" to 400, "message" to "empty text")
        // The translation is both text (GPTCentral, TranslateController) and dst (StreamInterpretationTask).
        val translation = "[${body.to}] ${body.text}"
        return mapOf("code" to 0, "message" to "success",
            "data" to mapOf("from" to (body.from ?: "auto"), "to" to body.to, "text" to translation, "dst" to translation, "src" to body.text))
    }

    /** Describes the image it can see (uploaded here or sent as Base64) and answers the prompt. */
    private fun recognizeImage(body: RecognitionImageBody): MockResponse {
        val image = listOf(body.imageBase64, body.imageLink, body.image).firstNotNullOfOrNull { source ->
            fileOf(source) ?: runCatching { Base64.getDecoder().decode(source) }.getOrNull()?.takeIf { it.isNotEmpty() }
        }
        val answer = buildString {
            append(if (image == null) "No image came with the request." else "The image is ${imageKind(image)} of ${image.size} bytes.")
            if (body.prompt.isNotBlank()) append(" You asked: ${body.prompt}.")
            if (body.text.isNotBlank()) append(" ${body.text}.")
            body.language?.let { append(" Answer language: $it.") }
        }
        if (!body.stream) return json(mapOf("choices" to listOf(mapOf("message" to mapOf("content" to answer)))))
        return sse(words(answer).map { mapOf("choices" to listOf(mapOf("delta" to mapOf("content" to it)))) })
    }

    internal fun imageKind(bytes: ByteArray) = when {
        bytes.size > 24 && String(bytes, 1, 3) == "PNG" -> {
            val int = { at: Int -> (0..3).fold(0) { v, i -> v shl 8 or (bytes[at + i].toInt() and 0xFF) } }
            "a ${int(16)}x${int(20)} PNG"
        }
        bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "a JPEG"
        else -> "a file"
    }

    private fun createSummary(body: MeetingSummaryBody): MeetingSummaryResult {
        if (body.reqTxt.isNullOrBlank()) return MeetingSummaryResult(400, null, "nothing to summarise")
        val id = newId()
        summaries[id] = Summary(TEMPLATES.getOrElse((body.templateId ?: 1) - 1) { TEMPLATES[0] }, body.reqTxt!!, body.lang)
        return MeetingSummaryResult(0, id, "ok")
    }

    /** The summary is still being written at the first query and done from the second on. */
    private fun querySummary(id: String): MeetingSummary {
        val summary = summaries[id] ?: return MeetingSummary(404, false, null, "no such summary")
        val status = if (++summary.queries == 1) 1 else 2
        val sentences = summary.text.split(Regex("(?<=[.!?。！？])\\s*")).filter { it.isNotBlank() }
        val count = words(summary.text).size
        val data = if (status == 1) MeetingSummaryData(id = id, status = 1) else MeetingSummaryData(
            id, "${summary.template} (${summary.lang ?: "auto"}): ${sentences.size} sentences, $count words. First: ${sentences.first()}",
            "# ${summary.template}\n" + sentences.joinToString("\n") { "## $it" }, "$count", "${sentences.size}", 2,
        )
        return MeetingSummary(0, true, data, "ok")
    }

    private fun chatAi(body: ChatBodyRequest): MockResponse {
        val system = body.messages.firstOrNull { it.role == "system" }?.content.orEmpty()
        val answer = "$system: ${body.text.split(Regex("(?<=[.!?])\\s")).first()} (${words(body.text).size} words)"
        return sse(words(answer).map { mapOf("choices" to listOf(mapOf("delta" to mapOf("content" to it)))) })
    }

    /** Answers what was said, with the topics it remembers of the asking device. */
    private fun chat(body: NetChatBody, apiKey: String?): MockResponse {
        val qid = body.requestId ?: body.param.requestId
        val topics = devices.values.find { it.ak == apiKey }?.let { d -> synchronized(d) { d.memories.values.map { it.topic } } }.orEmpty()
        val answer = "You said \"${body.param.text}\"." + if (topics.isEmpty()) "" else " I remember: ${topics.joinToString(", ")}."
        val chunks = words(answer).map { mapOf("qid" to qid, "choices" to listOf(mapOf("delta" to mapOf("content" to it), "finish_reason" to null))) }
        return sse(chunks + mapOf("qid" to qid, "choices" to listOf(mapOf("delta" to mapOf("content" to ""), "finish_reason" to "stop"))))
    }

    /** The assistant with web search: a token for a device's key, then threads, messages and streamed runs. */
    private fun assistant(path: String, body: String, request: RecordedRequest): MockResponse {
        if (path == "chat/token") {
            if (devices.values.none { it.ak == request.getHeader("api-key") }) return MockResponse().setResponseCode(401)
            return json(mapOf("token_type" to "Bearer", "expires_in" to 3600, "access_token" to newId().also { chatTokens += it }))
        }
        if (request.getHeader("Authorization")?.removePrefix("Bearer ") !in chatTokens) return MockResponse().setResponseCode(401)
        val parts = path.split("/")
        if (parts.size == 2) return json(mapOf("id" to newId().also { threads[it] = mutableListOf() }))
        val thread = threads[parts[2]] ?: return notFound()
        return when (parts.getOrNull(3)) {
            "messages" -> {
                thread += read<Map<String, String>>(body)["content"].orEmpty()
                json(mapOf("id" to newId(), "thread_id" to parts[2]))
            }
            "runs" -> {
                val question = thread.lastOrNull().orEmpty()
                val answer = "Searched the web for \"$question\": ${words(question).size} terms, ${thread.size} messages in this thread."
                val run = newId()
                sse(words(answer).map { mapOf("id" to run, "object" to "thread.message.delta",
                    "delta" to mapOf("content" to listOf(mapOf("index" to 0, "type" to "text", "text" to mapOf("value" to it))))) } +
                    mapOf("id" to run, "object" to "thread.run.completed", "delta" to mapOf("content" to emptyList<Any>()), "status" to "completed"))
            }
            else -> notFound()
        }
    }

    /** Memories are kept per device (by serial number) and tenant. */
    private fun memory(action: String, body: String): Any {
        val request = read<Map<String, Any?>>(body)
        val device = devices.values.find { it.sn == request["deviceSn"] && it.tenant == request["tenantCode"] }
            ?: return WrapResult(404, false, null, "unknown device", now())
        val time = OffsetDateTime.now().toString()
        synchronized(device) {
            val memories = device.memories
            return when (action) {
                "add" -> read<MemoryAddBody>(body).let {
                    val id = "${device.nextMemoryId++}"
                    memories[id] = MemoryData(id, it.topic, it.content, time, time, it.displayContent)
                    WrapResult(0, true, id, "added", now())
                }
                "edit" -> read<MemoryEditBody>(body).let {
                    val old = memories[it.memoryId] ?: return WrapResult(404, false, null, "no memory ${it.memoryId}", now())
                    memories[it.memoryId] = MemoryData(it.memoryId, it.topic, it.content, old.gmtCreate, time, it.displayContent)
                    WrapResult(0, true, it.memoryId, "edited", now())
                }
                "delete" -> read<MemoryDeleteBody>(body).let {
                    if (memories.remove(it.memoryId) == null) WrapResult(404, false, null, "no memory ${it.memoryId}", now())
                    else WrapResult(0, true, it.memoryId, "deleted", now())
                }
                "fetch" -> read<MemoryFetchBody>(body).let {
                    MemoryFetchResponse(0, "ok", memories.values.toList().drop(it.pageNum * it.pageSize).take(it.pageSize))
                }
                else -> WrapResult(404, false, null, "no such action", now())
            }
        }
    }

    companion object {
        private const val DAY_MS = 24 * 3600 * 1000L
        private val TEMPLATES = listOf("Meeting minutes", "Interview notes", "Lecture summary")

        internal fun now() = System.currentTimeMillis()

        internal fun newId() = UUID.randomUUID().toString().replace("-", "")

        internal fun sha(text: String) =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** A text split after each space, so the chunks join back to it. */
        internal fun words(text: String) = Regex("\\S+\\s*").findAll(text).map { it.value }.toList()

        /** What the service's speech recognition (the Microsoft stand-in) hears in 16 kHz 16-bit mono PCM. */
        internal fun hear(pcm: ByteArray): String {
            val stream = PushAudioInputStream.createPushStream()
            val recognizer = SpeechRecognizer(SpeechConfig.fromSubscription("cloud", "loopback"), AudioConfig.fromStreamInput(stream))
            val phrases = mutableListOf<String>()
            recognizer.recognized.addEventListener { _, e -> phrases += e.result.text }
            recognizer.startContinuousRecognitionAsync().get()
            stream.write(pcm)
            stream.close()
            recognizer.stopContinuousRecognitionAsync().get()
            return phrases.joinToString(". ")
        }

        /** Speech as the service's synthesis (the Microsoft stand-in) makes it: 16 kHz 16-bit mono PCM. */
        internal fun speak(text: String): ByteArray =
            SpeechSynthesizer(SpeechConfig.fromSubscription("cloud", "loopback"), null).SpeakText(text).audioData
    }
}
