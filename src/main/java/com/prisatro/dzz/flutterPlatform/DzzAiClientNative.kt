/*
 * Connects the Flutter host API to the EApiCore speech SDK for service setup, dialog and
 * simultaneous translation, speech recognition, text to speech and meeting summaries. Each start
 * method returns at once, and its results come back later through SDK callbacks that are passed to
 * the Flutter callback object on the main thread via postOnMain. Microphone audio from
 * ingestPhoneMicPcm16kMono goes to whichever task activeMode and activeTaskId name; those fields
 * are set by the start methods and cleared when the last chunk arrives. During translation,
 * recognized text, translated text and synthesized WAV paths are merged into one slot per (qid,
 * slice index), all guarded by the segByQidIdx lock. register must run first: until then
 * flutterApi is null and every result is dropped.
 */
package com.prisatro.dzz.flutterPlatform

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.data.Text2AudioSilkyConfig
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.core.AIAuthState
import com.qy.gpt.core.GPTCentral
import com.prisatro.dzz.flutterPlatform.pigeon.AsrRequest
import com.prisatro.dzz.flutterPlatform.pigeon.AsrStreamEvent
import com.prisatro.dzz.flutterPlatform.pigeon.AsrStreamStatus
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAiFlutterCallbacks
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAiHostApi
import com.prisatro.dzz.flutterPlatform.pigeon.InitRequest
import com.prisatro.dzz.flutterPlatform.pigeon.InitResult
import com.prisatro.dzz.flutterPlatform.pigeon.MeetingSummaryRequest
import com.prisatro.dzz.flutterPlatform.pigeon.MeetingSummaryResult
import com.prisatro.dzz.flutterPlatform.pigeon.MeetingSummaryStatus
import com.prisatro.dzz.flutterPlatform.pigeon.TranslateStartRequest
import com.prisatro.dzz.flutterPlatform.pigeon.TranslateStreamEvent
import com.prisatro.dzz.flutterPlatform.pigeon.TtsRequest
import com.prisatro.dzz.flutterPlatform.pigeon.TtsResult
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * A single shared instance keeps all session state, so only one microphone-fed task (translation
 * or ASR) is routed at a time.
 */
object DzzAiClientNative : DzzAiHostApi {

    /**
     * With these two values, initService checks the auth state at most about 50 times (5000 / 100)
     * before it reports a timeout.
     */
    private const val INIT_POLL_INTERVAL_MS = 100L
    private const val INIT_TIMEOUT_MS = 5000L

    /** 40ms 帧：640 samples × 2 bytes（16kHz mono） */
    private const val PCM_FRAME_BYTES_40MS = 1280
    /**
     * Staging area for a partial translation frame. Valid bytes always start at index 0, and
     * pcmBatchUsed counts them.
     */
    private val pcmBatchBuf = ByteArray(PCM_FRAME_BYTES_40MS * 4)
    /**
     * Reset to 0 after every full frame is sent, after the tail is flushed, and when a translation
     * session ends.
     */
    @Volatile private var pcmBatchUsed = 0

    private const val TAG = "DzzAiClientNative"

    /**
     * Read by ingestPhoneMicPcm16kMono to choose where audio goes. NONE, or a null activeTaskId,
     * makes incoming audio a no-op.
     */
    @Volatile private var activeMode: Mode = Mode.NONE
    @Volatile private var activeTaskId: String? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private data class LangPair(val src: String, val tgt: String)
    private data class SegBuf(
        var src: String? = null,
        var tgt: String? = null,
        var ttsPath: String? = null,
    )
    /**
     * Language pair per qid, written by launchTranslate. Every read and write holds the
     * segByQidIdx monitor, not this map's own.
     */
    private val langByQid = mutableMapOf<String, LangPair>()
    /**
     * Slots are created lazily. All slots of a qid are removed when that qid is launched again and
     * when the SDK's finish callback fires.
     */
    private val segByQidIdx = mutableMapOf<Pair<String, Int>, SegBuf>()

    /**
     * Creates the slot if it is missing, then mutates it while holding the lock, so concurrent
     * callbacks for the same slice do not lose fields.
     */
    private fun updateSeg(qid: String, i: Int, mutate: (SegBuf) -> Unit) {
        synchronized(segByQidIdx) {
            val seg = segByQidIdx.getOrPut(qid to i) { SegBuf() }
            mutate(seg)
        }
    }

    /**
     * Null until register runs; every emission uses ?. and is silently skipped while it is null.
     */
    private var flutterApi: DzzAiFlutterCallbacks? = null

    private enum class Mode {
        NONE,
        DIALOG,
        SIMULTANEOUS,
        ASR,
    }

    @JvmStatic
    fun register(binaryMessenger: BinaryMessenger) {
        flutterApi = DzzAiFlutterCallbacks(binaryMessenger)
        DzzAiHostApi.setUp(binaryMessenger, this)
    }

    /**
     * Always completes with Result.success; failures are shown by InitResult's false flag and an
     * error code. A blank mac fails with INVALID_MAC before the SDK is touched.
     */
    override fun initService(request: InitRequest, callback: (Result<InitResult>) -> Unit) {
        val mac = request.mac.trim()
        val channel = request.channel.trim()
        if (mac.isEmpty()) {
            callback(Result.success(InitResult(false, "INVALID_MAC", "mac is empty")))
            return
        }

        // Poll the AISDK auth state until it settles or the deadline passes.
        fun pollAuthState(deadline: Long) {
            // Succeed and Failed answer at once. Any other state keeps polling.
            when (GPTCentral.getAuthState()) {
                AIAuthState.Succeed -> callback(Result.success(InitResult(true, null, null)))
                AIAuthState.Failed -> callback(
                    Result.success(InitResult(false, "INIT_SERVICE_FAILED", "AISDK init failed"))
                )
                else -> {
                    // The deadline is only checked while the state is still pending, so a state
                    // that settles on the last poll still wins over a timeout.
                    if (System.currentTimeMillis() >= deadline) {
                        callback(Result.success(InitResult(false, "INIT_SERVICE_TIMEOUT", "AISDK init timeout")))
                    } else {
                        // Re-polls on the main looper. This later call runs outside the
                        // surrounding try, so an exception there does not become
                        // INIT_SERVICE_EXCEPTION.
                        mainHandler.postDelayed({ pollAuthState(deadline) }, INIT_POLL_INTERVAL_MS)
                    }
                }
            }
        }

        // Catches only exceptions thrown by the setup calls or the first synchronous poll.
        try {
            MmkvSettingsUtils.saveMacAddress(mac)
            GPTCentral.initConfig(channel)
            GPTCentral.prepareGPTIfNeeded()
            // The timeout starts after prepareGPTIfNeeded returns, so time spent inside that call
            // does not count against the 5 s.
            val deadline = System.currentTimeMillis() + INIT_TIMEOUT_MS
            pollAuthState(deadline)
        } catch (t: Throwable) {
            callback(Result.success(InitResult(false, "INIT_SERVICE_EXCEPTION", t.message)))
        }
    }

    /**
     * The reply lambda passed to Flutter is empty, so any acknowledgement from Dart is ignored.
     */
    override fun startDialogTranslate(request: TranslateStartRequest): Boolean =
        launchTranslate(request, Mode.DIALOG) { flutterApi?.onDialogTranslate(it) { } }

    override fun startSimultaneousTranslate(request: TranslateStartRequest): Boolean =
        launchTranslate(request, Mode.SIMULTANEOUS) { flutterApi?.onSimultaneousTranslate(it) { } }

    /**
     * Returns true before the server answers. A templateId that is not numeric becomes null
     * instead of failing.
     */
    override fun requestMeetingSummary(request: MeetingSummaryRequest): Boolean {
        EApiCore.get().queryMeetingSummary(
            MeetingSummaryBody(
                request.templateId.toIntOrNull(),
                request.text,
                request.language,
            ),
            { msg ->
                postOnMain {
                    // On error the message, or "" if it is null, goes in the text field with
                    // FAILED status.
                    flutterApi?.onMeetingSummary(
                        MeetingSummaryResult(
                            request.qid,
                            msg ?: "",
                            "",
                            MeetingSummaryStatus.FAILED,
                        ),
                    ) { }
                }
            },
            { json ->
                val parsed = parseSummaryJson(json)
                // Parsing happens on the callback thread before the post. A null resultTxt falls
                // back to the raw response, so a non-JSON body reaches Flutter verbatim as
                // SUCCESS.
                postOnMain {
                    flutterApi?.onMeetingSummary(
                        MeetingSummaryResult(
                            request.qid,
                            parsed.resultTxt ?: json,
                            parsed.resultMind ?: "",
                            parsed.status,
                        ),
                    ) { }
                }
            },
        )
        return true
    }

    /**
     * Language is normalized first, e.g. "zh-Hans" becomes "zh-CN", and blank input defaults to
     * "zh-CN". Responses that cannot be parsed, or that carry no text, produce no event.
     */
    override fun startAsr(request: AsrRequest): Boolean {
        val lang = normalizeAzureSpeechLang(request.language.trim()).ifEmpty { "zh-CN" }
        val qid = request.qid
        EApiCore.get().startInternalAsrOverseas(AsrSilkyModel(lang)) { json ->
            val ev = parseAsrJson(json, qid)
            if (ev != null) postOnMain { flutterApi?.onAsr(ev) { } }
        }
        // From here on, ingestPhoneMicPcm16kMono sends raw chunks to the ASR stream instead of the
        // translation framer.
        activeMode = Mode.ASR
        activeTaskId = qid
        return true
    }

    /**
     * PCM chunks build up in memory until the completion callback, then are written as one WAV
     * file with slice index 0.
     */
    override fun startTts(request: TtsRequest): Boolean {
        val cfg = Text2AudioSilkyConfig(request.language)
        val pcm = ByteArrayOutputStream()
        EApiCore.get().text2AudioInternalOverseas(Text2AudioSilkyBody(request.text, cfg, request.qid), { pcm.write(it) }) { ok ->
            // The speech is saved as a WAV file like the translations' TTS; an empty path means
            // nothing was synthesised.
            val path = if (ok) saveTtsWav(request.qid, 0, pcm.toByteArray()) else null
            // An empty path means synthesis or the file write failed.
            postOnMain { flutterApi?.onTts(TtsResult(request.qid, path ?: "")) { } }
        }
        return true
    }

    /**
     * Audio arriving while no task is active is discarded. JvmOverloads lets Java callers leave
     * out isLast.
     */
    @JvmStatic
    @JvmOverloads
    fun ingestPhoneMicPcm16kMono(chunk: ByteArray, isLast: Boolean = false) {
        val qid = activeTaskId ?: return
        when (activeMode) {
            Mode.DIALOG, Mode.SIMULTANEOUS -> {
                // An empty chunk is skipped but isLast is still honoured, so a caller may end a
                // session with an empty final chunk.
                if (chunk.isNotEmpty()) enqueueAndFlushFrames(chunk, qid)
                if (isLast) {
                    // The partial frame is flushed before the task stops, so the last few
                    // milliseconds of speech are not lost.
                    flushBatchTail(qid)
                    EApiCore.get().stopSimultaneousInterpretationOverseasToTask(qid)
                    activeMode = Mode.NONE
                    activeTaskId = null
                    pcmBatchUsed = 0
                }
            }
            Mode.ASR -> {
                if (chunk.isNotEmpty()) {
                    // ASR gets chunks exactly as they arrive, with no 40 ms framing.
                    EApiCore.get().writeAsrInternalByBytesOverseas(chunk, false)
                }
                if (isLast) {
                    // The end of input is marked with an empty write flagged true, and only then
                    // is recognition stopped.
                    EApiCore.get().writeAsrInternalByBytesOverseas(ByteArray(0), true)
                    EApiCore.get().stopInternalAsrOverseas()
                    activeMode = Mode.NONE
                    activeTaskId = null
                }
            }
            Mode.NONE -> Unit
        }
    }

    /**
     * Splits arbitrary chunks into exact 1280-byte frames. Example: with 1000 bytes buffered and a
     * 2000-byte chunk, 280 bytes complete frame one, the next 1280 form frame two, and 440 stay
     * buffered.
     */
    private fun enqueueAndFlushFrames(chunk: ByteArray, qid: String) {
        var off = 0
        var remaining = chunk.size
        while (remaining > 0) {
            val want = PCM_FRAME_BYTES_40MS - pcmBatchUsed
            val n = if (remaining < want) remaining else want
            System.arraycopy(chunk, off, pcmBatchBuf, pcmBatchUsed, n)
            pcmBatchUsed += n
            off += n
            remaining -= n
            if (pcmBatchUsed == PCM_FRAME_BYTES_40MS) {
                // A copy is needed because the staging buffer is overwritten by the next chunk.
                val frame = pcmBatchBuf.copyOf(PCM_FRAME_BYTES_40MS)
                EApiCore.get().writeSimultaneousInterpretationToTask(frame, false, qid)
                pcmBatchUsed = 0
            }
        }
    }

    /**
     * Sends whatever is buffered even if it is shorter than a frame. Nothing is sent when the
     * buffer is empty.
     */
    private fun flushBatchTail(qid: String) {
        if (pcmBatchUsed > 0) {
            val tail = pcmBatchBuf.copyOf(pcmBatchUsed)
            EApiCore.get().writeSimultaneousInterpretationToTask(tail, false, qid)
            pcmBatchUsed = 0
        }
    }

    /** TTS 16-bit LE PCM (16kHz mono) → 加 WAV 头 → 写文件 */
    private fun saveTtsWav(qid: String, idx: Int, pcm16le: ByteArray): String? = runCatching {
        val ctx = ContextHolder.context
        // Falls back to internal storage when external app storage is unavailable.
        val root = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        val dir = File(root, "dzz_tts").apply { mkdirs() }
        // Characters outside letters, digits and underscore are replaced, e.g. "a-b.c" becomes
        // "a_b_c". The same qid and index always map to the same file.
        val safeQid = qid.replace(Regex("[^A-Za-z0-9_]"), "_")
        val file = File(dir, "tts_${safeQid}_${idx}.wav")
        RandomAccessFile(file, "rw").use { raf ->
            raf.setLength(0L)
            raf.write(buildWavHeader(pcm16le.size.toLong()))
            raf.write(pcm16le)
        }
        file.absolutePath
    }.onFailure { Log.w(TAG, "saveTtsWav failed: ${it.message}") }.getOrNull()

    /**
     * Builds a fixed 44-byte header for 16 kHz mono 16-bit audio: byteRate 32000 and blockAlign 2.
     * For 1280 data bytes, the RIFF chunk size is 36 + 1280 = 1316.
     */
    private fun buildWavHeader(dataSize: Long): ByteArray {
        val sr = 16000
        val ch = 1
        val bps = 16
        val byteRate = sr * ch * bps / 8
        val blockAlign = ch * bps / 8
        val chunkSize = 36 + dataSize
        val out = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray(Charsets.US_ASCII))
        out.putInt(chunkSize.toInt())
        out.put("WAVE".toByteArray(Charsets.US_ASCII))
        out.put("fmt ".toByteArray(Charsets.US_ASCII))
        out.putInt(16) // Subchunk1Size
        out.putShort(1) // PCM
        out.putShort(ch.toShort())
        out.putInt(sr)
        out.putInt(byteRate)
        out.putShort(blockAlign.toShort())
        out.putShort(bps.toShort())
        out.put("data".toByteArray(Charsets.US_ASCII))
        out.putInt(dataSize.toInt())
        return out.array()
    }

    /** 统一入口：语言解析 + 回调注册 + 启动同传任务 */
    private fun launchTranslate(
        request: TranslateStartRequest,
        mode: Mode,
        emit: (TranslateStreamEvent) -> Unit,
    ): Boolean {
        // Both languages must be non-empty after normalization, or no task is started and false is
        // returned.
        val src = normalizeAzureSpeechLang(request.sourceLanguage.trim())
        val tgt = normalizeAzureSpeechLang(request.targetLanguage.trim())
        if (src.isEmpty() || tgt.isEmpty()) {
            Log.e(TAG, "launchTranslate: empty lang src=$src tgt=$tgt qid=${request.qid}")
            return false
        }
        val qid = request.qid
        // Old slices of a reused qid are cleared before the task starts, so their text cannot leak
        // into the new events.
        synchronized(segByQidIdx) {
            langByQid[qid] = LangPair(src, tgt)
            segByQidIdx.keys.removeAll { it.first == qid }
        }
        EApiCore.get().startSimultaneosInterpretationOverseasTask(
            SimultaneousInterpretationStreamtrans(src, tgt, qid),
            { bytes, reason, eqid, idx ->
                // 仅处理 reason 为 "true" 的非空音频分片
                if (reason.equals("true", ignoreCase = true) && bytes.isNotEmpty()) {
                    // A missing index is treated as slice 0. If the file write fails, the slot is
                    // left alone and no event is sent.
                    val i = idx ?: 0
                    val path = saveTtsWav(eqid, i, bytes)
                    if (path != null) {
                        synchronized(segByQidIdx) {
                            val seg = segByQidIdx.getOrPut(eqid to i) { SegBuf() }
                            seg.ttsPath = path
                        }
                        // The event carries the whole merged slice: source text, translation and
                        // the new wav path, as they are now (onFinish may clear the slice before the
                        // main thread runs).
                        buildEvent(eqid, i, AsrStreamStatus.SINGLE_COMPLETED).let { postOnMain { emit(it) } }
                    }
                }
            },
            { msg ->
                Log.e(TAG, "translate.onError mode=$mode qid=$qid msg=$msg")
                // Errors are reported as a CANCEL event on slice 0 of the launched qid, carrying
                // whatever that slot holds.
                postOnMain {
                    emit(buildEvent(qid, 0, AsrStreamStatus.CANCEL))
                }
            },
            { },
            { },
            onRecognize@{ reason, text, evtQid, idx ->
                val i = idx ?: 0
                // The text field of a JSON payload is used if present; otherwise the raw string is
                // kept as the source text.
                val srcText = parseSrcTextFromJson(text) ?: text
                updateSeg(evtQid, i) { it.src = srcText }
                // Reasons that mapStatus does not know still update the slot but send no event.
                val status = mapStatus(reason) ?: return@onRecognize
                buildEvent(evtQid, i, status).let { postOnMain { emit(it) } }
            },
            onTranslate@{ reason, map, evtQid, idx, _ ->
                val i = idx ?: 0
                // Translations for a qid with no recorded language pair are dropped entirely.
                val pair = synchronized(segByQidIdx) { langByQid[evtQid] } ?: return@onTranslate
                // 目标语言精确匹配失败时，退而匹配 "<tgt>-" 前缀的地区码
                val translated = map[pair.tgt]
                    ?: map.entries.firstOrNull { it.key.startsWith(pair.tgt + "-") }?.value
                    ?: ""
                // When no key matches, an empty string is stored and overwrites any earlier
                // translation for that slice. Example: target "en" matches a key "en-US" through
                // the prefix fallback.
                updateSeg(evtQid, i) { it.tgt = translated }
                val status = mapStatus(reason) ?: return@onTranslate
                buildEvent(evtQid, i, status).let { postOnMain { emit(it) } }
            },
            {
                // Only the slices are cleared; the qid's language pair stays in langByQid.
                synchronized(segByQidIdx) {
                    segByQidIdx.keys.removeAll { it.first == qid }
                }
            },
        )
        // Routing switches to this task only after the SDK start call returns.
        activeMode = mode
        activeTaskId = qid
        return true
    }

    /** SDK streamtrans 用 zh-CN/zh-TW/zh-HK 等地区码 */
    private fun normalizeAzureSpeechLang(input: String): String = when (input.lowercase(Locale.ROOT)) {
        "zh-hans", "zh", "zh-cn", "zh-hans-cn" -> "zh-CN"
        "zh-hant", "zh-tw", "zh-hant-tw" -> "zh-TW"
        "zh-hk", "zh-hant-hk" -> "zh-HK"
        else -> input
    }

    /**
     * Field values are read into the event when it is built, so later changes to the slot do not
     * affect an event already queued. A missing pair or slot gives empty languages and null
     * fields.
     */
    private fun buildEvent(
        qid: String,
        sliceIndex: Int,
        status: AsrStreamStatus,
    ): TranslateStreamEvent {
        val lp = synchronized(segByQidIdx) { langByQid[qid] } ?: LangPair("", "")
        val seg = synchronized(segByQidIdx) { segByQidIdx[qid to sliceIndex] } ?: SegBuf()
        return TranslateStreamEvent(
            qid,
            seg.src,
            seg.tgt,
            seg.ttsPath,
            sliceIndex.toLong(),
            status,
            lp.src,
            lp.tgt,
        )
    }

    /**
     * Recognizing and translating reasons map to SINGLE_RECOGNIZING, recognized and translated
     * ones to SINGLE_COMPLETED. Unknown reasons give null, which makes callers skip the event.
     */
    private fun mapStatus(reason: String): AsrStreamStatus? = when (reason) {
        "RecognizingIntent" -> AsrStreamStatus.SINGLE_RECOGNIZING
        "RecognizedIntent" -> AsrStreamStatus.SINGLE_COMPLETED
        "RecognizingSpeech" -> AsrStreamStatus.SINGLE_RECOGNIZING
        "RecognizedSpeech" -> AsrStreamStatus.SINGLE_COMPLETED
        "TranslatedParticipantInstantMessage" -> AsrStreamStatus.SINGLE_COMPLETED
        "TranslatingSpeech" -> AsrStreamStatus.SINGLE_RECOGNIZING
        "TranslatedInstantMessage" -> AsrStreamStatus.SINGLE_COMPLETED
        "TranslatingParticipantSpeech" -> AsrStreamStatus.SINGLE_RECOGNIZING
        "TranslatedParticipantSpeech" -> AsrStreamStatus.SINGLE_COMPLETED
        "Canceled" -> AsrStreamStatus.CANCEL
        "TranslatedSpeech" -> AsrStreamStatus.SINGLE_COMPLETED
        else -> null
    }

    /**
     * 识别结果可能为 JSON 字符串，提取 text 字段。
     * 非 JSON 或无 text 字段直接返回 null，由调用方兜底。
     */
    private fun parseSrcTextFromJson(json: String): String? {
        // Only strings that start with "{" are parsed. Malformed JSON or an empty text field gives
        // null.
        if (json.isBlank()) return null
        if (!json.startsWith("{")) return null
        return runCatching { JSONObject(json).optString("text").takeIf { it.isNotEmpty() } }.getOrNull()
    }

    /** ASR 识别结果 JSON → AsrStreamEvent。失败返回 null。 */
    private fun parseAsrJson(json: String, qid: String): AsrStreamEvent? {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // The first non-empty field in this order wins, e.g. {"text":"","part":"hi"} gives "hi".
        // No text at all drops the event.
        val text = listOf("text", "part", "DisplayText", "Text")
            .asSequence()
            .map { o.optString(it, "") }
            .firstOrNull { it.isNotEmpty() }
            ?: return null
        // Takes the first key that is present, whatever its type, as a string; a numeric 0 becomes
        // "0".
        val rawReason = listOf("reason", "status", "RecognitionStatus")
            .asSequence()
            .mapNotNull { o.opt(it) }
            .firstOrNull()
            ?.toString()
            ?: ""
        val status = mapAsrStatus(rawReason)
        // Only numeric values count; a string such as "120" is ignored and 0 is used.
        val offset = listOf("offset", "Offset").firstNotNullOfOrNull { (o.opt(it) as? Number)?.toLong() } ?: 0L
        val duration = listOf("duration", "Duration").firstNotNullOfOrNull { (o.opt(it) as? Number)?.toLong() } ?: 0L
        return AsrStreamEvent(qid, status, text, offset, duration)
    }

    /**
     * Any reason not listed, including the empty string, is treated as SINGLE_RECOGNIZING.
     */
    private fun mapAsrStatus(reason: String): AsrStreamStatus = when (reason) {
        "RecognizingSpeech", "Recognizing", "1" -> AsrStreamStatus.SINGLE_RECOGNIZING
        "RecognizedSpeech", "Success", "0" -> AsrStreamStatus.SINGLE_COMPLETED
        "RecognitionComplete", "2" -> AsrStreamStatus.ALL_COMPLETED
        "Canceled", "4" -> AsrStreamStatus.CANCEL
        else -> AsrStreamStatus.SINGLE_RECOGNIZING
    }

    private data class SummaryParsed(
        val resultTxt: String?,
        val resultMind: String?,
        val status: MeetingSummaryStatus,
    )

    /**
     * data.status 1, 2 and 3 map directly. Any other value, including -1 when data or status is
     * missing, falls back to the top-level success flag.
     */
    private fun parseSummaryJson(json: String): SummaryParsed {
        return try {
            val o = JSONObject(json)
            val data = o.optJSONObject("data")
            val srcStatus = data?.optInt("status", -1) ?: -1
            val status = when (srcStatus) {
                1 -> MeetingSummaryStatus.PROCESSING
                2 -> MeetingSummaryStatus.SUCCESS
                3 -> MeetingSummaryStatus.FAILED
                else -> if (o.optBoolean("success", false)) MeetingSummaryStatus.SUCCESS
                else MeetingSummaryStatus.FAILED
            }
            // Result fields stay null when their keys are absent, which lets requestMeetingSummary
            // fall back to the raw JSON and "".
            SummaryParsed(
                resultTxt = data?.takeIf { it.has("resultTxt") }?.optString("resultTxt"),
                resultMind = data?.takeIf { it.has("resultMind") }?.optString("resultMind"),
                status = status,
            )
        } catch (e: Throwable) {
            // 非 JSON 原始字符串：视为完成态直接透传
            SummaryParsed(resultTxt = null, resultMind = null, status = MeetingSummaryStatus.SUCCESS)
        }
    }

    /**
     * Runs the block inline when already on the main thread; otherwise it is queued on the main
     * looper, so Flutter callbacks always run there.
     */
    private fun postOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else mainHandler.post { block() }
    }
}
