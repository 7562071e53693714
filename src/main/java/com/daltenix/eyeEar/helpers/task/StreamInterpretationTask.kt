/*
 * Runs one streaming interpretation session: the caller pushes PCM audio through writeAudio into a
 * Microsoft Speech SDK push stream, and a continuous recognizer turns it into partial and final
 * text. start must run first; it builds the auth token, the SessionHandler TTS queue and the text
 * buffer, then creates the recognizer. Partial text goes straight to onNative as
 * TranslatingSpeech. Each final is translated, sent to onNative and onTranslation, and queued for
 * speech. writeAudio with isFinish begins shutdown, and onFinish fires once, either from the TTS
 * idle listener or from the bounded wait in waitForPendingAndFinish.
 */
package com.daltenix.eyeEar.helpers.task

import com.daltenix.ctc.helper.ms.MsTextBuffer
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.Language
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.data.TtsOverseaTask
import com.daltenix.eyeEar.helpers.AsrSpeechManager
import com.daltenix.eyeEar.helpers.SessionHandler
import com.daltenix.eyeEar.utils.ClientUtils
import com.daltenix.eyeEar.utils.IdProvider
import com.daltenix.eyeEar.utils.LogUtils2
import com.daltenix.eyeEar.utils.TranslationService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.cognitiveservices.speech.CancellationDetails
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 流式同声传译任务：微软 SDK 识别 + 翻译 + TTS。
 */
class StreamInterpretationTask(
    taskId: String,
    private val body: SimultaneousInterpretationStreamtrans,
    private val onResultAudioBytes: (pcm: ByteArray, isLast: String, taskId: String, sequence: Int) -> Unit,
    private val onNative: (status: String, resultJson: String, taskId: String, resultId: Int) -> Unit,
    private val onTranslation: (
        status: String,
        translations: Map<String, String>,
        taskId: String,
        sequence: Int,
        text: String
    ) -> Unit,
    private val onSessionStarted: () -> Unit,
    private val onSessionStopped: () -> Unit,
    private val onError: (String) -> Unit,
    private val onFinish: () -> Unit,
) : BaseTask(taskId) {

    /**
     * Created in startStreamInterpretation together with the TTS queue.
     */
    private var msTextBuffer: MsTextBuffer? = null

    /** TTS 播放队列 */
    private var ttsQueue: SessionHandler? = null

    /** 音频写入累计字节，用于上报时长 */
    private var audioBytesWritten = 0L

    /** 翻译结果递增序号 */
    private var resultIndex = 0

    /** 本次会话 ID，用于生成 auth token */
    private val sessionId = UUID.randomUUID().toString().replace("-", "")

    /** 最近一次最终识别结果构造的 auth token，供翻译用量上报 */
    private var lastTranslation: String? = null

    /** 已进入收尾：TTS 队列空闲且无在途翻译时即可结束 */
    @Volatile
    private var stopping = false

    // ── 微软 SDK ──
    private var recognizer: SpeechRecognizer? = null
    /**
     * These SDK objects are closed and nulled by closeRecognizer; the push stream is closed
     * separately in stopRecognition.
     */
    private var speechConfig: SpeechConfig? = null
    private var audioConfig: AudioConfig? = null
    private var audioStream: PushAudioInputStream? = null

    /** 在途的最终翻译计数 */
    private val pendingTranslations = AtomicInteger(0)

    /** 任务协程作用域 */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Set once the shutdown coroutine is launched. release cancels scope only while this is still
     * false, because that coroutine cancels scope itself when it ends.
     */
    private val started = AtomicBoolean(false)
    /**
     * Both the TTS idle listener and the shutdown coroutine call notifyFinished, and this flag
     * lets only the first of them reach onFinish.
     */
    private val finished = AtomicBoolean(false)

    /**
     * When this is true, startStreamInterpretation reports an error and returns before the TTS
     * queue exists.
     */
    private fun isOverseasConfigEmpty(): Boolean {
        val cfg = AppConfig.get().keyResult
        return cfg.overseasConfig.isEmpty()
    }

    fun start() {
        taskScope.launch {
            try {
                startStreamInterpretation()
                // A null queue means the config check failed, so the task closes without starting
                // the SDK.
                if (ttsQueue == null) {
                    close()
                    return@launch
                }
                startMsSdk()
            } catch (e: Exception) {
                onError(e.message ?: "")
                close()
            }
        }
    }

    /**
     * Builds the session-level token with an empty subChannel and the client session key. release
     * later passes it to finishTranslation.
     */
    private fun startStreamInterpretation() {
        val isOverseaBlank = isOverseasConfigEmpty()
        LogUtils2.log("startSimultaneousInterpretationByStream: status = $isOverseaBlank")
        if (isOverseaBlank) {
            onError("配置信息为空")
            return
        }
        val cfg = AppConfig.get().keyResult
        val token = TranslationService.buildAuthToken(
            sessionId = sessionId,
            did = ClientUtils.sessionKey(),
            config = cfg,
            subChannel = "",
            appKey = cfg.overseasConfig.ak,
            audioFieldId = IdProvider.newId()
        )
        authToken = token

        // The queue gets its own IO scope with a plain Job, separate from scope, so cancelling
        // scope does not cancel it directly.
        val ttsQueue = SessionHandler(CoroutineScope(Dispatchers.IO + Job()))
        this.ttsQueue = ttsQueue
        // The queue also goes idle between sentences, and that does nothing. Only after
        // stopRecognition sets stopping, with no final translations in flight, does idle end the
        // task.
        ttsQueue.setOnIdle {
            if (stopping && pendingTranslations.get() == 0) {
                this.ttsQueue?.stop()
                this.ttsQueue?.finish()
                notifyFinished()
            }
        }
        this.msTextBuffer = MsTextBuffer()
    }

    private var authToken: String? = null
    /**
     * Reports the session's audio duration under the session token, then closes the SDK objects.
     */
    override fun release() {
        val translation = authToken ?: ""
        // 按 16kHz、16bit 单声道由写入字节估算时长
        val audioMs = audioBytesWritten / (16000 * 2) * 1000L
        TranslationService.finishTranslation(translation, audioMs.toInt(), null, null, null)
        if (!started.get()) scope.cancel()
        closeRecognizer()
    }

    /**
     * Synchronized, and each field is nulled after closing, so a repeated call closes nothing
     * twice.
     */
    @Synchronized
    private fun closeRecognizer() {
        recognizer?.close()
        recognizer = null
        audioConfig?.close()
        audioConfig = null
        speechConfig?.close()
        speechConfig = null
    }

    /**
     * release runs before onClosed, so usage is reported and the recognizer is closed before the
     * base class is told.
     */
    private fun close() {
        release()
        onClosed()
    }

    private fun notifyFinished() {
        if (finished.compareAndSet(false, true)) onFinish()
    }

    // ─── 微软 SDK 的识别流程 ───

    private fun startMsSdk() {
        // This is the constructor callback with no arguments. It fires before the SDK session
        // exists, not from the SDK's sessionStarted event.
        onSessionStarted()
        LogUtils2.log("startMsSpeechRecognizer: from=${body.from}, to=${body.to}")

        val ms = AppConfig.get().keyResult.overseasConfig
        val config = SpeechConfig.fromSubscription(ms.ak, ms.sn)
        speechConfig = config
        // After 500 ms of silence the SDK ends a segment, and each ended segment arrives as one
        // recognized final.
        config.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "500")
        config.setProperty(PropertyId.SpeechServiceResponse_PostProcessingOption, "TrueText")
        // A code that Language.of does not know is passed to the SDK unchanged.
        config.setSpeechRecognitionLanguage(Language.of(body.from)?.fullCode ?: body.from)

        // The push stream is fed only by writeAudio; the SDK's default push format is 16 kHz
        // 16-bit mono PCM, which matches the duration estimate in release.
        val stream = PushAudioInputStream.createPushStream()
        audioStream = stream
        val audioConfig = AudioConfig.fromStreamInput(stream)
        this.audioConfig = audioConfig
        val recognizer = SpeechRecognizer(config, audioConfig)
        this.recognizer = recognizer

        // The two-argument handlers resolve to the companion functions, which only log. The
        // constructor callbacks of the same name take no arguments.
        recognizer.sessionStarted.addEventListener { s, e -> onSessionStarted(s, e) }
        // Partial hypotheses carry status "1" and reuse the current resultIndex without advancing
        // it.
        recognizer.recognizing.addEventListener { _, e ->
            val text = e.result.text
            if (!text.isNullOrEmpty()) {
                handleAsrResult(
                    buildAsrJson(
                        text = text,
                        status = "1",
                        index = resultIndex,
                        offset = e.result.offset.toLong(),
                        duration = e.result.duration.toLong()
                    )
                )
            }
        }
        // Only RecognizedSpeech finals are handled, so NoMatch results produce nothing.
        recognizer.recognized.addEventListener { _, e ->
            if (e.result.reason == ResultReason.RecognizedSpeech) {
                val text = e.result.text
                if (!text.isNullOrEmpty()) {
                    handleAsrResult(
                        buildAsrJson(
                            text = text,
                            status = "0",
                            index = resultIndex,
                            offset = e.result.offset.toLong(),
                            duration = e.result.duration.toLong()
                        )
                    )
                }
            }
        }
        recognizer.canceled.addEventListener { s, e -> onCanceled(s, e) }
        recognizer.sessionStopped.addEventListener { s, e -> onSessionStopped(s, e) }

        this.recognizer = recognizer
        // Starts recognition asynchronously and returns at once; results arrive on SDK threads
        // through the listeners.
        recognizer.startContinuousRecognitionAsync()
    }

    /**
     * 停止识别并进入收尾。
     */
    private fun stopRecognition() {
        // Only the first call proceeds, and the closed flag also makes writeAudio drop all later
        // audio.
        if (closed) return
        closed = true
        stopping = true
        // Closing the push stream marks the end of audio, so the recognizer can emit the last
        // final before it stops.
        audioStream?.close()
        recognizer?.stopContinuousRecognitionAsync()
        onSessionStopped()
        waitForPendingAndFinish()
    }

    @Volatile
    private var closed = false

    /**
     * 收尾：等 1.5s → 等在途翻译完成 → 等 TTS 播完 → 回调 onFinish 并取消作用域。
     */
    private fun waitForPendingAndFinish() {
        // Launches the wait at most once, even if stopRecognition is reached again.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            try {
                // 留 1.5s 让 ASR 最终结果进入翻译
                kotlinx.coroutines.delay(1500)
                var waited = 0L
                // 等在途翻译完成，最多 5s
                while (pendingTranslations.get() > 0 && waited < 5000) {
                    kotlinx.coroutines.delay(200)
                    waited += 200
                }
                // 再等 TTS 队列空闲，最多 15s
                var ttsWaited = 0L
                // A null queue counts as not idle here, so the loop runs its full 15 s.
                while ((ttsQueue?.isIdle() != true) && ttsWaited < 15000) {
                    kotlinx.coroutines.delay(200)
                    ttsWaited += 200
                }
            } finally {
                // The finally block runs on success, on timeout and on cancellation, so onFinish
                // is always attempted.
                ttsQueue?.finish()
                notifyFinished()
                scope.cancel()
            }
        }
    }

    /**
     * Parses the JSON that buildAsrJson just produced. A missing text or status field returns
     * silently.
     */
    private fun handleAsrResult(json: String) {
        try {
            val obj = JsonParser.parseString(json).asJsonObject
            val text = obj.get("text")?.asString ?: return
            val status = obj.get("status")?.asString ?: return
            obj.get("index")?.asInt
            val offset = obj.get("offset")?.asLong ?: 0L
            val duration = obj.get("duration")?.asLong ?: 0L
            val channel = obj.get("channel")?.asInt ?: 0

            if (text.isBlank()) return

            // Partial text is sent untranslated, with an empty translations map.
            if (status == "1") {
                val resultJson = buildTranslationJson(text, "TranslatingSpeech", emptyMap(), offset, duration, channel)
                onNative("TranslatingSpeech", resultJson, taskId, resultIndex)
            } else if (status == "0") {
                // Post-increment: the first final gets index 0, and later partials report 1, so a
                // sentence's partials share the index of its coming final.
                val index = resultIndex++
                val did = ClientUtils.deviceId()
                // Each final gets a fresh token stored in lastTranslation, and reportUsage reads
                // it when the translation returns.
                val token = TranslationService.buildAuthToken(
                    sessionId = sessionId,
                    did = did,
                    config = AppConfig.get().keyResult,
                    subChannel = null,
                    appKey = AppConfig.get().keyResult.overseasConfig.ak,
                    audioFieldId = IdProvider.newId()
                )
                lastTranslation = token
                translateText(text, "TranslatedSpeech", index, true, offset, duration, channel)
            }
        } catch (e: Exception) {
            LogUtils2.log("handleAsrResult error: ${e.message}")
        }
    }

    private fun buildTranslationJson(
        text: String,
        reason: String,
        translations: Map<String, String>,
        offset: Long,
        duration: Long,
        channel: Int
    ): String {
        // A new id is made on every call, so a partial and the final of the same sentence get
        // different resultIds; the index passed to callbacks is what pairs them.
        val resultId = UUID.randomUUID().toString().replace("-", "")
        val obj = JsonObject()
        val transObj = JsonObject()
        for ((k, v) in translations) transObj.addProperty(k, v)
        obj.add("translations", transObj)
        obj.addProperty("channel", channel)
        obj.addProperty("duration", duration)
        obj.addProperty("offset", offset)
        obj.addProperty("reason", reason)
        obj.addProperty("resultId", resultId)
        obj.addProperty("text", text)
        return obj.toString()
    }

    /**
     * Used only for finals here, with isFinal true. The status argument becomes the reason in the
     * emitted JSON.
     */
    private fun translateText(text: String, status: String, index: Int, isFinal: Boolean = false, offset: Long = 0, duration: Long = 0, channel: Int = 0) {
        val to = body.to
        val body = TranslateBody(text, null, to)

        // final 翻译在发起前计数，回调退出时 -1，作为 waitForPendingAndFinish 的依据
        if (isFinal) pendingTranslations.incrementAndGet()

        // The reply callback may run on another thread, which is why the counter is atomic.
        AsrSpeechManager.get().translateAsync(body) { reply ->
            try {
                // The reply is the service's JSON; its data.dst is the translation.
                val result = runCatching { JsonParser.parseString(reply).asJsonObject.getAsJsonObject("data").get("dst").asString }
                    .getOrDefault("")
                // A blank result is a failure. Nothing is sent to
                // onNative or onTranslation and nothing is spoken.
                if (result.isBlank()) {
                    LogUtils2.log("translateByMicrosoft failed: $result")
                    return@translateAsync
                }
                // The map is keyed by the target language code, matching what onTranslation
                // receives.
                val translations = mapOf(to to result)

                val resultJson = buildTranslationJson(text, status, translations, offset, duration, channel)
                onNative(status, resultJson, taskId, index)
                onTranslation(status, translations, taskId, index, text)

                // Only finals are spoken, and usage is reported with the translated text's
                // character count.
                if (isFinal) {
                    LogUtils2.log("开始tts")
                    speakTranslation(result, index)
                    TranslationService.reportUsage(lastTranslation ?: "", null, result.length, null, null)
                }
            } finally {
                // Decrementing in finally also covers the blank-result return and any exception,
                // so the wait loops see the count reach zero.
                if (isFinal) pendingTranslations.decrementAndGet()
            }
        }
    }

    /**
     * The result index becomes the TTS task's sequence, so audio chunks passed to
     * onResultAudioBytes can be matched to the translation.
     */
    private fun speakTranslation(text: String, resultId: Int) {
        LogUtils2.log("tts语言：${body.to}")
        ttsQueue?.enqueue(TtsOverseaTask(body.to, text, taskId, resultId, onResultAudioBytes))
    }

    /**
     * Channel is always 0, since only one audio stream is recognized.
     */
    private fun buildAsrJson(
        text: String,
        status: String,
        index: Int,
        offset: Long,
        duration: Long
    ): String {
        val obj = JsonObject()
        obj.addProperty("text", text)
        obj.addProperty("status", status)
        obj.addProperty("index", index)
        obj.addProperty("offset", offset)
        obj.addProperty("duration", duration)
        obj.addProperty("channel", 0)
        return obj.toString()
    }

    // ─── 音频写入 ───

    fun writeAudio(data: ByteArray, isFinish: Boolean) {
        // Audio arriving after stopRecognition is ignored.
        if (closed) return
        LogUtils2.log("writeByMsSdk data Size: ${data.size}, isFinish: $isFinish taskId: $taskId")
        try {
            // A failed write is only logged and does not stop the session.
            audioStream?.write(data)
            audioBytesWritten += data.size
        } catch (e: Exception) {
            LogUtils2.log("writeByMsSdk error: ${e.message}")
        }
        // The final chunk is written before shutdown begins, so it still reaches the recognizer.
        if (isFinish) {
            stopRecognition()
        }
    }


    // ─── 微软 SDK 回调 ───

    companion object {
        private fun onSessionStarted(s: Any?, e: SessionEventArgs) {
            LogUtils2.log("MS SDK Session Started")
        }

        private fun onSessionStopped(s: Any?, e: SessionEventArgs) {
            LogUtils2.log("MS SDK ASR sessionStopped")
        }

        private fun onCanceled(s: Any?, e: SpeechRecognitionCanceledEventArgs) {
            // Cancellation is only logged; it neither calls onError nor ends the task.
            val cd = CancellationDetails.fromResult(e.result)
            LogUtils2.log("MS SDK ASR canceled: code=${cd.errorCode}, reason=${cd.reason}, detail=${cd.errorDetails}")
        }
    }
}
