/*
 * Runs one voice conversation over an OkHttp WebSocket as a singleton. createSession opens the
 * socket; on open a session.create message is queued, and the server's session.created reply
 * enables sending and starts a 30-second ping. Outgoing audio, from the microphone reader or
 * sendAudioData, is checked by a voice activity detector when enabled, prefixed with a two-byte
 * sequence number and sent between <AUDIO_START> and <AUDIO_END>. Queued messages wait in
 * pendingQueue until the socket opens, then flow through one channel drained by one coroutine.
 * Incoming events and audio go to the IAbaseSmart callback, filtered by connectionGeneration and
 * responseId, while three timers decide when a turn ends.
 */
package com.daltenix.eyeEar.helpers

import audio.AudioResampler
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.OutputAudioFormat
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.data.SmartResult
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.silero.VadBuilder
import com.daltenix.eyeEar.silero.VoiceActivityDetector
import com.daltenix.eyeEar.silero.config.FrameSize
import com.daltenix.eyeEar.silero.config.SampleRate
import com.daltenix.eyeEar.silero.config.VadMode
import com.daltenix.eyeEar.silero.utils.AudioPreprocessor
import com.daltenix.eyeEar.silero.utils.ChannelPosition
import com.daltenix.eyeEar.silero.utils.PcmUtils
import com.daltenix.eyeEar.steam.MicroRecordStream
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.types.MGVADState
import com.daltenix.eyeEar.utils.AppBootstrap
import com.daltenix.eyeEar.utils.log
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray

class SpeechSessionClient private constructor() {

    companion object {
        /**
         * The lazy delegate defers creating the holder's instance until the first get() call; that
         * construction runs init, which starts the send coroutine.
         */
        private val instance: SpeechSessionClient by lazy { SingletonHolder.holder }

        fun get(): SpeechSessionClient {
            return instance
        }
    }

    object SingletonHolder {
        val holder = SpeechSessionClient()
    }

    /** 发送队列使用的协程作用域 */
    private val queueScope: CoroutineScope by lazy(LazyThreadSafetyMode.NONE) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
    /**
     * Separate scope for the timers, the heartbeat and PCM file writes; the shown code cancels
     * individual jobs in it, not the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Seconds without a new 1024-byte chunk from sendCachedChunks before startEndSpeechTimer sends
     * <AUDIO_END>; default 1, changed by setEndSpeechTimeout.
     */
    private var endSpeechTimeoutSeconds: Long = 1L
    /**
     * Seconds of non-speech, before any voice has been heard in the turn, after which the silence
     * timer calls stopListening; default 10.
     */
    private var silenceTimeoutSeconds: Int = 10

    /**
     * UNLIMITED capacity means trySend does not drop messages for lack of room; the pair's first
     * element selects a text frame (Outcome.Failure) or a binary frame (any other value) in the
     * consumer.
     */
    private val channel by lazy(LazyThreadSafetyMode.NONE) { Channel<Pair<Outcome, ByteArray>>(Channel.UNLIMITED) }
    /**
     * Holds messages enqueued while socketOpened is false; guarded by its own monitor in
     * enqueueMessage and in onOpen, which moves its contents into channel.
     */
    private val pendingQueue: MutableList<Pair<Outcome, ByteArray>> by lazy(LazyThreadSafetyMode.NONE) { mutableListOf() }

    /**
     * True while no input turn is in progress: set by resetForNewResponse and resetSession,
     * cleared by sendAudioStart, startMicrophoneReader and onSpeechStarted. While true the
     * microphone loop exits, sendEndOfSpeech, startEndSpeechTimer and startNoAnswerTimer do
     * nothing, and a firing silence timer returns without acting.
     */
    private var idle: Boolean = true

    private val sampleRateConfig = SampleRate.SAMPLE_RATE_8K
    private val frameSizeConfig = FrameSize.FRAME_SIZE_256
    private val vadModeConfig = VadMode.NORMAL
    private val speechStartMs = 500
    private val minSpeechMs = 50
    /** VAD 检测前缓冲区，积累音频直到达到 VAD 要求的帧大小 */
    private val vadBuffer = ByteArrayOutputStream()
    /** VAD 帧大小（512 采样 @ 16kHz = 1024 字节） */
    private val vadFrameSize = 1024  // 512 samples * 2 bytes (Short)

    /**
     * Read only when the detector is first built in createSession, so setVadMinSilenceMs after the
     * first createSession does not change the running detector.
     */
    private var vadMinSilenceMs = 500
    /**
     * When false, sendAudioData skips detection and appends all input straight to cacheData, and
     * the microphone reader skips detection.
     */
    private var vadEnabled: Boolean = true
    /**
     * Seconds after <AUDIO_END> with no response event before the no-answer timer stops the
     * microphone and resets detector state; default 6.
     */
    private var noAnswerTimeoutSeconds = 6L

    /**
     * Outgoing audio waiting to be cut into 1024-byte chunks by sendCachedChunks; while not
     * speaking it doubles as a pre-roll history capped at 20 frames, 20480 bytes.
     */
    private val cacheData = ByteArrayOutputStream()
    private val cacheChunkSize = 1024
    /**
     * In manual mode the app opens a turn with startInput, which sets speaking; in continuous mode
     * detected speech opens turns through onSpeechStarted. The mode also picks whether response
     * events fire onVADCompleted or onVADStateChanged.
     */
    private var inputMode: MGAudioInputMode = MGAudioInputMode.MGAudioInputModeManual

    private val resampler = AudioResampler(16000.0)
    private val audioPreprocessor = AudioPreprocessor(16000.0)

    /**
     * 缓存已发送的 response_id，防止重复处理回复（response.created 和 response.asr.recognized 取其一）
     */
    private val handledResponseIds = ArrayList<String>()

    /**
     * Time of the last response.asr.recognized; sendAudioData opens a new continuous-mode turn
     * only when more than 200 ms have passed since then.
     */
    private var lastSpeechMillis: Long = System.currentTimeMillis()

    /**
     * Target of sent-audio dumps from sendAudioData when isSaveSentAudio is on; reassigned with a
     * fresh Date() in startInput and onSpeechStarted so each turn appends to its own file.
     */
    var logFilePath: String? =
        PathUtils.join(PathUtils.getExternalAppCachePath(), "logs/sendWs" + Date() + ".pcm")

    private var noAnswerTimeoutJob: Job? = null

    /**
     * Set by startByMicrophone and cleared by sendAudioData; when true, the silence and no-answer
     * paths also close the microphone stream through stopByMicrophone.
     */
    private var microphoneStarted = false

    /**
     * Guards the one-time build of the lateinit vad in createSession; later sessions reuse the
     * same detector after vad.reset().
     */
    private var vadInitialized = false

    private var latitude = 0.0
    private var longitude = 0.0
    private var microphoneStream: MicroRecordStream? = null

    /**
     * Recomputed from responseId on each received binary message; received PCM is appended here
     * when isSaveReceivedAudio is on.
     */
    var inputAudioPath: String? = null
    /**
     * Set by startMicrophoneReader when it opens a turn; the microphone path appends the PCM it
     * sends to this file.
     */
    var outputAudioPath: String? = null

    /**
     * 是否是真人语音
     */
    private var hasHumanVoice = false
    /**
     * Null means no audio turn is open; sendAudioStart sets it to 0 and each sent chunk increments
     * it. Its value forms the two-byte prefix of every audio frame, and detectSpeech uses it to
     * require at least 0x30 chunks before silence ends a turn.
     */
    private var sequenceIndex: UShort? = null

    //对话状态
    private var sessionId: String? = null

    /**
     * Built once in createSession and reused for every later socket.
     */
    private var httpClient: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    @Volatile
    private var socketOpened: Boolean = false
    @Volatile
    private var heartbeatRunning = false
    @Volatile
    private var responseId: String? = null
    /**
     * Incremented by every createSession; each SocketListener keeps the value current at its
     * creation and ignores events once a newer connection exists.
     */
    @Volatile
    private var connectionGeneration = 0

    private var heartbeatJob: Job? = null

    /**
     * Serial passed to createSession; when non-empty it replaces the configured one in
     * session.create.
     */
    private var deviceSn: String? = null

    /**
     * 智能选项
     */
    private var smartOptions: SmartOptionModel? = null

    /**
     * 语音结束计时器
     */
    private var endSpeechTimerJob: Job? = null

    /**
     * 静音计时器
     */
    private var silenceTimeoutJob: Job? = null

    /**
     * True only between the server's session.created event and a close, failure, stopSession or
     * new createSession; most public senders return early while it is false.
     */
    var sessionCreated: Boolean = false

    /**
     * 静音计时器代次。每次 start/cancel 递增，用于防止旧定时器协程在被 cancel 后仍执行业务逻辑。
     */
    @Volatile
    private var silenceGeneration: Int = 0

    private var callback: IAbaseSmart? = null

    /**
     * True while the current turn's audio is being sent: sendAudioData forwards cacheData only
     * while it is set, and the microphone loop keeps reading only while it is set.
     */
    private var speaking: Boolean = false
    private lateinit var vad: VoiceActivityDetector

    /**
     * Runs once for the singleton; the consumer coroutine launched below is not cancelled by this
     * class and serializes every queued send onto one coroutine, so queued frames reach the socket
     * in enqueue order.
     */
    init {
        audioPreprocessor.setMicrophoneSpacing(0.15f)
        audioPreprocessor.setChannelPosition(ChannelPosition.FRONT)
        audioPreprocessor.setLeakageCoefficient(0.95f)
        audioPreprocessor.setDynamicMicSpacingEnabled(true)

        AppBootstrap.initialize()

        //队列发送语音数据
        queueScope.launch {
            // Suspends on the channel between messages; resetSession and closeSpeech empty it with
            // tryReceive but do not close it, so this loop keeps serving later sessions.
            for (pair in channel) {
                if (!pair.isEmptyPayload()) {
                    // Outcome.Failure marks JSON control messages, sent as UTF-8 text frames;
                    // audio frames and the <AUDIO_END> marker go out as binary.
                    if (pair.first == Outcome.Failure) {
                        sendText(String(pair.second, Charsets.UTF_8))
                    } else {
                        sendBytes(pair.second.toByteString())
                    }
                }
            }
        }

    }

    /**
     * Bound to one connection: sessionJson is the params JSON from createSession, embedded in
     * session.create on open, and generation is compared with connectionGeneration so callbacks
     * from a replaced socket are ignored. OkHttp calls these methods on its own thread, not on
     * queueScope.
     */
    inner class SocketListener(private val sessionJson: String, private val generation: Int) :
        WebSocketListener() {
        fun isStale(): Boolean = generation != connectionGeneration


        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            "onClosed $code, $reason".log()
            // A stale socket is one replaced by a later createSession; resetting shared state here
            // would wipe the new connection's responseId, heartbeat and session flag.
            if (isStale()) {
                "onClosed from stale connection, ignore".log()
                return
            }
            // Clearing responseId makes late audio and done events for this connection be dropped.
            responseId = null
            sequenceIndex = null
            stopHeartbeat()
            sessionCreated = false
            callback?.let { cb ->
                try {
                    cb.onClosed(code, reason)
                } catch (e: Exception) {
                    "safeCallback [onClosed] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                }
            }
        }

        /**
         * Fires when the close handshake starts; it resets the same state as onClosed but leaves
         * notifying the callback to onClosed.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)

            if (isStale()) {
                return
            }
            responseId = null
            sequenceIndex = null
            stopHeartbeat()
            sessionCreated = false
            "onClosing $code, $reason".log()

        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            // The response is serialized only for logging; any error there is swallowed so the
            // cancel and state reset below still run.
            try {
                "报错了$t".log()

                val data = if (response != null) {
                    GsonUtils.toJson(response) ?: "response is null"
                } else {
                    "response is null"
                }
                "onFailure $data".log()

            } catch (f: Throwable) {

            }
            // Cancelled before the staleness check, so even a replaced socket releases its
            // connection.
            webSocket.cancel()
            if (isStale()) {
                "onFailure from stale connection, ignore".log()

                return
            }
            responseId = null
            sequenceIndex = null
            stopHeartbeat()
            sessionCreated = false
            callback?.let { cb ->
                try {
                    // A failure with no HTTP response reaches the callback as code -1 with an
                    // empty message.
                    val responseCode = response?.code ?: -1
                    val responseMessage = response?.message
                    cb.onFailure(responseCode, responseMessage ?: "")
                } catch (e: Exception) {
                    "safeCallback [onFailure] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                }
            }

        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            super.onMessage(webSocket, bytes)
            if (isStale()) {
                return
            }

            // responseId is null when no response is active or the last one was cancelled by
            // closeSpeech or a new sendAudioStart; binary frames arriving then are discarded.
            if (responseId == null) {
                "onMessage(byteData）already cancel this response".log()
                return
            }
            "onMessage bytes $bytes".log()


            //输入
            inputAudioPath = "${PathUtils.getExternalAppCachePath()}/app_logs/input_${responseId}.pcm"

            val smartOptionModel = smartOptions
            // When the configured output format is PCM each frame carries a header checked against
            // the current response; for other formats the bytes are forwarded unchanged.
            val isPcmAudio = smartOptionModel?.output_audio_format == OutputAudioFormat.pcm.type

            // pcm 格式时解析包头中的 responseId 与序号
            if (isPcmAudio) {
                val data: ByteArray = bytes.toByteArray()
                // Worked example: for a 100-byte frame the code reads a big-endian short at offset
                // 7, reads 5 bytes from offset 2 as a UTF-8 string, and if that string occurs
                // inside responseId copies 89 bytes (100 - 9 - 2) starting at offset 9 as audio.
                // Frames of 11 bytes or fewer are skipped.
                if (data.size > 9 + 2) {
                    try {
                        val index: Short = ByteBuffer.wrap(data)
                            .order(ByteOrder.BIG_ENDIAN).getShort(9 - 2)
                        "index = $index".log()
                        val responseIdChunk: String = String(data, 9 - 9 + 2, 5, Charsets.UTF_8)
                        "responseId = $responseIdChunk".log()
                        // A fragment not contained in the current responseId belongs to an earlier
                        // response, so its audio is dropped.
                        if (responseId!!.contains(responseIdChunk)) {
                            val audio: ByteArray = ByteArray(data.size - 9 - 2)
                            System.arraycopy(data, 9, audio, 0, data.size - 9 - 2)
                            if (AppConfig.get().isSaveReceivedAudio()) {

                                // The file write runs on scope so it does not hold up the OkHttp
                                // reader thread.
                                scope.launch(Dispatchers.IO) {
                                    appendPcmFile(audio, inputAudioPath ?: "")
                                }
                            }
                            callback?.let { cb ->
                                try {
                                    cb.onAudioData(audio)
                                } catch (e: Exception) {
                                    "safeCallback [onAudioData-pcm] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                }
                            }
                        } else {
                            "已更换response:$responseIdChunk，丢弃数据".log()
                        }
                    } catch (e: Exception) {
                        ("parse audio Exception:" + e.printStackTrace()).log()
                    }
                }
            } else {
                try {
                    if (bytes.size > 0) {
                        callback?.let { cb ->
                            try {
                                cb.onAudioData(bytes.toByteArray())
                            } catch (e: Exception) {
                                "safeCallback [onAudioData-raw] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                            }
                        }

                    }
                } catch (e: java.lang.Exception) {
                    e.stackTrace.toString().log()
                }
            }


        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            "onOpen".log()

            if (isStale()) {
                "onOpen from stale connection, ignore".log()

                return
            }
            // socketOpened is set before sendSessionCreate, so session.create goes straight into
            // the channel ahead of the pendingQueue items moved next.
            socketOpened = true
            //发送session.create消息
            sendSessionCreate(sessionJson)
            // Moving the items under the same lock that enqueueMessage takes means each item is
            // either moved here or sent directly, and none stays behind in pendingQueue.
            synchronized(pendingQueue) {
                pendingQueue.forEach { channel.trySend(it) }
                pendingQueue.clear()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            if (isStale()) {
                return
            }
            "onMessage text = $text".log()
            // An empty text yields null, which handleSmartResult reports as code 10087; a failure
            // of fromJson reaches onFailure below as code 10086 and stops the heartbeat without
            // clearing sessionCreated.
            kotlin.runCatching {
                return@runCatching if (text.isEmpty()) null
                else GsonUtils.fromJson(text, SmartResult::class.java)
            }
                .onSuccess { result ->

                    handleSmartResult(result, text)


                }
                .onFailure { error ->
                    "onFailure text = $text".log()
                    stopHeartbeat()
                    callback?.let { cb ->
                        try {
                            cb.onFailure(10086, error.message ?: "")
                        } catch (e: Exception) {
                            "safeCallback [onFailure-parseError] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                        }
                    }
                }

        }

        /**
         * 处理服务器返回的结果
         */
        private fun handleSmartResult(result: SmartResult?, text: String) {
            // Dispatches one parsed event by its type; each callback is wrapped so an exception in
            // app code is logged instead of escaping, and a return inside a branch ends only this
            // method.
            when {
                result == null -> {
                    callback?.let { cb ->
                        try {
                            cb.onFailure(10087, "")
                        } catch (e: Exception) {
                            "safeCallback [onFailure-emptySuccess] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                        }
                    }
                }

                else -> {
                    try {
                        when (result.type) {

                            "token.auth.error" -> {
                                callback?.let { cb ->
                                    try {
                                        cb.onFailure(10088, "token 过期，请重新初始化")
                                    } catch (e: Exception) {
                                        "safeCallback [onFailure-tokenAuth] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                    }
                                }
                            }

                            "session.created" -> {
                                // Makes the session usable for the public senders and stores
                                // session_id for session.close; the heartbeat is started only
                                // here.
                                sessionCreated = true
                                sessionId = result.session_id
                                callback?.let { cb ->
                                    try {
                                        cb.onMessage(text)
                                    } catch (e: Exception) {
                                        "safeCallback [onMessage-sessionCreated] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                    }
                                }
                                startHeartbeat()
                            }

                            "pong" -> {
                                GsonUtils.toJson(result).log()
                            }

                            "response.asr.recognized" -> {

                                // Recognized speech closes the input turn locally; its id goes
                                // into both responseId and handledResponseIds so a
                                // response.created with the same id is not handled twice, and a
                                // synthetic response.created message is passed to onMessage
                                // instead.
                                noAnswerTimeoutJob?.cancel()
                                responseId = result.response_id
                                handledResponseIds.add(result.response_id ?: "")

                                //停止计时
                                endSpeechTimerJob?.cancel()
                                // idle becomes true, so the microphone loop closes its stream on
                                // its next pass and no end marker is sent for this turn.
                                resetForNewResponse()
                                cancelSilenceTimer()
                                if (inputMode == MGAudioInputMode.MGAudioInputModeManual) {
                                    callback?.let { cb ->
                                        try {
                                            cb.onVADCompleted()
                                        } catch (e: Exception) {
                                            "safeCallback [onVADCompleted-asrRecognized] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                        }
                                    }
                                } else {

                                    callback?.let { cb ->
                                        try {
                                            // The timestamp is milliseconds times 1000, that is
                                            // microseconds.
                                            cb.onVADStateChanged(MGVADState.MGVADStateSpeechEnd, (System.currentTimeMillis() * 1000))
                                        } catch (e: Exception) {
                                            "safeCallback [onVADStateChanged-asrRecognized] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                        }
                                    }
                                }
                                lastSpeechMillis = System.currentTimeMillis()
                                callback?.let { cb ->
                                    try {
                                        // Typed response.created so the callback sees the same
                                        // event type whichever of the two server events arrives
                                        // first.
                                        val emptyData = JsonObject()
                                        emptyData.addProperty("event_id", result.event_id)
                                        emptyData.addProperty("response_id", result.response_id)
                                        emptyData.addProperty("text", result.text)
                                        emptyData.addProperty("type", "response.created")
                                        cb.onMessage(GsonUtils.toJson(emptyData))
                                    } catch (e: Exception) {
                                        "safeCallback [onMessage-asrRecognized] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                    }
                                }


                            }

                            "response.created" -> {

                                //cancel the no answer question
                                noAnswerTimeoutJob?.cancel()
                                // Example: asr.recognized for id r1 sets responseId to r1, so a
                                // later response.created for r1 fails this check and only its
                                // intent is processed. A response.created whose id is in
                                // handledResponseIds but no longer current returns here and skips
                                // the intent too.
                                if (responseId != result.response_id) {
                                    if (handledResponseIds.contains(result.response_id)) {
                                        return
                                    }
                                    //记录当前的响应ID
                                    responseId = result.response_id

                                    //停止对话
                                    "response.created 停止对话了".log()
                                    endSpeechTimerJob?.cancel()
                                    //重置模型的静音状态
                                    resetForNewResponse()
                                    cancelSilenceTimer()
                                    if (inputMode != MGAudioInputMode.MGAudioInputModeManual) {
                                        callback?.let { cb ->
                                            try {
                                                cb.onVADStateChanged(MGVADState.MGVADStateSpeechEnd, (System.currentTimeMillis() * 1000))
                                            } catch (e: Exception) {
                                                "safeCallback [onVADStateChanged-responseCreated] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                            }
                                        }
                                    } else {
                                        callback?.let { cb ->
                                            try {
                                                cb.onVADCompleted()
                                            } catch (e: Exception) {
                                                "safeCallback [onVADCompleted-responseCreated] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                            }
                                        }
                                    }

                                    val asrText = result.text ?: ""
                                    if (asrText.isEmpty()) {

                                        callback?.let { cb ->
                                            try {
                                                cb.onMessage(text)
                                            } catch (e: Exception) {
                                                "safeCallback [onMessage-responseCreated] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                            }
                                        }
                                    } else {

                                        callback?.let { cb ->
                                            try {
                                                cb.onMessage(text)
                                            } catch (e: Exception) {
                                                "safeCallback [onMessage-responseCreatedWithText] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                            }
                                        }
                                    }
                                }

                                // intent is parsed as a JSON array and only its first element is
                                // used: its params object gets asrText added, and its type plus
                                // the updated params go to onIntentionAction. A malformed intent
                                // throws into the surrounding catch, which only logs.
                                if (!result.intent.isNullOrEmpty()) {
                                    val intentArray = JSONArray(result.intent)
                                    val intentJson = intentArray.getJSONObject(0)
                                    val paramsJson = intentJson.getJSONObject("params")
                                    paramsJson.put("asrText", result.text)
                                    callback?.let { cb ->
                                        try {
                                            cb.onIntentionAction(
                                                intentJson.optString("type"),
                                                paramsJson.toString()
                                            )
                                        } catch (e: Exception) {
                                            "safeCallback [onIntentionAction] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                        }
                                    }
                                }

                            }


                            "response.text.done" -> {
                                // Done events are dropped after closeSpeech, a new turn or a close
                                // has cleared responseId.
                                if (responseId == null) {
                                    "response.text.done:already cancel this response".log()
                                    return
                                }
                                callback?.let { cb ->
                                    try {
                                        cb.onMessageFinished(text)
                                    } catch (e: Exception) {
                                        "safeCallback [onMessageFinished] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                    }
                                }
                            }

                            "response.audio.done" -> {
                                if (responseId == null) {
                                    "response.audio.done:already cancel this response".log()
                                    return
                                }
                                callback?.let { cb ->
                                    try {
                                        cb.onAudioDataFinished(text)
                                    } catch (e: Exception) {
                                        "safeCallback [onAudioDataFinished] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                    }
                                }
                            }

                            else -> {

                                // Other event types reach onMessage only when they carry no intent
                                // and a response is active; those with an intent produce no
                                // callback.
                                if (result.intent.isNullOrEmpty()) {
                                    if (responseId == null) {
                                        "result.intent.isNullOrEmpty():already cancel this response".log()
                                        return
                                    }
                                    callback?.let { cb ->
                                        try {
                                            cb.onMessage(text)
                                        } catch (e: Exception) {
                                            "safeCallback [onMessage-default] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                                        }
                                    }

                                }

                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace().toString().log()
                    }

                }
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Public API
    // ────────────────────────────────────────────────────────────────────────

    fun createSession(
        deviceSN: String?,
        options: SmartOptionModel?,
        params: Map<String, Any>?,
        callback: IAbaseSmart
    ) {

        "create Session".log()
        // Tears down any previous socket, timers and queues first, so calling createSession again
        // replaces the old session.
        resetSession()
        //初始化 VAD
        if (!vadInitialized) {

            // Built once with 16 kHz and 512-sample frames, which matches vadFrameSize of 1024
            // bytes of 16-bit PCM; the silence and speech durations are read only at this point.
            vad = VadBuilder.builder()
                .setContext(Utils.getApp())
                .setSampleRate(SampleRate.SAMPLE_RATE_16K)
                .setFrameSize(FrameSize.FRAME_SIZE_512)
                .setMode(VadMode.AGGRESSIVE)
                .setSilenceDurationMs(vadMinSilenceMs)
                .setSpeechDurationMs(minSpeechMs)
                .build()
            vadInitialized = true
        }
        // Clears partial frames and detector state left by a previous session.
        vadBuffer.reset()
        try {
            vad.reset()
        } catch (e: Exception) {
            ("createSession vadException:" + e.printStackTrace()).log()
        }


        this.callback = callback
        this.deviceSn = deviceSN
        this.smartOptions = options
        val keyResult = AppConfig.get().keyResult

        sessionCreated = false
        // Incremented before the socket is created, so events from any earlier listener count as
        // stale from now on.
        connectionGeneration++
        try {
            if (httpClient == null) {
                // A read timeout of 0 disables OkHttp's read timeout, so a socket waiting between
                // turns is not dropped for inactivity.
                httpClient = OkHttpClient.Builder()
                    .proxy(Proxy.NO_PROXY)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()


            }
            val wsUrl = keyResult.wsUrl
            val web = wsUrl.orEmpty()
            // With no URL configured the callback gets -999 and no socket is opened; state was
            // already reset above.
            if (web.isEmpty()) {
                callback.let { cb ->
                    try {
                        cb.onFailure(-999, "请先完成初始化")
                    } catch (e: Exception) {
                        "safeCallback [onFailure-initEmpty] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                    }
                }
                return
            }
            this.longitude = smartOptions?.ext?.longitude ?: 0.0
            this.latitude = smartOptions?.ext?.latitude ?: 0.0
            ("发起位置:" + maskString(web, 20, 15)).log()


            val request = Request.Builder().url(web).build()

            httpClient?.let {
                // socketOpened stays false until onOpen, so everything enqueued before then waits
                // in pendingQueue.
                socketOpened = false
                sequenceIndex = null
                val sessionJson = GsonUtils.toJson(params)

                webSocket = it.newWebSocket(
                    request,
                    SocketListener(sessionJson, connectionGeneration)
                )

            }

        } catch (e: Exception) {
            // Exceptions from building the client or request, such as a malformed URL, are
            // reported as -999.
            callback.let { cb ->
                try {
                    cb.onFailure(-999, "网络异常，请检查网络情况: ${e.message}")
                } catch (f: Exception) {
                    "safeCallback [onFailure-networkError] exception: ${f.message}".log("IAbaseSmart Callback Exception")
                }
            }
        }

    }

    fun startByMicrophone(
        onStart: () -> Unit,
        onClose: () -> Unit
    ) {
        "startByMicrophone 开始麦克风".log()

        // Marks the microphone as the audio source so silence handling closes it, cancels a
        // pending no-answer wait and starts the reader coroutine; sessionCreated is not checked
        // here, and frames queued before the socket opens wait in pendingQueue.
        this.microphoneStarted = true
        noAnswerTimeoutJob?.cancel()
        microphoneStream = MicroRecordStream().onEventChange(onStart, onClose)
        startMicrophoneReader()

    }

    fun Pair<Outcome, ByteArray>.isEmptyPayload(): Boolean {
        // The consumer skips pairs whose byte array is empty.
        return second.isEmpty()
    }

    /**
     * 发送消息到队列
     */
    private fun enqueueMessage(
        outcome: Outcome,
        bytes: ByteArray
    ) {

        // Items added to pendingQueue are moved to the channel once the socket opens, or cleared
        // by resetSession.
        if (socketOpened) {
            // Lock-free path once the socket is open.
            channel.trySend(outcome to bytes)
        } else {
            synchronized(pendingQueue) {
                // Rechecked under the lock because onOpen may set socketOpened and move
                // pendingQueue between the first check and taking the lock.
                if (socketOpened) {
                    channel.trySend(outcome to bytes)
                } else {
                    pendingQueue.add(outcome to bytes)
                }
            }
        }
    }

    /**
     * 输入模式
     */
    fun startInput(option: MGAudioInputMode?) {
        "已经开始说话了".log()

        // Starts a turn on the app's request: a pending no-answer wait is cancelled and
        // sequenceIndex is reset so numbering restarts at 0. A null option keeps the previous
        // inputMode; only manual mode sets speaking here, continuous mode waits for detected
        // speech to call onSpeechStarted.
        noAnswerTimeoutJob?.cancel()
        sequenceIndex = null

        if (option == MGAudioInputMode.MGAudioInputModeManual) {
            speaking = true


        }

        if (option != null) {
            inputMode = option
        }
        this.logFilePath =
            PathUtils.join(PathUtils.getExternalAppCachePath(), "logs/sendWs" + Date() + ".pcm")
        sendAudioStart()
    }

    /**
     * 发送开始标识
     */
    private fun sendAudioStart() {

        // Opening a turn clears idle so timers and the microphone loop run, and clears responseId
        // so binary audio and done events of the previous response are dropped from now on.
        idle = false

        responseId = null
        // The start marker is written straight to the socket rather than through enqueueMessage,
        // so it is not held in pendingQueue; when webSocket is null nothing is sent.
        webSocket?.send("<AUDIO_START>".toByteArray(Charsets.UTF_8).toByteString())

        "发送开始数据<AUDIO_START>".log()

        if (inputMode == MGAudioInputMode.MGAudioInputModeContinuous) {
            callback?.let { cb ->
                try {
                    cb.onVADStateChanged(MGVADState.MGVADStateSpeechStart, (System.currentTimeMillis() * 1000))
                } catch (e: Exception) {
                    "safeCallback [onVADStateChanged-SpeechStart] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                }
            }

        }


        // The first audio chunk of the turn is numbered 0.
        sequenceIndex = 0u

    }


    /**
     * 麦克风录制+静音检测
     */
    private fun startMicrophoneReader() {
        // Requires startByMicrophone to have set microphoneStream.
        if (microphoneStream == null) {
            return
        }
        "数据来源麦克风".log()
        speaking = true
        idle = false
        // Reads 1024-byte blocks on queueScope's IO dispatcher until idle is set, the stream
        // reports end or fails, or speaking becomes false.
        queueScope.launch(Dispatchers.IO) {
            // A null sequenceIndex means no turn is open, so the reader opens one itself and picks
            // a new dump file; a turn already opened by startInput is continued.
            if (sequenceIndex == null) {
                vadBuffer.reset()
                sendAudioStart()
                outputAudioPath = "${PathUtils.getExternalAppCachePath()}/app_logs/output_${System.currentTimeMillis()}.pcm"
            }

            val stream = microphoneStream
            val buffer = ByteArray(1024)
            var readSize = 0
            do {
                //停止录制
                if (idle) {
                    endSpeechTimerJob?.cancel()
                    stream?.close()
                    break
                }

                // A read exception becomes -2, which ends the loop through the readSize >= 0
                // condition.
                readSize = try {
                    microphoneStream!!.read(buffer)
                } catch (e: Exception) {
                    -2
                }
                "readSize= $readSize".log()


                if (readSize > 0) {
                    // Example: with sequenceIndex 258 the frame starts with bytes 0x01 0x02
                    // followed by the PCM and the index becomes 259; at 0xFFFF the increment gives
                    // 65536, which toUShort wraps to 0.
                    val sequenceBytes = encodeSequence(sequenceIndex ?: 0u)
                    val data = buffer.copyOf(readSize)
                    val frame = sequenceBytes.plus(data)
                    sequenceIndex = ((sequenceIndex?.toInt() ?: 0) + 1).toUShort()

                    enqueueMessage(
                        outcome = Outcome.Success,
                        bytes = frame
                    )

                    if (AppConfig.get().isSaveSentAudio()) {
                        scope.launch(Dispatchers.IO) {
                            appendPcmFile(data, outputAudioPath ?: "")
                        }
                    }


                    // 发送前：写入缓冲，按照 VAD 要求的帧大小（1024 字节）切分后检测
                    if (vadEnabled) {
                        // The detector sees the same bytes that were sent; detectSpeech's return
                        // value is not used here, only its effects on timers and turn end.
                        vadBuffer.write(data)
                        // Example: 600 bytes left over plus 600 read gives 1200, so one 1024-byte
                        // frame is checked and 176 bytes wait for the next read.
                        while (vadBuffer.size() >= vadFrameSize) {
                            val frameData = vadBuffer.toByteArray().copyOf(vadFrameSize)

                            val remaining = vadBuffer.toByteArray().copyOfRange(vadFrameSize, vadBuffer.size())
                            vadBuffer.reset()
                            vadBuffer.write(remaining)
                            detectSpeech(frameData, sequenceIndex)
                        }
                    }

                }

            } while (readSize >= 0 && speaking)


            // sendEndOfSpeech clears sequenceIndex, so a non-null value means the turn was not
            // ended elsewhere and the end marker is sent now.
            if (sequenceIndex != null) {
                noAnswerTimeoutJob?.cancel()
                sendEndOfSpeech()
            }

        }
    }

    /**
     * 语音录制+静音检测
     * 按照 VAD frameSize（1024 字节）分割发送
     */
    fun sendAudioData(bytes: ByteArray, finish: Boolean) {
        // Audio pushed by the app is dropped until session.created arrives; unlike the microphone
        // path it is never held in pendingQueue.
        if (!sessionCreated) {
            "会话未创建，请等待会话创建（session.created）成功再发送音频".log()
            return
        }

        try {
            // Marks the app, not the microphone, as the audio source, so silence handling does not
            // touch microphoneStream.
            this.microphoneStarted = false

            if (bytes.isEmpty()) {
                return
            }
            PcmUtils.process(bytes)
            if (AppConfig.get().isSaveSentAudio()) {

                // Written synchronously on the caller's thread, unlike the microphone path, which
                // writes on scope.
                appendPcmFile(bytes, logFilePath ?: "")
            }

            // 发送前：写入缓冲，按照 VAD 要求的帧大小（1024 字节）切分后检测
            if (vadEnabled) {
                vadBuffer.write(bytes)
                while (vadBuffer.size() >= vadFrameSize) {
                    val frameData = vadBuffer.toByteArray().copyOf(vadFrameSize)

                    val remaining = vadBuffer.toByteArray().copyOfRange(vadFrameSize, vadBuffer.size())
                    vadBuffer.reset()
                    vadBuffer.write(remaining)
                    // Speech frames go into cacheData; in continuous mode a speech frame while not
                    // speaking opens a new turn, but only more than 200 ms after the last
                    // response.asr.recognized.
                    if (detectSpeech(frameData, sequenceIndex)) {

                        cacheData.write(frameData)
                        if (!speaking && inputMode == MGAudioInputMode.MGAudioInputModeContinuous) {
                            //持续语音
                            // 仅在连续模式且未处于说话状态时，距上次识别超过 200 ms 才触发 startSpeech
                            if (System.currentTimeMillis() - lastSpeechMillis > 200) {
                                //只保留刚好20帧的数据
                                val frameSize = vadFrameSize * 20
                                // Trimming keeps at most the newest 20 frames, 20 × 1024 = 20480
                                // bytes, as pre-roll; onSpeechStarted then sets speaking and the
                                // block below sends this history first.
                                var history = cacheData.toByteArray()
                                cacheData.reset()
                                //裁剪
                                if(history.size >= frameSize){
                                    history = history.copyOfRange(history.size - (frameSize) , history.size)
                                }
                                cacheData.write(history)

                                onSpeechStarted()

                            }
                        }
                    } else {
                        // Non-speech frames are kept too; while not speaking the cache is cut back
                        // to its newest 20480 bytes, so a 21-frame cache of 21504 bytes loses its
                        // oldest 1024.
                        cacheData.write(frameData)
                        if (!speaking && cacheData.size() > vadFrameSize * 20) {
                            val history = cacheData.toByteArray()
                            cacheData.reset()
                            cacheData.write(history, history.size - vadFrameSize * 20, vadFrameSize * 20)
                        }

                    }
                }
            } else {
                // With detection off nothing opens a turn here; the data is sent only if speaking
                // was set by startInput or onSpeechStarted.
                cacheData.write(bytes)
            }

            // Only whole 1024-byte chunks are sent; a shorter remainder waits for the next call.
            if (speaking && cacheData.size() > 0) {
                sendCachedChunks()
            }


            // finish closes the turn at once instead of waiting for the end-speech timer.
            if (finish) {
                endSpeechTimerJob?.cancel()
                "finish call endSpeech".log()
                sendEndOfSpeech()
                if (inputMode == MGAudioInputMode.MGAudioInputModeContinuous) {
                    callback?.let { cb ->
                        try {
                            cb.onVADStateChanged(MGVADState.MGVADStateSpeechEnd, (System.currentTimeMillis() * 1000))
                        } catch (e: Exception) {
                            "safeCallback [onVADStateChanged-SpeechEnd-finish] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace().toString().log("sendSpeechAudioData Exception")
        }

    }

    /**
     * 按块发送缓存的语音数据
     */
    private fun sendCachedChunks() {
        // Each pass takes the oldest 1024 bytes, prefixes the two-byte sequence number and queues
        // the frame; the end-speech timer restarts after every chunk, so <AUDIO_END> follows once
        // no chunk has been sent for endSpeechTimeoutSeconds.
        while (cacheData.size() >= cacheChunkSize) {
            if (!sessionCreated) {
                return
            }
            val chunkFrame = cacheData.toByteArray().copyOf(cacheChunkSize)
            val remaining = cacheData.toByteArray().copyOfRange(cacheChunkSize, cacheData.size())
            cacheData.reset()
            cacheData.write(remaining)

            val current = sequenceIndex
            // Wraps explicitly when the counter has reached 0xFFFF, so in this path a chunk is
            // never numbered 0xFFFF.
            if (current != null && current >= 0xFFFFu) {
                sequenceIndex = 0u
            }

            val frame = encodeSequence(sequenceIndex ?: 0u).plus(chunkFrame)
            sequenceIndex = ((sequenceIndex?.toInt() ?: 0) + 1).toUShort()
            enqueueMessage(
                Outcome.Success,
                frame
            )

            startEndSpeechTimer()
        }
    }

    private fun encodeSequence(value: UShort): ByteArray {
        // Big-endian order: 0x1234 becomes the bytes 0x12 then 0x34.
        val hi = ((value.toInt() shr 8) and 0xFF).toByte()
        val lo = (value.toInt() and 0xFF).toByte()
        return byteArrayOf(hi, lo)
    }

    /**
     * 检测人类语音（VAD）
     */
    private fun detectSpeech(data: ByteArray, i: UShort?): Boolean {
        // Returns whether vad judged the 1024-byte frame to be speech, or false if the detector
        // throws; the rest is turn control driven by that result.
        var result: Boolean = false
        try {
            result = vad.isSpeech(data)
            if (!result) {
                //非语音
                "no speech".log(markdown = true)

                // The silence timer starts once per quiet stretch: while it is active further
                // quiet frames do not restart it, and a speech frame cancels it.
                if (!hasHumanVoice && silenceTimeoutJob?.isActive != true) {
                    // 仅当尚未检测到人类语音时，才启动静音计时器，避免重置静音(silence)计时器
                    startSilenceTimer()
                }
                // The first non-speech frame after voice was heard ends the turn, provided the
                // turn has sent at least 0x30 chunks; i is sequenceIndex, so a null index counts
                // as 0 and cannot end the turn.
                if (hasHumanVoice && (i?.toInt() ?: 0) >= 0x30) {
                    "silence".log(markdown = true)

                    if (microphoneStarted) {
                        stopByMicrophone()
                    }
                    if (inputMode == MGAudioInputMode.MGAudioInputModeContinuous) {
                        callback?.let { cb ->
                            try {
                                cb.onVADStateChanged(MGVADState.MGVADStateSpeechEnd, (System.currentTimeMillis() * 1000))
                            } catch (e: Exception) {
                                "safeCallback [onVADStateChanged-SpeechEnd-silence] exception: ${e.message}".log("IAbaseSmart Callback Exception")
                            }
                        }
                    }

                    // Queues <AUDIO_END>, resets buffers and the detector and starts the no-answer
                    // timer; hasHumanVoice is cleared afterwards so the next quiet frame can start
                    // a fresh silence timer.
                    sendEndOfSpeech()
                    cancelSilenceTimer()

                    endSpeechTimerJob?.cancel()
                    hasHumanVoice = false
                    vadBuffer.reset()
                    try {
                        vad.reset()
                    } catch (e: Exception) {
                        ("hasHumanVoice && index >= 0x30 vadException: " + e.printStackTrace()).log()
                    }
                }
            } else {

                // Speech cancels any pending silence timeout.
                cancelSilenceTimer()

                hasHumanVoice = true
                "speech".log()

            }
            return result
        } catch (e: Exception) {
            e.printStackTrace().toString().log()
            return result
        }
    }

    private fun startNoAnswerTimer() {
        // Not started while idle. After noAnswerTimeoutSeconds it stops the microphone when that
        // is the source and clears detector state; response events, new turns and closeSpeech
        // cancel it first.
        if(idle)  return
        noAnswerTimeoutJob =
            scope.launch {
                delay(noAnswerTimeoutSeconds * 1000)

                // Skipped when the session closed during the wait.
                if (!sessionCreated) return@launch
                "noAnswerTimeoutJob 发送结束标识".log()


                if (microphoneStarted) {
                    stopByMicrophone()
                }

                hasHumanVoice = false
                vadBuffer.reset()
                try {
                    vad.reset()
                } catch (e: Exception) {
                    ("noAnswerTimeoutJob vadException: " + e.printStackTrace()).log()
                }
            }

    }

    /**
     * 开启检测静音计时器
     */
    private fun startSilenceTimer() {
        silenceTimeoutJob?.cancel()
        // Each start takes a new generation and cancelSilenceTimer also bumps it, so a coroutine
        // that wakes after being replaced or cancelled sees a mismatch and returns. Example: start
        // sets gen to 5, cancel makes silenceGeneration 6, the old coroutine compares 5 with 6 and
        // exits.
        val gen = ++silenceGeneration
        silenceTimeoutJob = scope.launch {
            delay(silenceTimeoutSeconds * 1000L)
            if (!isActive) return@launch
            if (gen != silenceGeneration) return@launch
            if (idle) return@launch
            "silence timeout triggered".log()
            // Ends only the current input turn; the socket and session stay open.
            stopListening()

        }

    }



    /**
     * 停止静音计时器
     */
    private fun cancelSilenceTimer() {
        // Bumping the generation invalidates the running timer even if it resumes from delay
        // before the cancellation takes effect.
        silenceGeneration++
        silenceTimeoutJob?.cancel()
        silenceTimeoutJob = null
    }

    /**
     * 语音结束计时器
     */
    private fun startEndSpeechTimer() {
        // The earlier timer is cancelled first so only the newest chunk's deadline counts; while
        // idle no new timer starts.
        endSpeechTimerJob?.cancel()
        if(idle) return
        endSpeechTimerJob =
            scope.launch {
                delay(endSpeechTimeoutSeconds * 1000)
                "restartEndSpeechTimer 发送结束标识".log()

                sendEndOfSpeech()
            }

    }

    /**
     * 发送结束标识
     */
    private fun sendEndOfSpeech() {
        // Does nothing while idle or before session.created.
        if (idle || !sessionCreated) return
        "发送结束数据".log()
        // Queued as a binary frame, so it follows every audio chunk already in the queue; neither
        // marker carries a sequence prefix.
        enqueueMessage(Outcome.Success, "<AUDIO_END>".toByteArray())
        // Clearing sequenceIndex closes the turn, so the microphone reader skips its own end
        // marker and detectSpeech's 0x30 check cannot pass until a new turn starts.
        sequenceIndex = null
        noAnswerTimeoutJob?.cancel()
        //重置缓存
        vadBuffer.reset()
        // Unsent audio in cacheData is discarded, not flushed.
        cacheData.reset()
        //设置不在说话
        speaking = false


        try {
            vad.reset()
        } catch (e: Exception) {
            ("endSpeech vadException: " + e.printStackTrace()).log()
        }
        //结束监听静音
        cancelSilenceTimer()
        // idle is still false here, since the early return above covers the idle case, so the
        // no-answer wait always starts after the marker is queued.
        startNoAnswerTimer()
    }

    /**
     * 语音结束（仅发送结束标识，不停止会话）
     */
    private fun stopListening() {
        if(microphoneStarted){
            stopByMicrophone()
        }

        // 仅结束本轮输入，不发送 session.close、不关闭 socket、不重置 session
        sendEndOfSpeech()
        // These extra resets also clear hasHumanVoice, which sendEndOfSpeech leaves unchanged.
        hasHumanVoice = false
        vadBuffer.reset()
        cacheData.reset()
        try {
            vad.reset()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 新回复开始时重置本轮输入状态
     */
    private fun resetForNewResponse() {
        "resetForNewResponse".log()
        // Closes the input side when the server starts answering: idle = true stops the microphone
        // loop and blocks the end-speech, no-answer and silence timers, and the cleared
        // sequenceIndex means no <AUDIO_END> is sent for this turn.
        speaking = false
        idle = true
        sequenceIndex = null
        hasHumanVoice = false
        cacheData.reset()
        vadBuffer.reset()
        try {
            vad.reset()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun onSpeechStarted() {
        "VAD detected speech → startSpeech".log()
        // Barge-in for continuous mode: the current response is cancelled and queued frames are
        // discarded before a fresh turn opens; Session() supplies no response_id, so closeSpeech
        // uses responseId or sends the cancel without one.
        closeSpeech(Session())
        noAnswerTimeoutJob?.cancel()
        speaking = true
        idle = false
        sequenceIndex = null
        this.logFilePath =
            PathUtils.join(PathUtils.getExternalAppCachePath(), "logs/sendWs" + Date() + ".pcm")
        sendAudioStart()
    }

    /**
     * 语音发送
     */
    private fun sendBytes(bytes: ByteString) {
        "发送socket数据:$bytes".log()
        try {
            // Called only from the consumer coroutine; OkHttp's send enqueues the frame and
            // returns false once the socket is closing, and that result is not checked here.
            webSocket?.send(bytes)
        } catch (e: Exception) {
            e.printStackTrace().toString().log("sendByte Exception")
        }
    }

    /**
     * 文本发送
     */
    private fun sendText(text: String) {
        "发送socket String数据:$text".log()
        try {
            // Used by the consumer for Outcome.Failure payloads.
            webSocket?.send(text)
        } catch (e: Exception) {
            e.printStackTrace().toString().log("sendText Exception")
        }

    }

    /**
     * 发送 session.create
     */
    private fun sendSessionCreate(sessionJson: String) {
        // Called from onOpen. The configured key is copied with deviceSn when one was given; when
        // smartOptions is set, the multimodal settings take its language, voice, volume,
        // pitch_rate, speech_rate and ext, and key.multimodal must then be non-null.
        var key = AppConfig.get().keyResult
        val eventId = UUID.randomUUID().toString().replace("-", "")
        //覆盖初始化sn
        if (!deviceSn.isNullOrEmpty()) {
            key = key.copy(devicceSN = deviceSn)
        }


        val sessionString = smartOptions?.let {
            key.multimodal?.copy(
                language = it.language,
                voice = it.voice,
                volume = it.volume,
                pitch_rate = it.pitch_rate,
                speech_rate = it.speech_rate,
                ext = it.ext
            )!!.toJsonString()
        }

        // Besides a fresh event id and the type, the message carries the key's wsToken, devicceSN,
        // tenantCode and configCode, the createSession params JSON and the multimodal JSON; it is
        // queued as a text frame.
        val sessionCreateJson = GsonUtils.toJson(
            Session(
                eventId,
                null,
                "session.create",
                null,
                key.wsToken,
                key.devicceSN,
                key.tenantCode,
                key.configCode,
                sessionJson,
                null,
                sessionString
            )
        )

        enqueueMessage(Outcome.Failure, sessionCreateJson.toByteArray())
    }

    fun setEndSpeechTimeout(seconds: Long) {
        // Takes effect at the next startEndSpeechTimer.
        endSpeechTimeoutSeconds = seconds
    }

    fun setVadEnabled(enabled: Boolean) {
        vadEnabled = enabled
    }

    fun setVadMinSilenceMs(ms: Int) {
        // Has no effect once the detector exists; see vadInitialized.
        vadMinSilenceMs = ms
    }

    fun setSilenceTimeout(seconds: Int) {
        // Read when the next silence timer starts.
        silenceTimeoutSeconds = seconds
    }

    fun setLocation(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
    }

    fun isSessionReady(): Boolean = sessionCreated



    /**
     * 发送文本给到服务器
     */
    fun requestToRespond(smart: Session) {
        if (!sessionCreated) {
            "requestToRespond会话未创建，请等待会话创建（session.created）成功".log()
            return
        }
        // Text input reuses the caller's Session with type forced to input_text.submit and goes
        // through the queue as a text frame.
        val data = smart.copy(type = "input_text.submit")
        val json = GsonUtils.toJson(data)

        json.log()
        enqueueMessage(Outcome.Failure, json.toByteArray())
    }

    /**
     * 更换会话，自动关闭旧的会话
     */
    private fun resetSession() {
        // Stops timers and the heartbeat, then cancel() drops the old socket without a close
        // handshake; its listener's later callbacks are ignored once createSession bumps
        // connectionGeneration.
        stopHeartbeat()
        endSpeechTimerJob?.cancel()
        cancelSilenceTimer()
        noAnswerTimeoutJob?.cancel()
        webSocket?.cancel()
        webSocket = null
        socketOpened = false
        sessionCreated = false
        sequenceIndex = null
        responseId = null

        speaking = false
        idle = true
        hasHumanVoice = false
        vadBuffer.reset()
        cacheData.reset()
        // Drains queued messages without closing the channel, so the consumer coroutine stays
        // alive for the next session.
        while (channel.tryReceive().getOrNull() != null) {
        }
        pendingQueue.clear()
    }

    /**
     * 停止会话（发送 session.close、关闭 WebSocket、重置所有状态）
     */
    fun stopSession(sessionToClose: Session) {
        if (!sessionCreated) {
            "stopSession会话未创建，请等待会话创建（session.created）成功".log()
            return
        }

        hasHumanVoice = false
        // Cleared before sending, so the public senders return early while the socket closes.
        sessionCreated = false
        vadBuffer.reset()
        val json = GsonUtils.toJson(sessionToClose.copy(session_id = sessionId, type = "session.close"))
        "send stop command: $json".log()
        try {
            // session.close is sent directly, not queued; close(1000) then starts a normal close
            // handshake, and this listener's onClosing and onClosed finish the reset and notify
            // the callback.
            webSocket?.send(json)
        } catch (e: Exception) {
            "send stop command Exception:$e".log()
        }
        sequenceIndex = null
        "stopSession 停止对话了".log()
        try {
            webSocket?.close(1000, "stopSession")
        } catch (e: Exception) {
            "stopSession close Exception:${e.message}".log()
            // If close throws, cancel drops the connection instead.
            webSocket?.cancel()
        }
        speaking = false
        cancelSilenceTimer()
        endSpeechTimerJob?.cancel()
        noAnswerTimeoutJob?.cancel()
    }

    /**
     * 停止
     */
    fun stopByMicrophone() {
        "stopByMicrophone 停止麦克风".log()
        // Closing the stream and clearing speaking ends the reader loop, which then sends
        // <AUDIO_END> itself if the turn is still open.
        microphoneStream?.close()
        speaking = false
        cancelSilenceTimer()

        try {
            vad.reset()
        } catch (e: Exception) {
            ("stopByMicrophone vadException:" + e.printStackTrace()).log()
        }
    }

    /**
     * 发送心跳包
     */
    private fun startHeartbeat() {
        // heartbeatRunning prevents a second loop if session.created arrives twice; the first ping
        // goes out 30 seconds after start.
        if (heartbeatRunning) {
            "心跳已经在运行".log()
            return
        }
        heartbeatRunning = true
        heartbeatJob = scope.launch {
            while (heartbeatRunning && isActive) {
                delay(30000)
                "发送心跳包".log()
                sendPing()
            }
        }

    }


    /**
     * 停止发送心跳包
     */
    private fun stopHeartbeat() {
        // Clearing the flag lets the next session.created start a new loop.
        heartbeatRunning = false
        heartbeatJob?.cancel()
        heartbeatJob = null
        "心跳已停止".log()
    }

    private fun maskString(s: String?, prefix: Int = 8, suffix: Int = 6, mask: Char = '*'): String {
        if (s.isNullOrEmpty()) return ""
        val len = s.length
        // Example from createSession: a 50-character URL with prefix 20 and suffix 15 keeps its
        // first 20 and last 15 characters with 15 asterisks between; strings of 35 characters or
        // fewer are returned whole.
        if (len <= prefix + suffix) return s
        val head = s.substring(0, prefix)
        val tail = s.substring(len - suffix, len)
        val stars = mask.toString().repeat(len - prefix - suffix)
        return head + stars + tail
    }

    fun sendPing() {
        if (!sessionCreated) return
        // Location and address are fetched from the callback on every ping; ext is itself a JSON
        // string nested inside the ping JSON, and address is added only when the callback returns
        // one.
        val loc = callback?.locationAction()
        val address = callback?.addressAction()

        val mutableMap = mutableMapOf<String, Any>(
            "type" to "ping",
            "event_id" to UUID.randomUUID().toString().replace("-", ""),

            )

        if (address != null) {
            mutableMap["ext"] = GsonUtils.toJson(
                mapOf(
                    "longitude" to loc?.longitude
                    , "latitude" to loc?.latitude
                    , "address" to address
                )
            )
        } else {
            mutableMap["ext"] = GsonUtils.toJson(
                mapOf(
                    "longitude" to loc?.longitude
                    , "latitude" to loc?.latitude
                )
            )
        }
        val json = GsonUtils.toJson(mutableMap)
        json.log()
        // Sent directly, bypassing the queue.
        webSocket?.send(json)
    }

    fun sendMultiQaStart() {
        if (!sessionCreated) {
            "startMultiQa会话未创建，请等待会话创建（session.created）成功".log()
            return
        }
        // Both JSON strings use the same event id; only json2 is queued, as a text frame.
        val eventId = UUID.randomUUID().toString().replace("-", "")
        val json = GsonUtils.toJson(
            Session(
                eventId,
                null,
                "multimodal_qa_input.start"
            )
        )
        json.log()
        val json2 = GsonUtils.toJson(
            Session(
                eventId,
                null,
                "multimodal_qa_input.start"
            )
        )
        enqueueMessage(Outcome.Failure, json2.toByteArray())
    }

    fun sendMultiQaCommit() {
        if (!sessionCreated) {
            "endMultiQa会话未创建，请等待会话创建（session.created）成功".log()
            return
        }
        val eventId = UUID.randomUUID().toString().replace("-", "")
        val json = GsonUtils.toJson(
            Session(
                eventId,
                null,
                "multimodal_qa_input.commit"
            )
        )
        json.log()
        // The logged JSON and the queued one carry different event ids, so the log does not show
        // the id that was sent.
        val sendEventId = UUID.randomUUID().toString().replace("-", "")
        val json2 = GsonUtils.toJson(
            Session(
                sendEventId,
                null,
                "multimodal_qa_input.commit"
            )
        )
        enqueueMessage(Outcome.Failure, json2.toByteArray())
    }

    /**
     * 打断消息
     */
    fun closeSpeech(smart: Session) {
        if (!sessionCreated) {
            "closeSpeech会话未创建，请等待会话创建（session.created）成功".log()
            return
        }
        // The cancel targets this client's responseId, falling back to the caller's response_id.
        val data = smart.copy(type = "response.cancel", response_id = responseId ?: smart.response_id)
        val json = GsonUtils.toJson(data)
        // Round-tripping through a HashMap lets one key be dropped: when no responseId is held,
        // response_id is removed even if the caller supplied one.
        val jsonObject = GsonUtils.fromJson(json, HashMap::class.java)
        if (responseId == null) {
            @Suppress("UNCHECKED_CAST")
            (jsonObject as MutableMap<String?, Any?>).remove("response_id")
        }
        val tempJson = GsonUtils.toJson(jsonObject)
        "send cancel command: $tempJson".log()
        try {
            // Sent directly, so the channel drain below cannot discard it.
            webSocket?.send(tempJson)
        } catch (e: Exception) {
            "send cancel command Exception:${e}".log()
        }
        endSpeechTimerJob?.cancel()
        cancelSilenceTimer()
        noAnswerTimeoutJob?.cancel()
        vadBuffer.reset()
        try {
            vad.reset()
        } catch (e: Exception) {
            ("closeSpeech vadException: " + e.printStackTrace()).log()
        }
        // Discards queued but unsent frames, audio and control messages alike, without closing the
        // channel.
        while (channel.tryReceive().getOrNull() != null) {
        }

        hasHumanVoice = false
        sequenceIndex = null
        // With responseId null, binary audio and done events of the cancelled response are dropped
        // by the listener.
        responseId = null

        speaking = false
    }

    /**
     * 以追加方式写入 pcm 文件
     */
    fun appendPcmFile(pcmData: ByteArray, filePath: String): Boolean {
        // Returns false for empty data or when creating the directory or writing throws; a path
        // with no parent directory also ends in the catch and returns false.
        if (pcmData.isEmpty()) {
            return false
        }
        val file = File(filePath)
        return try {
            if (!file.parentFile?.exists()!!) {
                file.parentFile?.mkdirs()
            }
            // Opened in append mode, so successive chunks of one turn accumulate in one file.
            FileOutputStream(file, true).use { stream ->
                stream.write(pcmData)
                stream.flush()
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

}
