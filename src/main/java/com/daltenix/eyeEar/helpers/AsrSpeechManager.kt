/*
 * Wraps the Microsoft Speech SDK and the app's own HTTP and WebSocket APIs behind one process-wide
 * instance, for live translation, plain speech recognition and text-to-speech. Live translation
 * has two paths. startStreamInterpretation feeds a TranslationRecognizer from a push stream that
 * the caller fills with writeStreamBytes and ends with stopByStream, while startMicInterpretation
 * reads the default microphone and ends with stopByMicrophone. startMicSpeechRecognition,
 * writeMicBytes and finishStream form a pushed-audio recognition path of the same shape, and both
 * pushed paths count bytes in audioBytesSent to report a duration to TranslationService under the
 * task id they started. Recognizer events are handed to handler classes on callbackScope, which a
 * stopped session cancels and the next start rebuilds.
 */
package com.daltenix.eyeEar.helpers

import android.os.Build
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.Language
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.net.ServiceApi
import com.daltenix.eyeEar.utils.ClientUtils
import com.daltenix.eyeEar.utils.IdProvider
import com.daltenix.eyeEar.utils.LogUtils2
import com.daltenix.eyeEar.utils.TranslationResultFormatter
import com.daltenix.eyeEar.utils.TranslationService
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.PathUtils
import com.microsoft.cognitiveservices.speech.AudioDataStream
import com.microsoft.cognitiveservices.speech.CancellationDetails
import com.microsoft.cognitiveservices.speech.CancellationReason
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStreamReader
import java.util.UUID

/**
 * The private constructor plus the holder object make get() the only way to reach the instance,
 * and the JVM creates it lazily and once, on the first call to get().
 */
class AsrSpeechManager private constructor() {

    companion object {
        fun get(): AsrSpeechManager = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance = AsrSpeechManager()
    }


    /*===================================WebSocket====================================*/
    private val scope by lazy(LazyThreadSafetyMode.NONE) { CoroutineScope(Dispatchers.IO + Job()) }
    /**
     * Target of sendStart, sendAudio and sendFinish; every send is skipped while this is null.
     */
    private var webSocket: WebSocket? = null
    /**
     * Each item pairs an audio payload with an end flag; the buffered capacity lets producers
     * queue frames ahead of the consumer loop started in init, which handles them strictly in
     * order.
     */
    private val channel by lazy(LazyThreadSafetyMode.NONE) { Channel<Pair<ByteArray?, Boolean>>(Channel.BUFFERED) }
    /**
     * The channel consumer builds every START message from this model, not from asrModel.
     */
    val defaultModel = AsrSilkyModel()
    private var asrModel = AsrSilkyModel("zh-CN")


    /**
     * Exposes asrModel, which starts out with the "zh-CN" language.
     */
    var asrModelValue
        get() = asrModel
        set(value) {
            asrModel = value
        }

    /*===================================microphone===================================*/
    private var speechConfig: SpeechConfig? = null
    /**
     * Used only by the pushed-audio recognition path: created in startMicSpeechRecognition and
     * stopped by stopSpeechRecognizer.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Push stream behind speechRecognizer, filled by writeMicBytes and closed and replaced on each
     * startMicSpeechRecognition.
     */
    private var micStream: PushAudioInputStream? = null

    /*===================================correspond====================================*/

    private var translationConfig: SpeechTranslationConfig? = null
    /**
     * Push stream behind streamRecognizer; writeStreamBytes writes into whichever stream the
     * latest startStreamInterpretation created.
     */
    private var streamInput: PushAudioInputStream? = null
    private var streamRecognizer: TranslationRecognizer? = null
    /**
     * Recognizer of the microphone path; its identity is compared in sessionStopped so that only
     * the current session cancels callbackScope.
     */
    private var micRecognizer: TranslationRecognizer? = null

    /**
     * Holds the request id of the latest startStreamInterpretation call, the same id given to
     * TranslationService.startTranslation.
     */
    internal var micSessionId: String? = null
    private var streamSessionId: String? = null
    /**
     * Task id returned by TranslationService.startTranslation in either pushed path; stopByStream
     * and finishStream pass it back, or an empty string if it is null.
     */
    internal var streamTaskId: String? = null

    private var lastText: String? = null
    /**
     * Bytes pushed since the last startStreamInterpretation or startMicSpeechRecognition, both of
     * which reset it to zero; converted to milliseconds when a session is finished.
     */
    private var audioBytesSent = 0L

    /**
     * Reset to zero with resultCount at each stream start; internal, so the rest of the module can
     * update it.
     */
    internal var resultIndex = 0
    internal var resultCount = 0
    /**
     * Replaced by a new instance on every stream start, but created only when missing and then
     * reset on a microphone start; stopByStream resets and closes it.
     */
    internal var sessionHandler: SessionHandler? = null

    /**
     * A var because sessionStopped cancels it; both start methods replace it with a fresh scope
     * when it is no longer active.
     */
    var callbackScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Passed to every SessionHandler, and unlike callbackScope it is never cancelled or replaced
     * here.
     */
    var handlerScope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * Created on first use from ApiClient.api; the NONE lazy mode does no locking, so the first
     * access from two threads at once can run the initializer twice.
     */
    private val serviceApi: ServiceApi by lazy(LazyThreadSafetyMode.NONE) {
        ApiClient.api
    }


    /*===================================helper====================================*/

    private val isOverseasConfigEmpty: Boolean
        get() = AppConfig.get().keyResult.overseasConfig.isEmpty()

    private val isNotOverseas: Boolean
        get() = false

    /*===================================init====================================*/

    init {
        // Forwards queued frames to the WebSocket: a null payload starts a session, a true flag finishes it
        scope.launch(Dispatchers.IO) {
            // Iterating a channel suspends while it is empty and ends only when the channel is
            // closed, so this coroutine lives as long as scope.
            for (item in channel) {
                val data = item.first
                // A payload and its end flag are handled separately, so a pair (null, true) sends
                // START and then FINISH, and a pair (bytes, true) sends the audio and then FINISH.
                if (data == null) {
                    sendStart(defaultModel)
                } else {
                    sendAudio(data)
                }
                val isLast = item.second
                if (isLast) {
                    sendFinish()
                }
            }
        }
    }

    /**
     * Translates caller-pushed audio from body.from into body.to, reporting partial text to
     * onNative and onTranslation through the handler classes, and session start and stop through
     * the two session callbacks.
     */
    fun startStreamInterpretation(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit,
        onSessionStopped: () -> Unit,
        onNative: (String, String, String, Int) -> Unit,
        onTranslation: (String, Map<String, String>, String, Int, String) -> Unit
    ) {

        // Without an overseas key nothing is built, and the caller learns this only through
        // onError.
        val status: Boolean = isOverseasConfigEmpty
        LogUtils2.log("startSimultaneousInterpretationByStream: status = $status")
        if (status) {
            onError("配置信息为空")
            return
        }

        // Built outside the try block, so an exception from creating the config reaches the caller
        // instead of onError.
        translationConfig = newTranslationConfig().apply {
            setSpeechRecognitionLanguage(toFullCode(body.from))
            addTargetLanguage(toFullCode(body.to))
            val logFile = File(PathUtils.getExternalAppCachePath(), "app_logs/microsoft.log")
            setProperty(PropertyId.Speech_LogFilename, logFile.absolutePath)
            setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "500") // 设置静音时长
            // Requests the service's TrueText post-processing of recognized text; the microphone
            // path does not set this, or the silence timeout above.
            setProperty(PropertyId.SpeechServiceResponse_PostProcessingOption, "TrueText")
        }

        try {


            // A launch on a cancelled scope starts a job that is cancelled at once, so without a
            // fresh scope no handler of this session would ever run.
            if (!callbackScope.isActive) {
                callbackScope = CoroutineScope(Dispatchers.IO + Job())
            }

            // Each stream session gets its own SessionHandler, replacing any previous one without
            // closing it here.
            sessionHandler = SessionHandler(handlerScope)


            val configEntity = AppConfig.get().keyResult
            audioBytesSent = 0L
            resultCount = 0
            resultIndex = 0
            // A random UUID with its dashes removed, giving 32 hex characters.
            val requestId = UUID.randomUUID().toString().replace("-", "")
            micSessionId = requestId;

            // Opens the usage record that stopByStream later closes with the session duration.
            streamTaskId =
                TranslationService.startTranslation(
                    sessionId = requestId,
                    type = ClientUtils.StreamInterpretation.code(),
                    config = configEntity,
                    deviceId = "",
                    admin = AppConfig.get().keyResult.overseasConfig.ak,
                    provider = IdProvider.Overseas.code(),
                )
            // The previous recognizer and push stream are closed before new ones are made, so
            // audio written from now on reaches only the new session.
            streamRecognizer?.close()
            streamRecognizer = null
            streamInput?.close()
            streamInput = PushAudioInputStream.createPushStream()

            val audioConfig = AudioConfig.fromStreamInput(streamInput)
            val translation = TranslationRecognizer(translationConfig, audioConfig)

            // SDK events arrive on SDK threads; each is handed to its own coroutine so the
            // callback returns at once, and on Dispatchers.IO handlers for consecutive events may
            // run at the same time.
            translation.recognizing.addEventListener { result, args ->
                callbackScope.launch {
                    StreamRecognizingHandler(
                        args,
                        this@AsrSpeechManager,
                        onNative,
                        body,
                        onTranslation
                    )
                }
            }
            // Stream cancellation is logged, and a cancellation caused by an error is also passed
            // to onError.
            translation.canceled.addEventListener { result, args ->
                LogUtils2.log("startSimultaneousInterpretationByStream: canceled reason=${args.result?.let { TranslationResultFormatter.format(it) }}")
                val cancelDetail = CancellationDetails.fromResult(args.result)
                val cancelDetails =
                    "cancelDetail = " + cancelDetail.errorDetails + "， errorCode = " + cancelDetail.errorCode + ", errorReason = " + cancelDetail.reason
                LogUtils2.log(cancelDetails)
                val type = args.result.reason.toString()
                // Only an error cancellation reaches onError; other cancellation reasons are only
                // logged.
                if (cancelDetail.reason == CancellationReason.Error) {
                    onError(cancelDetails)
                }
            }


            // configEntity was captured when the session started, so every final result of this
            // session uses that configuration even if AppConfig changes later.
            translation.recognized.addEventListener { result, args ->
                callbackScope.launch {
                    StreamRecognizedHandler(
                        args,
                        this@AsrSpeechManager,
                        onNative,
                        body,
                        configEntity,
                        onTranslation,
                        onResultAudioBytes
                    )
                }
            }

            translation.synthesizing.addEventListener { result, args ->
            }

            translation.sessionStarted.addEventListener { result, args ->
                LogUtils2.log("startSimultaneousInterpretationByStream: sessionStarted")
                onSessionStarted()
            }
            // Called after stopByStream's stop request completes, or when the service ends the
            // session.
            translation.sessionStopped.addEventListener { result, args ->
                LogUtils2.log("startSimultaneousInterpretationByStream: sessionStopped")
                onSessionStopped()
                // If a newer session has already replaced streamRecognizer, the old session's stop
                // must not cancel the scope the new session's handlers use.
                if (streamRecognizer === translation) {
                    callbackScope.cancel()
                }
            }
            // Stored before starting so the identity check in sessionStopped can match this
            // recognizer.
            streamRecognizer = translation
            // The returned future is not awaited, so this method returns before recognition is
            // running.
            translation.startContinuousRecognitionAsync()
        } catch (e: Exception) {
            onError("发送错误信息:${e.message ?: ""}")
            e.printStackTrace()
        }
    }

    /**
     * Same flow as startStreamInterpretation but reads the default microphone, forwards
     * synthesizing events to MicSynthesizingHandler, and neither resets the counters nor opens a
     * TranslationService task.
     */
    fun startMicInterpretation(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit,
        onSessionStopped: () -> Unit,
        onNative: (String, String, String, Int) -> Unit,
        onTranslation: (String, Map<String, String>, String, Int, String) -> Unit
    ) {

        val status: Boolean = isOverseasConfigEmpty
        LogUtils2.log("startSimultaneousInterpretationByMicrophone: status = $status")
        if (status) {
            onError("配置信息为空")
            return
        }

        translationConfig = newTranslationConfig().apply {
            setSpeechRecognitionLanguage(toFullCode(body.from))
            addTargetLanguage(toFullCode(body.to))
            val logFile = File(PathUtils.getExternalAppCachePath(), "app_logs/microsoft.log")
            setProperty(PropertyId.Speech_LogFilename, logFile.absolutePath)
        }

        try {
            // Only the recognizer is closed; the microphone audio config is created anew for each
            // start.
            micRecognizer?.close()
            micRecognizer = null
            val audioConfig = AudioConfig.fromDefaultMicrophoneInput()

            if (!callbackScope.isActive) {
                callbackScope = CoroutineScope(Dispatchers.IO + Job())
            }

            // Unlike the stream path, an existing SessionHandler is kept and reset rather than
            // replaced.
            if (sessionHandler == null) {
                sessionHandler = SessionHandler(handlerScope)
            }
            sessionHandler?.reset()

            val translation = TranslationRecognizer(translationConfig, audioConfig)

            translation.recognizing.addEventListener { result, args ->
                callbackScope.launch {
                    MicRecognizingHandler(
                        args,
                        onNative,
                        body,
                        this@AsrSpeechManager,
                        onTranslation
                    )
                }
            }
            // Every cancellation is passed to onError here, whatever its reason, unlike the stream
            // path, which forwards only errors.
            translation.canceled.addEventListener { result, args ->
                LogUtils2.log("startSimultaneousInterpretationByMicrophone: canceled reason=${args.result?.let { GsonUtils.toJson(it) }}")
                val cancelDetail = CancellationDetails.fromResult(args.result)
                LogUtils2.log("cancel SimultaneousInterpretationByMicrophone: cancelCode:" + cancelDetail.errorCode + ", cancelReason:" + cancelDetail.reason + ", cancelDetail:" + cancelDetail.errorDetails)
                onError("cancel SimultaneousInterpretationByMicrophone: cancelCode:" + cancelDetail.errorCode + ", cancelReason:" + cancelDetail.reason + ", cancelDetail:" + cancelDetail.errorDetails)
            }
            translation.recognized.addEventListener { result, args ->
                callbackScope.launch {
                    MicRecognizedHandler(
                        args,
                        onNative,
                        body,
                        this@AsrSpeechManager,
                        onTranslation,
                        onResultAudioBytes
                    )
                }
            }
            translation.synthesizing.addEventListener { result, args ->
                callbackScope.launch {
                    MicSynthesizingHandler(
                        args,
                        onResultAudioBytes,
                        body,
                        this@AsrSpeechManager
                    )
                }
            }
            translation.sessionStarted.addEventListener { result, args ->
                LogUtils2.log("startSimultaneousInterpretationByMicrophone: sessionStarted")
                onSessionStarted()
            }
            translation.sessionStopped.addEventListener { result, args ->
                LogUtils2.log("startSimultaneousInterpretationByMicrophone: sessionStopped")
                onSessionStopped()
                // Same identity check as the stream path: a stop from a replaced recognizer leaves
                // the current callbackScope running.
                if (micRecognizer === translation) {
                    callbackScope.cancel()
                }
            }
            micRecognizer = translation
            translation.startContinuousRecognitionAsync()
        } catch (e: Exception) {
            onError("发送错误信息:${e.message ?: ""}")
            e.printStackTrace()
        }
    }

    /**
     * Plain speech recognition of audio pushed through writeMicBytes; each SDK event is serialized
     * to JSON with Gson and passed to onResult as a string.
     */
    fun startMicSpeechRecognition(language: String, onResult: (String) -> Unit) {

        if (isNotOverseas) {
            return
        }

        if (isOverseasConfigEmpty) {
            // A missing overseas key is reported as an empty result string rather than as an
            // error.
            onResult("")
            return
        }

        // Stored in the shared field that startText2Speech also reuses, so the latest start
        // replaces any configuration that method set up.
        speechConfig = newSpeechConfig()
        audioBytesSent = 0L
        val requestId = UUID.randomUUID().toString().replace("-", "")

        streamSessionId = requestId;

        val configEntity = AppConfig.get().keyResult
        streamTaskId =
            TranslationService.startTranslation(
                sessionId = requestId,
                type = ClientUtils.SpeechRecognition.code(),
                config = configEntity,
                deviceId = "",
                admin = configEntity.overseasConfig.ak,
                provider = IdProvider.Overseas.code(),
            )

        speechConfig!!.setSpeechRecognitionLanguage(toFullCode(language))
        // The previous recognizer and stream are closed before the new stream is made, so later
        // writeMicBytes calls feed only this session.
        speechRecognizer?.close()
        micStream?.close()
        micStream = PushAudioInputStream.createPushStream()
        val audioConfig = AudioConfig.fromStreamInput(micStream)

        speechRecognizer = SpeechRecognizer(speechConfig, audioConfig)

        speechRecognizer?.apply {
            recognizing.addEventListener { _, args ->
                val result = GsonUtils.toJson(args.result)
                onResult(result)
            }
            canceled.addEventListener { _, args ->
                val result = GsonUtils.toJson(args.result)
                onResult(result)
            }
            recognized.addEventListener { _, args ->
                val result = GsonUtils.toJson(args.result)
                onResult(result)
            }
            // Session end carries no SDK result, so a small {"reason":"SessionStopped"} object
            // marks it for the caller.
            sessionStopped.addEventListener { _, args ->
                val result = GsonUtils.toJson(mapOf("reason" to "SessionStopped"))
                onResult(result)
            }
            // get() blocks the calling thread until the SDK has finished starting recognition.
            startContinuousRecognitionAsync().get()
        }
    }

    /**
     * Pushes one buffer into the stream session; passing next = true marks the last buffer and
     * finishes the session through stopByStream.
     */
    fun writeStreamBytes(buffer: ByteArray, next: Boolean) {

        streamInput?.write(buffer)
        // Counted even when no stream exists, because the write above is simply skipped when
        // streamInput is null.
        audioBytesSent += buffer.size
        if (next) stopByStream()
    }

    fun writeMicBytes(buffer: ByteArray, next: Boolean) {

        if (isNotOverseas) {
            return
        }

        if (isOverseasConfigEmpty) {
            return
        }

        audioBytesSent += buffer.size

        micStream?.write(buffer)
        // next = true ends the session: the duration is reported and the recognizer stopped.
        if (next) finishStream()
    }

    /**
     * Reports the session length to TranslationService, then asks the recognizer to stop; its
     * sessionStopped event then cancels callbackScope.
     */
    fun stopByStream() {
        LogUtils2.log("stopSimultaneousInterpretationByStream")

        // 16 kHz, 16-bit mono PCM: bytes / 16000 / 2 = seconds
        val duration = (audioBytesSent * 1000 / 16000 / 2).toInt()

        // Scaling by 1000 before the integer division keeps the milliseconds. For example,
        // 48,000 bytes give 1500 ms and 40,000 bytes give 1250 ms.
        TranslationService.finishTranslation(
            streamTaskId ?: "",
            duration,
            null, null, null
        )

        streamRecognizer?.stopContinuousRecognitionAsync()
        // Reset is called before close, so the handler clears its state before being closed.
        sessionHandler?.reset()
        sessionHandler?.close()
    }

    /**
     * Only stops recognition; no duration is reported and sessionHandler is left alone.
     */
    fun stopByMicrophone() {
        LogUtils2.log("stopSimultaneousInterpretationByMicrophone")
        micRecognizer?.stopContinuousRecognitionAsync()
    }

    fun stopSpeechRecognizer() {
        if (isNotOverseas) {
            return
        }

        if (isOverseasConfigEmpty) {
            return
        }

        // The stop future is not awaited; the try catches only exceptions thrown while requesting
        // the stop.
        try {
            speechRecognizer?.stopContinuousRecognitionAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun finishStream() {
        // Dividing before scaling yields whole seconds in milliseconds: 48,000 bytes give 48,000 /
        // 16,000 = 3, then 3 / 2 = 1, then 1 × 1000 = 1000 ms.
        val duration = (audioBytesSent / 16000 / 2 * 1000).toInt()

        TranslationService.finishTranslation(
            streamTaskId ?: "",
            duration,
            null, null, null
        )

        stopSpeechRecognizer()
    }

    /**
     * Synthesizes text with a fresh SpeechConfig per call and delivers the whole clip at once
     * through onResultAudioBytes, tagged with qid and index; onFinish gets true only when audio
     * bytes were read.
     */
    fun startSimultaneousTextToSpeech(
        language: String,
        text: String,
        qid: String,
        index: Int,
        onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
        onFinish: (Boolean) -> Unit
    ) {

        if (isNotOverseas) {
            LogUtils2.log("startSimultaneousText2Speech notOverseas")
            onFinish(false)
            return
        }

        if (isOverseasConfigEmpty) {
            LogUtils2.log("startSimultaneousText2Speech isOverseasConfigEmpty")
            onFinish(false)
            return
        }

        LogUtils2.log("startText2Speech => language = $language, text => $text")

        if (text.isEmpty()) {
            LogUtils2.log("Text2Speech text is isEmpty")
            onFinish(false)
            return
        }

        // A null audio config keeps the synthesized audio in the result instead of playing it on a
        // device.
        val speechConfig1 = newSpeechConfig()
        val languageStr = toFullCode(language)
        LogUtils2.log("languageStr=$languageStr")
        // Looked up by the full code from toFullCode; a voice name is set only for these five
        // languages, and others use the SDK's choice for a config with no voice name.
        val languageValue = Language.of(languageStr)
        if (languageValue == Language.As || languageValue == Language.Or || languageValue == Language.Pa || languageValue == Language.Yue || languageValue == Language.Gu) {
            speechConfig1.speechSynthesisVoiceName = voiceNameOf(languageStr)
        }
        val synthesizer = SpeechSynthesizer(speechConfig1, null)
        try {
            val result = synthesizer.SpeakText(text)

            if (result.reason == ResultReason.SynthesizingAudioCompleted) {
                val audioStream = AudioDataStream.fromResult(result)
                val byteArrayOutputStream = ByteArrayOutputStream()
                // Each read returns at most 2400 bytes, and the loop ends when readData returns 0.
                val buffer = ByteArray(2400)
                var bytesRead: Long
                // Becomes true after the first nonzero read, so it tells whether any audio came
                // back; it is sent to the caller as the string "true" or "false".
                var next = false
                // 循环读取数据
                while (audioStream.readData(buffer).also { bytesRead = it } != 0L) {
                    // 将读取的数据写入 ByteArrayOutputStream
                    byteArrayOutputStream.write(buffer, 0, bytesRead.toInt())
                    next = true
                }
                // 获取 byte[] 数据
                val audioData = byteArrayOutputStream.toByteArray()

                LogUtils2.log("语音合成结果： size= ${audioData.size}, index: $index")
                onResultAudioBytes(
                    audioData,
                    "$next",
                    qid,
                    index
                )
                onFinish(next)
                return
            }
            LogUtils2.log("TTS failed: reason=${result.reason}, resultId=${result.resultId}")
            // Failures still call onResultAudioBytes, with an empty array and "false", so the
            // caller always gets one result for each qid and index.
            onResultAudioBytes(ByteArray(0), "false", qid, index)
            onFinish(false)
        } catch (e: Exception) {
            val errorMsg = "TTS exception: ${e.message}"
            LogUtils2.log(errorMsg)
            e.printStackTrace()
            onResultAudioBytes(ByteArray(0), "false", qid, index)
            onFinish(false)
        } finally {
            // 关键：每次合成完毕后，立即关闭 synthesizer，释放资源
            synthesizer.close()
        }
    }

    /**
     * Synthesizes text as raw 16 kHz 16-bit mono PCM and streams it to onAudio in chunks of at
     * most 2400 bytes on the main thread, then reports whether any audio was read.
     */
    suspend fun startText2Speech(
        language: String,
        text: String,
        onAudio: (ByteArray) -> Unit,
        onFinish: (Boolean) -> Unit
    ) {

        if (isNotOverseas) {
            LogUtils2.log("startText2Speech notOverseas")
            onFinish(false)
            return
        }

        if (isOverseasConfigEmpty) {
            LogUtils2.log("startText2Speech isOverseasConfigEmpty")
            onFinish(false)
            return
        }

        LogUtils2.log("startText2Speech => language = $language, text => $text")

        // Reuses the shared speechConfig, so the voice and output format set here stay on that
        // object until startMicSpeechRecognition replaces it.
        if (speechConfig == null) {
            speechConfig = newSpeechConfig()
        }
        val languageStr = toFullCode(language)
        LogUtils2.log("languageStr=$languageStr")
        speechConfig!!.speechSynthesisVoiceName = voiceNameOf(languageStr)
        speechConfig!!.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm)
        val synthesizer = SpeechSynthesizer(speechConfig, null)
        try {
            // Checked inside the try, so the synthesizer created above is still closed on the
            // empty-text return.
            if (text.isEmpty()) {
                LogUtils2.log("Text2Speech text is isEmpty")
                onFinish(false)
                return
            }

            // SpeakText returns only after synthesis has finished.
            val result = synthesizer.SpeakText(text)
            val audioStream = AudioDataStream.fromResult(result)
            try {
                val buffer = ByteArray(2400)
                var hasAudio = false
                var read = 0L
                while (audioStream.readData(buffer).also { read = it } != 0L) {
                    hasAudio = true
                    withContext(Dispatchers.Main) {
                        // onAudio gets a copy of the bytes just read, so the last, shorter chunk carries
                        // no bytes of the one before. Each chunk waits for the main thread before the
                        // next read.
                        onAudio(buffer.copyOf(read.toInt()))
                    }
                }
                // Still called when no audio was read, with false.
                withContext(Dispatchers.Main) {
                    onFinish(hasAudio)
                }
            } finally {
                // The stream is closed before the result it was created from, and the synthesizer
                // last, in the outer finally.
                audioStream.close()
                result.close()
            }
        } finally {
            synthesizer.close()
        }
    }

    /**
     * Builds the START text frame; credentials come from azureConfig, not from the overseasConfig
     * used by the SDK paths, and the language is expanded by toFullCode.
     */
    private fun sendStart(model: AsrSilkyModel) {
        // {"type":"START","data":{"ak":"string","sn":"string","language":"zh"}}
        val configEntity = AppConfig.get().keyResult.azureConfig
        JSONObject().apply {
            put("type", "START")
            val data = JSONObject()
            data.put("ak", configEntity.ak)
            data.put("sn", configEntity.sn)
            data.put("language", toFullCode(model.language))
            put("data", data)
            webSocket?.send(toString())
        }
    }

    /**
     * Audio goes out as binary WebSocket frames, while START and FINISH go out as JSON text
     * frames.
     */
    fun sendAudio(data: ByteArray) {
        webSocket?.send(ByteString.of(*data))
    }

    fun sendFinish() {
        // {type":"FINISH"}
        val data = finishMessage()
        webSocket?.send(data)
    }

    fun finishMessage(): String {
        return JSONObject().apply {
            put("type", "FINISH")
        }.toString()
    }


    //===========================================require field============================================
    private fun newSpeechConfig(): SpeechConfig {
        // ak is passed as the subscription key and sn as the service region.
        val azureConfig = AppConfig.get().keyResult.overseasConfig
        return SpeechConfig.fromSubscription(azureConfig.ak, azureConfig.sn)
    }

    private fun newTranslationConfig(): SpeechTranslationConfig {
        val overseasConfig = AppConfig.get().keyResult.overseasConfig
        return SpeechTranslationConfig.fromSubscription(
            overseasConfig.ak,
            overseasConfig.sn
        )
    }

    // Falls back to the given code when the language is unknown or has no full code
    fun toFullCode(language: String): String {
        val fullCode = Language.of(language)?.fullCode ?: ""
        return if (fullCode.isNotEmpty()) fullCode else language
    }

    // Falls back to the given code when the language is unknown or has no voice name
    fun voiceNameOf(language: String): String {
        val voiceName = Language.of(language)?.voiceName ?: ""
        return if (voiceName.isNotEmpty()) voiceName else language
    }


    /*===================================network====================================*/

    suspend fun translateText(body: TranslateBody, onSuccess: (String) -> Unit) {
        try {

            val response = serviceApi.queryTranslation(translate = body.copy(usage = null))
            val data = response?.body()
            val result = data?.let { GsonUtils.toJson(it) }
            if (!result.isNullOrEmpty()) {
                onSuccess.invoke(result)
            } else {
                onSuccess.invoke("")
            }
        } catch (e: Exception) {
            try {
                e.printStackTrace()
                onSuccess.invoke("")
            } catch (e: Exception) {
                onSuccess.invoke("")
            }
        }
    }

    /**
     * In stream mode, reads the response as server-sent events line by line and handles each
     * "data: " payload with handleSseChunk; otherwise sends one request and delivers the
     * serialized body. Null and single results are delivered on the main thread.
     */
    suspend fun recognizeImageStream(
        imageBody: RecognitionImageBody, onResult: (String?) -> Unit
    ) {
        try {
            if (imageBody.stream) {
                val apiUrl = AppConfig.get().serverConfig().imageRecognitionUrl
                val body: ResponseBody? =
                    serviceApi.recognizeImageBody("AK_SN", apiUrl, imageBody)
                val inputStream = body?.byteStream()
                if (inputStream == null || body == null) {
                    LogUtils2.log("GPT body is NULL")
                    withContext(Dispatchers.Main) {
                        onResult.invoke(null)
                    }
                    return
                }

                // use closes the input stream when reading ends, including when an exception is
                // thrown.
                inputStream.use { stream ->
                    BufferedReader(InputStreamReader(stream)).forEachLine { line ->
                        if (line.isEmpty()) return@forEachLine
                        if (line.startsWith("data: ")) {
                            // Skips the six characters of the "data: " prefix, so "data: {...}"
                            // gives "{...}".
                            val data = line.substring(6)
                            // Runs on the reading thread, not the main thread; a payload that is
                            // not a JSON object makes JSONObject throw, which ends the read and
                            // reaches the catch below, so onResult gets null.
                            handleSseChunk(data, onResult, imageBody)
                        }
                    }
                }
            } else {
                val apiUrl = AppConfig.get().serverConfig().imageRecognitionUrl
                val response = serviceApi.recognizeImage("AK_SN", apiUrl, imageBody)
                val data = response?.body()
                val result = GsonUtils.toJson(data)
                // replace removes every "data:" in the string, not only the leading one, before
                // trimming.
                val obj = if (result.startsWith("data:")) {
                    result.replace("data:", "").trim()
                } else {
                    result.trim()
                }
                withContext(Dispatchers.Main) {
                    onResult.invoke(obj)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                onResult.invoke(null)
            }
        }
    }



    /**
     * Recognition whose answer comes in the given language (a full code such as "en-US").
     */
    suspend fun recognizeImageWithLanguage(
        imageBody: RecognitionImageBody, language: String, onResult: (String?) -> Unit
    ) = recognizeImageStream(imageBody.copy(language = language), onResult)

    suspend fun sendImage(
        body: RecognitionImageBody,
        result: String,
        onSuccess: (String) -> Unit
    ) {
        try {
            ChatHelper.get().send(body, result, onSuccess)
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                onSuccess.invoke("I hear you!")
            }
        }
    }

    /**
     * Fire-and-forget version of translateText on the class scope; onSuccess runs on an IO thread.
     */
    fun translateAsync(
        body: TranslateBody,
        onSuccess: (String) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            translateText(body, onSuccess)
        }
    }
}

/**
 * Takes the first choice of one SSE JSON payload, reading content from "delta" when present and
 * otherwise from "message", and keeps at most its first 50 characters.
 */
private fun handleSseChunk(data: String, onResult: (String?) -> Unit, imageBody: RecognitionImageBody) {

    val json = JSONObject(data)
    // A payload without a "choices" array is ignored.
    val choices = json.optJSONArray("choices") ?: return

    var chunk: String? = null

    if (choices.length() > 0) {
        val choice = choices.getJSONObject(0)
        val sequence = choice.optJSONObject("delta")
        if (sequence == null) {
            val message = choice.optJSONObject("message")
            chunk = message?.optString("content")?.take(50)
        }else{
            chunk = sequence.optString("content")?.take(50)
        }

        // optString returns "" for a missing content field, so choices without text are skipped
        // here.
        if (!chunk.isNullOrEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The image's base64 string is passed as the bubble content along with the text
                // chunk, and only onDownload results reach onResult; onVideo results are dropped.
                imageBody.imageBase64.apply {
                    sendBubbleAsync(
                        content = this,
                        response = chunk,
                        onDownload = {
                            onResult.invoke(it)
                        },
                        onVideo = {

                        }
                    )
                }
            } else {
                onResult.invoke("当前设备低于Android 5.0无法显示")
            }
        }

    }
}
