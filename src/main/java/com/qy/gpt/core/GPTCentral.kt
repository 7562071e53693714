/*
 * Central singleton that drives the cloud AI features through the EApiCore SDK: authentication,
 * chat over ASR, the multimodal voice session, translation, simultaneous interpretation, meeting
 * summaries, memory editing and music control. In one path, startChatAsr and startMeetingAsr
 * register a MidObjects.Task and stream ASR results; for chat, the final text feeds makeChatInput,
 * and ChatInputCallback turns the reply into TTS. In the other path, startIntention creates a
 * session whose events (intentionSessionCallback) become ChatController calls, while
 * appendAudioChunk buffers microphone audio into 1024-byte packets until the session exists.
 * Shared state such as status, authState, isSessionCreated, intentionQid and bufferedData is
 * cleared by resetState. prepareGPT must succeed before ASR, session or memory requests are
 * accepted.
 */
package com.qy.gpt.core

import android.content.Context
import android.location.Location
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.ChatRequestBody
import com.daltenix.eyeEar.data.ImageKeyValue
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.QMusicPlayModel
import com.daltenix.eyeEar.data.QMusicProtocol
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SessionParameters
import com.daltenix.eyeEar.data.SessionPayload
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.SmartOptionExt
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.data.Text2AudioSilkyConfig
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.daltenix.eyeEar.types.FunctionType
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.types.MGVADState
import com.daltenix.eyeEar.utils.AILanguageCode
import com.daltenix.eyeEar.utils.multimodalLanguages
import com.daltenix.eyeEar.utils.MagicLLMCode
import com.blankj.utilcode.util.FileIOUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.FileUtils
import com.qy.commonutils.common.LanguageType
import com.qy.commonutils.common.LanguageUtil
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.utils.AudioPlayer
import com.qy.gpt.utils.PcmPlayer
import com.qy.gpt.utils.QueueAudioPlayer
import com.qy.gpt.utils.StreamingPcmPlayer
import com.qy.litepal.common.CapabilityType
import okio.Buffer
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

/**
 * ECLog joins all items with spaces into one debug line prefixed with the tag; ECELog does the
 * same at error level.
 */
internal fun ECLog(vararg items: Any) { LogUtils.d("GPTCentral ${items.joinToString(" ")}") }
internal fun ECELog(vararg items: Any) { LogUtils.e("GPTCentral err ${items.joinToString(" ")}") }

/**
 * Fields are written from SDK callbacks as well as from callers; of these, only the audio buffer
 * is guarded by a lock (bufferLock).
 */
object GPTCentral {

    private const val TAG = "GPTCentral"

    /**
     * Used as the initial channel and whenever initConfig receives null or blank input.
     */
    private const val DEFAULT_AI_CHANNEL = "YOUR_AI_CHANNEL_ID"

    /**
     * Set by updateStorageMode, which also pushes the mode to ChatController.
     */
    private var storageMode: StorageMode = StorageMode.DEFAULT

    /**
     * Moves from None to Succeed or Failed in prepareGPT's callbacks, and back to None in
     * destroyGPT. Succeed gates startChatAsr, startMeetingAsr, prepareSessionIfNeeded and
     * fetchMemory.
     */
    private var authState: AIAuthState = AIAuthState.None

    /**
     * Assigned only through setChatModel, and only to an entry of supportedAIModels.
     */
    private var _currentModel: GPTProtocols.AIModelType? = null

    private var supportedAIModels: List<GPTProtocols.AIModelType> = mutableListOf()

    /**
     * Partial chat replies per qid, built up by ChatInputCallback; an entry is removed when its
     * finish chunk arrives.
     */
    internal val chatResponseMap: MutableMap<String, String> = mutableMapOf()

    fun getStorageMode(): StorageMode {
        return storageMode
    }

    val currentModel: GPTProtocols.AIModelType?
        get() = _currentModel

    /**
     * SDK handle used by the ASR, chat and TTS methods and by MMCController; other methods call
     * EApiCore.get() directly.
     */
    internal var magic: EApiCore = EApiCore.get()

    private var initChannel = DEFAULT_AI_CHANNEL

    /**
     * No method here removes tasks; lookups scan from the start and return the first qid match.
     */
    private val tasks = mutableListOf<MidObjects.Task>()

    /**
     * Created on first use with a 16000 Hz rate. It plays interpretation audio only for the qid
     * currently held by SIController.
     */
    private val simultaneousInterpretationPcmPlayer: PcmPlayer by lazy {
        PcmPlayer(16000).apply {
            setCompletionHandler {
                ECLog("simultaneousInterpretationPcmPlayer 播放结束")
            }
        }
    }

    /**
     * Plays the session's streamed reply audio. When playback ends while the status is IDLE,
     * device audio input is resumed once per turn; resumeRecord, cleared by startIntention and
     * resetState, prevents repeats. ChatController is told of completion in every case.
     */
    private val pcmPlayer : StreamingPcmPlayer by lazy {
        StreamingPcmPlayer(16000).apply {
            setCompletionHandler {
                ECLog("pcm 播放结束")
                if (!resumeRecord && status == GPTStatus.IDLE) {
                    BluetoothSendHub.makeDeviceResumeAudio()
                    resumeRecord = true
                }
                ChatController.onGptPcmPlayCompleted()
            }
        }
    }

    fun isPlayerPlaying(): Boolean {
        return pcmPlayer.isPlaying()
    }

    /**
     * Stops queued TTS and streaming playback, and also discards microphone audio that has not yet
     * been sent to the session.
     */
    fun resetPcmPlayer() {
        QueueAudioPlayer.clearQueueAndStop()
        pcmPlayer.cleanup()

        bufferedData = Buffer()
    }

    fun resetSimultaneousInterpretationPcmPlayer() {
        simultaneousInterpretationPcmPlayer.cleanup()
    }

    fun getLastTask(): MidObjects.Task? {
        return tasks.lastOrNull()
    }

    fun addTask(task: MidObjects.Task) {
        tasks.add(task)
    }

    /**
     * Returns null when no task has this qid; callers treat that as a stale or unknown request.
     */
    fun searchTask(qid: String): MidObjects.Task? {
        return tasks.find { it.qid == qid }
    }

    /**
     * Only the first task with this qid gets the tid; nothing happens when none exists.
     */
    fun setTid(tid: String, qid: String) {
        tasks.indexOfFirst { it.qid == qid }.takeIf { it != -1 }?.let {
            tasks[it].tid = tid
        }
    }

    /**
     * This and the following setters update the first task with the qid and do nothing when no
     * task matches.
     */
    fun setAsr(status: MidObjects.Task.Status, qid: String) {
        tasks.find { it.qid == qid }?.asr = status
    }

    fun setGpt(status: MidObjects.Task.Status, qid: String) {
        tasks.find { it.qid == qid }?.gpt = status
    }

    fun setTts(status: MidObjects.Task.Status, qid: String) {
        tasks.find { it.qid == qid }?.tts = status
    }

    fun setTrans(status: MidObjects.Task.Status, qid: String) {
        tasks.find { it.qid == qid }?.translate = status
    }

    fun setSimulta(status: MidObjects.Task.Status, qid: String) {
        tasks.find { it.qid == qid }?.simulta = status
    }

    fun setIntention(status: MidObjects.Task.Status, qid: String) {
        tasks.find { it.qid == qid }?.intention = status
    }

    fun setIntentionAnswer(
        status: MidObjects.Task.Status,
        qid: String
    ) {
        tasks.find { it.qid == qid }?.intentionAnswer = status
    }

    fun init(context: Context) {
        init(context, StorageMode.DEFAULT)
    }

    /**
     * Keeps the application context, which makeTTS and makeMeetingSummary need; until this runs,
     * makeTTS returns without producing audio.
     */
    fun init(context: Context, storageMode: StorageMode) {
        appContext = context.applicationContext
        magic.setLogCatEnabled(true)
        updateStorageMode(storageMode)
    }


    fun updateStorageMode(storageMode: StorageMode) {
        this.storageMode = storageMode
        ChatController.bindStorageMode(storageMode)
    }


    /**
     * Set only on a successful bind. No method here clears it, so after one success later binds
     * skip the SDK.
     */
    private var isQMusicBound = false

    /**
     * When already bound, the callback receives true at once. Otherwise the SDK is asked, and a
     * success is cached for later calls.
     */
    fun bindQMusic(callback:(Boolean)->Unit) {
        //避免重复授权
        if (isQMusicBound) {
            LogUtils.d(TAG, "bindQmusic already bound, skip")
            callback.invoke(true)
            return
        }
        LogUtils.d(TAG, "bindQmusic")
        EApiCore.get().bindQmusic { isSuccess, errCode ->
            if (isSuccess) {
                isQMusicBound = true
                LogUtils.d(TAG, "qq音乐授权成功")
            } else {
                LogUtils.d(TAG, "qq音乐授权失败, errCode:$errCode")
            }
            callback.invoke(isSuccess)
        }
    }

    /**
     * 当前鉴权状态
     */
    fun getAuthState(): AIAuthState {
        return authState
    }

    /**
     * 查询当前后台配置的支持的AI列表
     *
     */
    fun getSupportedAIModels(): List<GPTProtocols.AIModelType> {
        return supportedAIModels
    }

    fun setSupportedAIModels(supportedAIModels: List<GPTProtocols.AIModelType>) {
        this.supportedAIModels = supportedAIModels
    }

    /**
     * 设置当前的AI模型
     * @return Boolean 返回是否设置成功
     */
    fun setChatModel(type: GPTProtocols.AIModelType): Boolean {
        // Fails whenever the type is missing from supportedAIModels, so with the initial empty
        // list every call returns false.
        supportedAIModels.find { it == type }?.let {
            _currentModel = it
            return true
        }
        return false
    }

    fun getSupportLanguages(): List<LanguageType> {
        // SYSTEM and OTHER are removed because they are not concrete languages.
        return LanguageUtil.getAllSupportedLanguages().filter { it != LanguageType.SYSTEM && it != LanguageType.OTHER }
    }

    fun getSupportTranslateLanguages(): List<LanguageType> {
        return LanguageUtil.supportTranslateLanguages()
    }

    /** The translation languages; its JVM getter is renamed so as not to clash with getSupportLanguages(). */
    @get:JvmName("supportTranslateLanguageList")
    val supportLanguages: List<LanguageType>
        get() = getSupportTranslateLanguages()
    /**
     * 初始化音乐播放
     */
    fun qMusicSetup(context: Context, scheme: String) {
        // The listener delegates to QMusicSetupCallback, so every callback not overridden below,
        // such as the song-changed event, is handled there.
        EApiCore.get().qMusicSetup(context, scheme)
        EApiCore.get().setQMusicListener(object : IQMusicCallback by QMusicSetupCallback() {
            override fun onStartPlay() {
                ECLog("onStartPlay")
            }

            override fun onPlayRefresh(playModel: QMusicProtocol?) {
                ECLog("onPlayRefresh")
            }

            override fun onPause(playModel: QMusicProtocol?) {
                // 暂停播放时，打开设备的音频输入
                BluetoothSendHub.makeDeviceResumeAudio()

                ECLog("onPause")
                val currentTrack = (playModel as? QMusicPlayModel)?.value?.currentSongInfo?.get(0)
                if (playModel != null && currentTrack != null) {
                    val jsonObject = playModel.value?.displayInfo?.toJson()

                    // These values are read only to build the log line below.
                    val duration = currentTrack.duration
                    val gId = playModel.value?.displayInfo?.gId ?: ""
                    val midStr = playModel.value?.currentSongInfo?.firstOrNull()?.mid
                    val durationMs = duration.toLong()
                    ECLog("onPause 暂停|停止播放音乐 qid:$gId durationMs:$durationMs mid:$midStr jsonObject:$jsonObject ")
                } else {
                    ECLog("onPause playModel or currentTrack null")
                }
            }

            override fun onPlay(playModel: QMusicProtocol?) {
                // 音乐播放时，关闭设备的音频输入
                BluetoothSendHub.makeDeviceStopAudio()

                ECLog("onPlay")
                val currentTrack = (playModel as? QMusicPlayModel)?.value?.currentSongInfo?.get(0)
                if (playModel != null && currentTrack != null) {
                    val jsonObject = playModel.value?.displayInfo?.toJson()

                    val duration = currentTrack.duration
                    val gId = playModel.value?.displayInfo?.gId ?: ""
                    // Upper-casing matches how next/previous store pendingMusicQid: a gId of
                    // "ab12" becomes "AB12" and can equal a pending "AB12".
                    val qid = gId.uppercase(Locale.ROOT)
                    val midStr = playModel.value?.currentSongInfo?.firstOrNull()?.mid
                    val durationMs = duration.toLong()
                    ECLog("onPlay 开始播放音乐 qid:$gId durationMs:$durationMs mid:$midStr jsonObject:$jsonObject ")

                    // The pending qid is taken from ChatController before comparing. Only an exact
                    // match reports the play result and ends the music intent.
                    val pending = ChatController.consumePendingMusicQid()
                    if (pending != null && pending == qid) {
                        ChatController.onGptPlayMusicResult(
                            pending,
                            true,
                            null,
                            null
                        )
                        ChatController.isMusicIntentActive = false
                    }
                } else {
                    ECLog("onPlay playModel or currentTrack null")
                }
            }

            override fun onError(p0: Int, p1: String?) {
                // 异常发生时，打开设备的音频输入
                BluetoothSendHub.makeDeviceResumeAudio()

                ECELog("onError p0: "+p0+" p1:"+p1)
            }
            // Progress reaches ChatController only while a music intent is active.
            override fun onProgress(position: Double, duration: Double) {
                if (ChatController.isMusicIntentActive) {
                    ChatController.onMusicProgress(position)
                }
            }

            override fun onStop() {
                // 音乐播放结束时，打开设备的音频输入
                BluetoothSendHub.makeDeviceResumeAudio()

                ECLog("onStop")
            }

            override fun onSongEnd(playModel: QMusicProtocol?) {
                ECLog("onSongEnd")
                // 一首歌曲自然播放结束时，也打开设备的音频输入
                BluetoothSendHub.makeDeviceResumeAudio()

                // A missing song list yields a null id and a duration of 0 in the end report.
                val songId = playModel?.value?.currentSongInfo?.get(0)?.mid
                val durationMs =
                    playModel?.value?.currentSongInfo?.get(0)?.duration ?: 0

                // Without a network the end is reported through onGptMusicNoNet instead of
                // onGptMusicEnd, with the same arguments.
                if (!com.blankj.utilcode.util.NetworkUtils.isConnected()) {
                    LogUtils.i(
                        TAG,
                        "onSongEnd No Net, going straight to end."
                    )
                    ChatController.onGptMusicNoNet(
                        null,
                        songId,
                        durationMs,
                        "",
                        ""
                    )
                    return
                }

                ChatController.onGptMusicEnd(
                    null,
                    songId,
                    durationMs,
                    "",
                    ""
                )
            }

            override fun onExecuteFail() {
                // 音乐播放执行失败时，打开设备的音频输入
                BluetoothSendHub.makeDeviceResumeAudio()

                ECLog("onExecuteFail")
            }

            override fun onQuit() {
                ECLog("onQuit")
            }
        })
    }

    /**
     * 更新地址
     */
    private var addressString: String? = null

    /**
     * The address and location are handed to the session on demand through locationAction and
     * addressAction. startIntention also passes the coordinates in SmartOptionExt when it creates
     * a session.
     */
    private var addressLocation: Location? = null
    fun updateAddress(address: String, location: Location) {
        addressString = address
        addressLocation = location
    }

    /**
     * 初始配置信息
     */
    fun initConfig(channel: String?) {
        // Example: " ch1 " becomes "ch1", while null or whitespace falls back to the default
        // channel. The value is read at the next prepareGPT.
        initChannel = channel?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_AI_CHANNEL
    }

    /**
     * Set when prepareSessionIfNeeded runs before authentication; consumed once in prepareGPT's
     * success callback.
     */
    private var pendingPrepareSession = false

    /**
     * Runs prepareGPT whenever authState is anything other than Succeed.
     */
    fun prepareGPTIfNeeded() {
        if (authState != AIAuthState.Succeed) {
            prepareGPT()
        }
    }

    /**
     * 主动建立 AI 会话。
     * - auth 已成功且 session 不存在 → 立即 startIntention 建 session。
     * - auth 未成功 → 先挂起等待，进 Succeed 后自动建 session（pendingPrepareSession）。
     */
    fun prepareSessionIfNeeded() {
        if (authState != AIAuthState.Succeed) {
            ECLog("prepareSessionIfNeeded: auth 未就绪，挂起等待 init 成功")
            pendingPrepareSession = true
            return
        }
        if (isSessionCreated) {
            ECLog("prepareSessionIfNeeded: session 已存在，跳过")
            return
        }
        // qid 每次新生成
        val qid = UUID.randomUUID().toString()
        ECLog("prepareSessionIfNeeded: 主动 createSession qid=$qid")
        // Continuous mode makes appendAudioChunk accept audio whatever the current status is.
        startIntention(qid, MGAudioInputMode.MGAudioInputModeContinuous)
    }

    /**
     * On success, marks auth Succeed, loads the multimodal language list and summary templates,
     * binds music, and runs a deferred session request. On error, only authState changes to
     * Failed.
     */
    fun prepareGPT() {
        val initBody = InitBody(
            mac = MmkvSettingsUtils.getMacAddress(),
            channel = initChannel,
            type = FunctionType.AI_EYE.type,
            language = LanguageUtil.effectiveLanguage().code
        )

        // 记录交给多模态初始化的 MAC 地址
        LogUtils.e(TAG, "🚨🚨🚨 多模态初始化: 传入的 MAC 地址 = ${initBody.mac}")

        // Asks the SDK to save both input and output PCM audio.
        EApiCore.get().setNeedSavePcmFile(inputEnable = true, outputEnable = true)

        EApiCore.get().initCore(
            initBody,
            onSuccess = {
                LogUtils.d(TAG, "init OK, result=$it")
                authState = AIAuthState.Succeed

                val languageCodes = multimodalLanguages().mapNotNull { it["code"] }
                supportLanguage = languageCodes.mapNotNull { code ->
                    AILanguageCode.entries.find { it.code == code }
                }

                requestSummaryTemplates()

                bindQMusic { ok -> ECLog("bindQMusic authSuccess:$ok") }

                // auth 刚成功：执行主动建 session（由 prepareSessionIfNeeded 标记）。
                if (pendingPrepareSession) {
                    pendingPrepareSession = false
                    prepareSessionIfNeeded()
                }
            },
            onError = {
                LogUtils.e(TAG, "init error. msg=$it")
                authState = AIAuthState.Failed
            }
        )
    }

    /**
     * 释放与gpt会话相关的状态
     */
    fun destroyGPT() {
        // stopIntention must come first: it stops the session only while isSessionCreated is still
        // true, and that flag is cleared just below.
        stopIntention()
        authState = AIAuthState.None
        isSessionCreated = false
        pendingPrepareSession = false
        bufferedData = Buffer()
    }

    /**
     * Only setStatus writes this; it stores the value without notifying anyone, so observers must
     * poll getStatus.
     */
    private var status: GPTStatus = GPTStatus.IDLE

    /**
     * 获取当前GPT状态
     */
    fun getStatus(): GPTStatus = status

    /**
     * 设置GPT状态(由内部逻辑管理)
     */
    private fun setStatus(value: GPTStatus) {
        if (status != value) {
            status = value
        }
    }

    /**
     * 外部更新GPT状态
     */
    fun updateStatus(newStatus: GPTStatus) {
        this.setStatus(newStatus)
    }

    /**
     * 开始语音录入
     */
    fun startChatAsr(qid: String, languageCode: String) {
        // Rejected silently unless auth succeeded. The task is registered before startAsr so that
        // the first ASR callback can find it.
        LogUtils.d(TAG, "::central call startChatAsr qid=$qid")
        if (authState != AIAuthState.Succeed) {
            LogUtils.d(TAG, "::central rejected!")
            return
        }
        AIChatTextHandler.instance.start(qid)
        addTask(MidObjects.Task.chatTask(qid, true))
        startAsr(qid, languageCode)
        updateStatus(GPTStatus.RECORDING)
    }

    fun startMeetingAsr(qid: String, languageCode: String) {
        LogUtils.d(TAG, "::central call startMeetingAsr qid=$qid")
        if (authState != AIAuthState.Succeed) {
            LogUtils.d(TAG, "::central rejected!")
            return
        }
        addTask(MidObjects.Task.meetingTask(qid))
        startAsr(qid, languageCode)
        updateStatus(GPTStatus.RECORDING)
    }

    /**
     * 开始语音识别
     */
    fun startAsr(
        qid: String,
        languageCode: String
    ) {
        // Requests 16 kHz linear PCM recognition in the caller's language; the other fields are
        // fixed.
        val artAsrSilkyModel = AsrSilkyModel(
            language = languageCode,
            domain = "iat",
            accent = "mandarin",
            format = "audio/L16;rate=16000",
            dwa = "wpgs",
            ptt = 1,
        )
        magic.startInternalAsrOverseas(artAsrSilkyModel) { result ->
            LogUtils.d(TAG, "result:$result")
            if (result.isNullOrBlank()) {
                LogUtils.w(TAG, "resultString is empty or null, skip parsing")
                return@startInternalAsrOverseas
            }
            val asrResult = Gson().fromJson(result, MidObjects.AsrResult::class.java)
            asrResult.qid = qid
            // A final result with no text marks ASR failed and reports a speech failure. The task
            // itself stays in the list.
            if (asrResult.isFinal && asrResult.text.isEmpty()) {
                LogUtils.d(TAG, "无识别结果")
                setAsr(MidObjects.Task.Status.failed, qid)

                ChatController.onUserSpeechFailed(qid)
            } else {
                // 会议模式下，非最终结果也实时回调
                if (!asrResult.isFinal) {
                    val pendingTask = searchTask(qid)
                    if (pendingTask == null) {
                        LogUtils.d(TAG, "::ASR 任务不存在。qid=$qid")
                        return@startInternalAsrOverseas
                    }
                    if (pendingTask.usage != MidObjects.Task.Usage.meeting) {
                        return@startInternalAsrOverseas
                    }
                }

                if (searchTask(qid) == null) {
                    LogUtils.d(TAG, "::ASR 任务不存在。qid=$qid")
                    return@startInternalAsrOverseas
                }

                // A chat task's ASR turns succeed on its first usable final result, so later
                // finals are ignored. Meeting tasks never leave pending here, so every result
                // passes.
                if (searchTask(qid)!!.asr != MidObjects.Task.Status.pending) {
                    LogUtils.d(TAG, "::ASR 当前任务ASR已完成")
                    return@startInternalAsrOverseas
                }

                when (searchTask(qid)!!.usage) {
                    MidObjects.Task.Usage.chat -> {
                        //处理GPT
                        setAsr(MidObjects.Task.Status.succeed, qid)

                        ChatController.onUserSpeechFinish(
                            qid,
                            asrResult.text,
                            CapabilityType.CHAT
                        )

                        // The status becomes THINKING before the chat request is sent;
                        // ChatInputCallback resets it to IDLE when the reply ends or fails.
                        updateStatus(GPTStatus.THINKING)
                        makeChatInput(qid, asrResult.text, languageCode)
                    }
                    MidObjects.Task.Usage.meeting -> {
                        MSController.onMeetingContentUpdate(asrResult, languageCode)

                    }
                    else -> {}
                }
            }
        }

    }

    fun inputAsrAudio(data: ByteArray, isFinish: Boolean) {
        magic.writeAsrInternalByBytesOverseas(data, isFinish)
    }

    /**
     * An empty final chunk closes the audio stream before recognition is stopped.
     */
    fun finishAsrAudio() {
        magic.writeAsrInternalByBytesOverseas(byteArrayOf(), true)
        magic.stopInternalAsrOverseas()
    }

    fun makeChatInput(qid: String, message: String, languageCode: String) {
        LogUtils.d(TAG, "::central call makeChatInput qid=$qid message=$message")
        // This second chat task shares the qid with the one from startChatAsr, so searchTask keeps
        // returning the earlier one.
        addTask(MidObjects.Task.chatTask(qid, false))
        magic.chatWithBodyOverseasNew(
            NetChatBody(
                qid,
                param = ChatRequestBody.Oversea(
                    qid,
                    message,
                    "MAC",
                    true,
                    2000,
                    null,
                    languageCode,
                    null,
                    false
                )
            ),
            ChatInputCallback(qid, languageCode)
        )
    }

    /**
     * One TTS synthesis at a time for the chat path. ChatInputCallback sets the flag; onFinish in
     * makeTTS clears it.
     */
    var isTtsBusy = false

    /**
     * Without an application context, the method returns before any request is made.
     */
    fun makeTTS(qid: String, text: String, language: String, usage: MidObjects.Task.Usage) {
        LogUtils.d(TAG, "makeTTS qid=$qid text:$text language:$language")

        val context = appContext ?: return
        val ttsFile = getTTSFile(context, qid, usage)

        magic.text2AudioInternalOverseas(
            Text2AudioSilkyBody(
                text, Text2AudioSilkyConfig(
                    language = language
                ), qid = qid
            ), onByteResult = { it ->
                //每一次的返回值
                FileIOUtils.writeFileFromBytesByStream(ttsFile, it, true)
            }, onFinish = {
                LogUtils.d(TAG, "::makeTTS finish=$it, ttsQid=$qid")
                QueueAudioPlayer.enqueueTts(appContext!!, ttsFile)

                // 每发送完成一次之后需要观察是否有下一个等待的请求
                isTtsBusy = false
                if (AIChatTextHandler.instance.onMakeTtsFinished(qid = qid)) {
                    val nextTask = AIChatTextHandler.instance.requestTTSObject()
                    nextTask?.let {
                        makeTTS(it.qid, it.text, language, usage)
                    }
                }

            }
        )
    }

    /**
     * Files sit in a per-usage folder under the app's external Music directory. Example: chat qid
     * "q1" gives …/Music/ChatTTS/q1. The when has no else, so each Usage value needs a folder
     * here.
     */
    fun getTTSFile(
        context: Context,
        fileName: String,
        usage: MidObjects.Task.Usage,
        isInput: Boolean = false
    ): File {
        val directoryName = when (usage) {
            MidObjects.Task.Usage.chat -> "ChatTTS"
            MidObjects.Task.Usage.translate -> if (isInput) "TranslateTTS_Input" else "TranslateTTS_Output"
            MidObjects.Task.Usage.freeTranscription -> "FreeTranscriptionTTS"
            MidObjects.Task.Usage.simultaneousInterpretation -> "SimultaneousInterpretationTTS"
            MidObjects.Task.Usage.multiDevice -> "MultiDeviceTTS"
            MidObjects.Task.Usage.intention -> "IntentionTTS"
            MidObjects.Task.Usage.meeting -> "MeetingTTS"
        }

        val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)

        // 外部存储不可用时退回到缓存目录
        val ttsDir = (if (baseDir != null) File(baseDir, directoryName) else File(context.cacheDir, directoryName)).apply {
            if (!exists() && !mkdirs()) {
                throw IOException("无法创建 TTS 目录：$absolutePath")
            }
        }

        return File(ttsDir, fileName)
    }

    /**
     * Only stores the ASR configuration in the SDK; recognition is started elsewhere.
     */
    fun setInternalAsrOverseas(languageCode: String) {
        val artAsrSilkyModel = AsrSilkyModel().apply {
            language = languageCode
            domain = "iat"
            format = "audio/L16;rate=16000"
            encoding = "raw"
            accent = "mandarin"
            dwa = "wpgs"
            ptt = 1
        }
        EApiCore.get().setInternalAsrOverseas(artAsrSilkyModel)
    }

    /**
     * Each result replaces artAsrResult. A "RecognizedSpeech" result with text is translated at
     * once, and a "SessionStopped" message flushes whatever text is left. Example: partial "hi"
     * followed by SessionStopped sends "hi" for translation.
     */
    fun startTranslateAsr(
        from: String,
        to: String,
        tid: String,
        onTranslateResult: (translateResult: ECTranslateResult, sentenceQid: String) -> Unit
    ) {
        setStatus(GPTStatus.RECORDING)
        artAsrResult = ""
        ECLog("startInternalAsrOverseas from:$from to:$to")
        EApiCore.get().startInternalAsrOverseas { result ->
            ECLog("startInternalAsrOverseas result:$result")
            // The raw string is checked before parsing because the stop message is not parsed as
            // an ECAsrResult.
            if (result.contains("SessionStopped")) {
                if (artAsrResult.isNotEmpty()) {
                    val content = artAsrResult
                    artAsrResult = ""
                    translateWithBody(content, from, to, tid) { resultP, sentenceQidP ->
                        onTranslateResult(resultP, sentenceQidP)
                    }
                }
            } else {
                try {
                    val asrResult = Gson().fromJson(result, ECAsrResult::class.java)
                    // Canceled results are ignored and leave the last text in place.
                    if (asrResult.reason == "Canceled") {
                        return@startInternalAsrOverseas
                    }
                    // Each result replaces the text rather than extending it, so only the latest
                    // hypothesis is kept.
                    artAsrResult = asrResult.text
                    if (asrResult.reason == "RecognizedSpeech" && artAsrResult.isNotEmpty()) {
                        val content = artAsrResult
                        artAsrResult = ""
                        translateWithBody(content, from, to, tid) { resultP, sentenceQidP ->
                            onTranslateResult(resultP, sentenceQidP)
                        }
                    }
                } catch (e: Exception) {
                    ECELog("translate.asr 解析失败:$e")
                }
            }
        }
    }

    private var artAsrResult = ""

    fun writeAsrInternalByBytes(data: ByteArray, isFinished: Boolean) {
        EApiCore.get().writeAsrInternalByBytesOverseas(data, isFinished)
    }

    fun stopInternalAsr() {
        EApiCore.get().stopInternalAsrOverseas()
    }

    /**
     * 进行翻译
     */
    fun translateWithBody(
        content: String,
        from: String,
        to: String,
        tid: String,
        onTranslateResult: (translateResult: ECTranslateResult, sentenceQid: String) -> Unit
    ) {
        // Every translation gets a new sentenceQid, which names both audio files and is passed to
        // the caller.
        setStatus(GPTStatus.THINKING)
        EApiCore.get().translateOverseas(
            TranslateBody(
                content,
                from,
                to,
                2
            )
        ) { result ->
            ECLog("translateOverseas result:$result")
            try {
                val resultTranslate = Gson().fromJson(result, ECTranslateResult::class.java)
                val sentenceQid = UUID.randomUUID().toString()
                onTranslateResult(resultTranslate, sentenceQid)
                val ttsFileIn =
                    TranslateController.getTranslateTTSInputAudioFile(ContextHolder.context, sentenceQid)
                val ttsFileOut =
                    TranslateController.getTranslateTTSOutputAudioFile(ContextHolder.context, sentenceQid)
                // The source text is saved to the input file without playback; the translation
                // below is saved to the output file and played when ready.
                text2Audio(content, sentenceQid, from, ttsFileIn, false)
                text2Audio(resultTranslate.data.text, sentenceQid, to, ttsFileOut, true)
            } catch (e: Exception) {
                ECELog("internal.asr 解析失败:$e")
            }
        }
    }


    /**
     * Audio chunks are appended to ttsFile. When the request finishes, the status returns to IDLE,
     * and the file plays only when the finish flag is true and autoPlay is set.
     */
    fun text2Audio(
        content: String, tid: String, to: String, ttsFile: File, autoPlay: Boolean = true
    ) {
        setStatus(GPTStatus.THINKING)
        EApiCore.get().text2AudioInternalOverseas(
            Text2AudioSilkyBody(
                text = content,
                config = Text2AudioSilkyConfig(language = to),
                qid = tid
            ),
            { byteResult ->
                LogUtils.d(
                    TAG,
                    "text2audio byteResult tid=$tid text=$content lang=$to dataSize=${byteResult.size}"
                )
                FileIOUtils.writeFileFromBytesByStream(ttsFile, byteResult, true)
            },
            {
                setStatus(GPTStatus.IDLE)
                if (it && autoPlay) {
                    AudioPlayer.play(ttsFile)
                }
            })
    }

    /**
     * Each audio chunk is saved to a file named "qid_index" (qid "s1", index 3 gives "s1_3"). It
     * is played only while SIController.qid equals this session's qid.
     */
    fun startSimultaneousInterpretationOverseas(
        from: LanguageType,
        to: LanguageType,
        qid: String?,
        onSimultaneousInterpretationResult: (ecSimultaneousInterpretationResult: ECSimultaneousInterpretationResult, qid: String, index: Int) -> Unit
    ) {
        setStatus(GPTStatus.RECORDING)
        ECLog("startSimultaneousInterpretationOverseas.from:$from to:$to qid:$qid")
        EApiCore.get().startSimultaneousInterpretationOverseas(
            SimultaneousInterpretationStreamtrans(from.code, to.code, qid),
            { bytes, reason, _, index ->
                ECLog("onResultAudioBytes reason:$reason qid:$qid index:$index")
                if (SIController.qid == qid) {
                    simultaneousInterpretationPcmPlayer.writePCMData(bytes, false)
                } else {
                    ECLog("SimultaneousInterpretationManager不同qid,不播放")
                }

                val ttsFile = SIController.getSimultaneousInterpretationTTSAudioFile(
                    ContextHolder.context,
                    "${qid}_${index}"
                )
                ECLog("ttsFile:$ttsFile")
                FileIOUtils.writeFileFromBytesByStream(ttsFile, bytes, true)
            },
            { msg -> ECELog("onError msg:$msg") },
            { ECLog("onSessionStarted") },
            { ECLog("onSessionStopped") },
            { reason, text, qid, index ->
                ECLog("onNative reason:$reason text:$text qid:$qid index:$index")
                try {
                    val simultaneousInterpretationResult = Gson().fromJson(
                        text,
                        ECSimultaneousInterpretationResult::class.java
                    )
                    onSimultaneousInterpretationResult.invoke(
                        simultaneousInterpretationResult,
                        qid,
                        index
                    )
                } catch (e: Exception) {
                    ECELog("simultaneousInterpretationResult 解析失败:$e")
                }
            },
            { reason, map, qid, index, originalText ->
                ECLog("onTranslation reason:$reason map:$map qid:$qid index:$index originalText:$originalText")
            }
        )
    }

    fun writeSimultaneousInterpretationOverseas(data: ByteArray, isFinished: Boolean) {
        EApiCore.get().writeSimultaneousInterpretationOverseas(data, isFinished)
    }

    fun stopSimultaneousInterpretationOverseas() {
        // The status becomes IDLE before the SDK stops the stream.
        setStatus(GPTStatus.IDLE)
        EApiCore.get().stopSimultaneousInterpretationOverseas()
    }

    /**
     * Filled by requestSummaryTemplates, which prepareGPT calls after a successful init.
     */
    var supportedSummaryTemplateTypes: List<ECSummaryTemplateTypeResult> = listOf()

    fun requestSummaryTemplates() {
        EApiCore.get().queryMeetingSummaryTemp {
            // Only the "data" array of the response is mapped into template entries.
            val jsonElement = Gson().fromJson(it, JsonObject::class.java)
            val dataJson = jsonElement.getAsJsonArray("data")
            val listType = object : TypeToken<List<ECSummaryTemplateTypeResult>>() {}.type
            supportedSummaryTemplateTypes = Gson().fromJson(dataJson, listType)
        }
    }


    /**
     * On error, MSController is told of the failure. On success, the "data" object is parsed, its
     * mind-map HTML is written to the meeting directory under qid, and the summary text goes to
     * MSController.
     */
    fun makeMeetingSummary(qid: String, content: String, templateId: Int, language: String) {
        EApiCore.get().queryMeetingSummary(
            body = MeetingSummaryBody(templateId = templateId, reqTxt = content, lang = language),
            onError = {
                ECELog("onError msg:$it")
                MSController.onMeetingSummaryFailed(qid)
            },
            onResult = {
                val respObject = JsonParser.parseString(it).asJsonObject
                val dataObject = respObject.getAsJsonObject("data")
                val resultSummary = Gson().fromJson(dataObject, ECSummaryTemplateResult::class.java)
                ECLog("onResult result resultTxt:${resultSummary.resultTxt}")
                FileUtils.writeHtmlToMeetingDir(
                    appContext!!,
                    resultSummary.resultMind,
                    qid
                )
                MSController.onMeetingSummaryResponse(
                    qid = qid,
                    resultTxt = resultSummary.resultTxt, language
                )
            }
        )
    }

    /**
     * Lets callers override the session flag that handleTextMessage and the close callbacks
     * maintain.
     */
    fun setSessionCreated(value: Boolean) {
        isSessionCreated = value
    }

    /**
     * In manual mode appendAudioChunk accepts audio only while RECORDING; startIntention sets the
     * mode for each turn.
     */
    private var inputMode: MGAudioInputMode = MGAudioInputMode.MGAudioInputModeManual

    /**
     * qid of the current multimodal turn. It can be replaced by the server's qid at
     * response.created, and resetState clears it.
     */
    private var intentionQid = ""

    /**
     * Reply text built up from response.text.delta messages and reported whole by
     * onMessageFinished.
     */
    private var intentionAnswer = ""

    /**
     * Number of deltas received in this turn; the first delta sets it to 1.
     */
    private var intentionAnswerIndex = 0


    /**
     * Guards bufferedData in appendAudioChunk, attemptToSendPackets, finishStreaming and
     * resetState.
     */
    private val bufferLock = Any()
    private var bufferedData = Buffer()

    /**
     * Set to true when a "session.created" message arrives. Cleared by stopIntention, onClosed, a
     * non-token failure and before createMultimodalSession replaces a session.
     */
    private var isSessionCreated: Boolean = false

    /**
     * Set when finishStreaming runs before the session exists, so that attemptToSendPackets ends
     * the stream once packets can be sent.
     */
    private var isEndIntention: Boolean = false

    /**
     * Ensures the device's audio input is resumed only once after reply playback.
     */
    private var resumeRecord: Boolean = false

    private var appContext: Context? = null

    /**
     * Filled by prepareGPT; empty until init succeeds, and in that case language lookups fall back
     * to ZH_CN.
     */
    private var supportLanguage = listOf<AILanguageCode>()

    //是否是拍照识别
    private var isPhotoRecognition = false

    //是否是意图拍照识别
    private var isIntentPhotoRecognition = false

    //意图识别提示语
    private var intentPrompt = ""

    //意图识别的图片数据
    private var intentImageData: ByteArray = byteArrayOf()

    // 意图 session 回调
    private val intentionSessionCallback = object : IAbaseSmart {
        // All text events go to handleTextMessage, which dispatches on the event name found in the
        // string.
        override fun onMessage(jsonText: String) {
            handleTextMessage(jsonText)
        }

        // Resolves the reply's qid: from ext (either an object or a JSON string), else
        // intentionQid, else responseId. The final answer is then reported on the main thread.
        override fun onMessageFinished(str: String?) {
            setStatus(GPTStatus.IDLE)
            try {
                val result = Gson().fromJson(str, ECDoneResult::class.java)
                ECLog("解析 result 字符串成功: $result")
                var qid = intentionQid
                result.ext?.let { ext ->
                    when {
                        ext.isJsonObject -> {
                            // Example: ext {"qid":"A"} gives "A"; ext as the string
                            // "{\"qid\":\"B\"}" is parsed again and gives "B"; an ext without qid
                            // keeps intentionQid.
                            qid = ext.asJsonObject.get("qid")?.asString ?: intentionQid
                        }
                        ext.isJsonPrimitive && ext.asJsonPrimitive.isString -> {
                            val extStr = ext.asString
                            // ext 不是合法 JSON 时使用 intentionQid 兜底，并记一条错误日志
                            try {
                                val extJson = Gson().fromJson(extStr, JsonElement::class.java)
                                if (extJson.isJsonObject) {
                                    qid = extJson.asJsonObject.get("qid")?.asString ?: intentionQid
                                }
                            } catch (e: Exception) {
                                // After the failure report, processing goes on with intentionQid,
                                // so onGptResponse still follows.
                                ECELog("解析 ext 字符串失败: $extStr")
                                Handler(Looper.getMainLooper()).post {
                                    ChatController.onGptResponseFailed(intentionQid)
                                }
                            }
                        }
                    }
                }
                // Falls back to the server's responseId when intentionQid was already cleared.
                if (qid.isEmpty()) qid = result.responseId
                ECLog("response.text.done qid:$qid")
                Handler(Looper.getMainLooper()).post {

                    ChatController.onGptResponse(qid, intentionAnswer, CapabilityType.MULTIMODAL)

                    // 复位会话标记和缓存状态
                    this@GPTCentral.resetState()
                }
            } catch (e: Exception) {
                ECELog("response.text.done 解析失败:$e")
                Handler(Looper.getMainLooper()).post {
                    ChatController.onGptResponseFailed(intentionQid)
                }
            }
        }

        override fun onVADCompleted() {
            ECLog("onVADCompleted")
            // 停掉上一轮 TTS 音频
            resetPcmPlayer()
            setStatus(GPTStatus.THINKING)
            ChatController.onGptVadComplete()
        }

        override fun onVADStateChanged(state: MGVADState, secondTimestamp: Long) {
            ECLog("onVADStateChanged state=$state ts=$secondTimestamp")
            // 切到主线程后再通知
            val stateValue = state.state
            Handler(Looper.getMainLooper()).post {
                ChatController.onGptVadStateChanged(stateValue)
            }
        }

        override fun onIntentionAction(type: String, str: String) {

            ECLog("onIntentionAction type:$type str:$str")

            // The qid is captured first because resetState at the end of a command clears
            // intentionQid.
            val turnQid = intentionQid
            Handler(Looper.getMainLooper()).post {
                ChatController.onGptIntentionRecognized(turnQid)
            }

            // visual_qa hands the prompt to ChatController and stops device audio. State is not
            // reset here, so the photo flow continues with this turn.
            if (type == "visual_qa") {
                isIntentPhotoRecognition = true

                // 提取真正的用户意图(prompt字段)
                val promptJson = JSONObject(str)
                // A missing prompt field gives an empty string.
                val actualPrompt = promptJson.optString("prompt")

                BluetoothSendHub.makeDeviceStopAudio()

                ChatController.onGptIntentionAction(intentionQid, type, actualPrompt)
            } else if (type == "command") {
                BluetoothSendHub.makeDeviceStopAudio()

                try {
                    val jsonObject = JSONObject(str)
                    val name = jsonObject.optString("name")
                    when {
                        // Any command name that starts with "play" takes this branch.
                        name.startsWith("play") -> {
                            val paramsJson = jsonObject.optJSONObject("params")
                            val songName   = paramsJson?.optString("song")   ?: ""
                            val artistName = paramsJson?.optString("artist") ?: ""
                            val qid        = intentionQid

                            // 歌手与歌名拼接为搜索关键字；为空时视为继续播放
                            val searchKey = if (songName.isNotEmpty() || artistName.isNotEmpty()) "$artistName $songName".trim()
                                            else ""
                            val isResume = searchKey.isEmpty()

                            if (isResume) {
                                EApiCore.get().resumePlay()
                                Handler(Looper.getMainLooper()).post {
                                    ChatController.onGptPlayMusicResult(qid, true, null, null)
                                }
                            } else {
                                // The flag is set before the asynchronous bind so that
                                // QMusicSetupCallback suppresses song-change reports until the
                                // search result is reported.
                                ChatController.isMusicIntentActive = true
                                Handler(Looper.getMainLooper()).post {
                                    // The bind and the search start from the main thread. qid was
                                    // captured above, so the resetState that follows this branch
                                    // cannot change it.
                                    bindQMusic { ok ->
                                        ECLog("bindQMusic authSuccess:$ok")
                                        if (!ok) {
                                            ChatController.isMusicIntentActive = false
                                            ChatController.onGptPlayMusicResult(qid, false, "qq音乐授权失败", null)
                                            return@bindQMusic
                                        }
                                        searchMusicAndPlayFirstSong(searchKey) { isSuccess, errorMessage, songInfo ->
                                            Handler(Looper.getMainLooper()).post {
                                                ChatController.onGptPlayMusicResult(
                                                    qid, isSuccess, errorMessage, songInfo
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        name == "music_pause" -> {
                            EApiCore.get().pauseMusic()
                            Handler(Looper.getMainLooper()).post {
                                // Pausing is reported as a result that is not a success.
                                ChatController.onGptPlayMusicResult(turnQid, false, null, null)
                            }
                        }
                        name == "next" -> {
                            ChatController.isMusicIntentActive = true
                            // Stored upper-case so that onPlay (which upper-cases the gId) or
                            // onMusicSongChanged can attribute the track change to this turn.
                            val qid = intentionQid.uppercase()
                            ChatController.pendingMusicQid = qid
                            EApiCore.get().playNext()
                        }
                        name == "previous" -> {
                            ChatController.isMusicIntentActive = true
                            val qid = intentionQid.uppercase()
                            ChatController.pendingMusicQid = qid
                            EApiCore.get().playPrevious()
                        }
                        name == "set_schedule" || name == "set_schecule" -> {
                            val paramsJson    = jsonObject.optJSONObject("params")
                            val taskName      = paramsJson?.optString("task") ?: ""
                            val timeText      = paramsJson?.optString("time") ?: ""
                            val timestampLong = paramsJson?.optLong("timestamp", 0) ?: 0
                            // A missing or non-positive timestamp becomes 0.
                            val timeValue     = timestampLong.takeIf { it > 0 }?.toInt() ?: 0
                            // 顶层 asrText 为用户原始识别文本
                            val asrText       = jsonObject.optString("asrText") ?: ""
                            Handler(Looper.getMainLooper()).post {
                                ChatController.onGptSetSchedule(taskName, timeText, timeValue, asrText)
                            }
                        }
                        name == "take_photo" -> {
                            // take_photo, video, recording and volume commands go straight to
                            // ChatController on the current thread, not through the main looper.
                            ChatController.onGptTakePicture()
                        }
                        name == "open_video_mode" -> {
                            ChatController.onConversationStartVideo()
                        }
                        name == "audio_recording" -> {
                            ChatController.onConversationStartRecordVoice()
                        }
                        name == "decrease_volume_default" -> {
                            ChatController.onGptAdjustVolume(-10)
                        }
                        name == "increase_volume_default" -> {
                            ChatController.onGptAdjustVolume(10)
                        }
                        name == "stop_answer" -> {
                            // 停答交由 BT 层处理，这里只记录日志
                            ECLog("command stop_answer -> BluetoothSendHub.stopOPUS")
                            BluetoothSendHub.stopOPUS()
                        }
                        else -> {
                            // Other commands are forwarded with the user's recognized text, read
                            // first from the top level, then by parsing ECCommandResult. Nothing
                            // is sent when both are empty.
                            val asrText = jsonObject.optString("asrText")
                            if (null != asrText && asrText.isNotEmpty()) {
                                ChatController.onGptCommandAction(intentionQid, asrText)
                            } else {
                                val result = Gson().fromJson(str, ECCommandResult::class.java)
                                if (result.asrText.isNotEmpty()) {
                                    ChatController.onGptCommandAction(intentionQid, result.asrText)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while dispatching a command is reported as a failed speech
                    // turn for this turn's qid.
                    ECELog("error: $e")
                    Handler(Looper.getMainLooper()).post {
                        ChatController.onUserSpeechFailed(turnQid)
                    }
                }

                // Every command ends the turn, but the session stays open for the next
                // startIntention.
                this@GPTCentral.resetState()
            }
        }

        // The SDK pulls the location and address on demand; both stay null until updateAddress is
        // called.
        override fun locationAction(): Location? = addressLocation

        override fun addressAction(): String? = addressString

        override fun onAudioData(bytes: ByteArray) {
            ECLog("::WebSocket Received binary audio data of size: ${bytes.size} bytes")

            // Audio that arrives before the session is flagged created is discarded.
            if (!isSessionCreated) return

            pcmPlayer.writePCMData(bytes, false)
        }

        override fun onAudioDataFinished(str: String?) {
            ECLog("onAudioDataFinished")
            // An empty final write marks the end of the stream, so the player's completion handler
            // can fire.
            pcmPlayer.writePCMData(ByteArray(0), true)
        }

        override fun onClosed(code: Int, reason: String) {
            ECLog("::WebSocket code: $code reason: $reason")
            ECELog("error: ${Exception("INTENTION.CLOSED. qid=$intentionQid")}")
            // The qid is captured before resetState clears it. The cleared session flag makes the
            // next startIntention create a new session.
            val closedQid = intentionQid
            Handler(Looper.getMainLooper()).post {
                ChatController.onCancelConversation(closedQid)
            }
            this@GPTCentral.resetState()
            isSessionCreated = false
        }

        override fun onFailure(code: Int, reason: String) {
            ECELog("::WebSocket failure: $code reason: $reason")

            // Messages containing "realtime.error" are ignored, as are all failures when no
            // session is flagged.
            if (reason.contains("realtime.error")) return

            if (!isSessionCreated) return

            // An auth error (by text, or code 10088) cancels the turn and runs prepareGPT again.
            // isSessionCreated is left as it is in this branch.
            if (reason.contains("token.auth.error") || code == 10088) {
                ECELog("error: ${Exception("TOKEN.AUTH.ERR.")}")

                val failedQid = intentionQid
                Handler(Looper.getMainLooper()).post {
                    ChatController.onCancelConversation(failedQid)
                }

                //AI鉴权失败,需要重新发起
                authState = AIAuthState.Failed
                prepareGPT()

                this@GPTCentral.resetState()
            } else {
                ECELog("error: ${Exception("INTENTION.ERR. qid=$intentionQid")}")
                // Any other failure cancels on the current thread, resets, drops the session and
                // marks auth Failed without starting a new init.
                ChatController.onCancelConversation(intentionQid)
                this@GPTCentral.resetState()
                isSessionCreated = false
                authState = AIAuthState.Failed
            }
        }

    }

    /**
     * 添加数据到缓冲区
     */
    fun appendAudioChunk(bytes: ByteArray) {
        // In manual mode audio is dropped unless RECORDING; continuous mode accepts it in any
        // status.
        if (inputMode == MGAudioInputMode.MGAudioInputModeManual && status != GPTStatus.RECORDING) {
            ECLog("Manual 模式下拦截：当前 status($status) 不是 RECORDING")
            return
        }

        synchronized(bufferLock) {
            bufferedData.write(bytes)
            // Until the session exists the audio only builds up; session.created then flushes it
            // through attemptToSendPackets.
            if (isSessionCreated) {
                attemptToSendPackets()
            }
        }
    }

    /**
     * 尝试发送数据包
     */
    private fun attemptToSendPackets() {
        try {
            synchronized(bufferLock) {
                // Example: with 2500 bytes buffered, two 1024-byte packets are sent and 452 bytes
                // wait for more audio or for finishStreaming.
                while (bufferedData.size >= PACKET_SIZE) {
                    val chunk = bufferedData.readByteArray(PACKET_SIZE)
                    sendPacket(chunk, false)
                }
                // Carries out a finishStreaming that was requested before the session was ready.
                if (isEndIntention) {
                    finishStreaming()
                }
            }
        } catch (e: Exception) {
            ECELog("attemptToSendPackets error: ${e.message}", e)
            synchronized(bufferLock) {
                // After any error the buffer is emptied, so partly sent audio is not sent again.
                bufferedData = Buffer()  // 确保异常时清空缓冲区
            }
        }
    }

    fun createMultimodalSession(language: String, voice: String?) {
        val resolvedLanguage = language.trim()
        if (resolvedLanguage.isEmpty()) {
            ECELog("createMultimodalSession rejected: empty language")
            return
        }
        val resolvedVoice = voice?.trim()?.takeIf { it.isNotEmpty() }

        // Language resolution example: "en-US" is tried as an exact match ignoring case, then as
        // the short code "en" (also from "en_US"), and finally falls back to ZH_CN.
        val languageCode = supportLanguage.firstOrNull {
            it.code.equals(resolvedLanguage, ignoreCase = true)
        } ?: findLanguageByShortCode(resolvedLanguage.substringBefore('-').substringBefore('_'), supportLanguage)
        ?: AILanguageCode.ZH_CN

        ECLog("createMultimodalSession language=${languageCode.code} voice=${resolvedVoice ?: "null"}")

        // The old session is stopped first. The flag turns true again only when the new session's
        // session.created message arrives.
        if (isSessionCreated) {
            EApiCore.get().stopSession(Session())
            isSessionCreated = false
        }

        // Unlike startIntention, this session has no intent configuration, config code or
        // location.
        val basicIntentConfigSmartOption = SmartOptionModel.generator(
            language = languageCode.code,
            voice = resolvedVoice,
            intentConfigCode = null,
            llmCode = MagicLLMCode.MagicLLMCodeGlass,
            ext = null
        )

        EApiCore.get().createSession(
            configCode = null,
            configModel = basicIntentConfigSmartOption,
            map = null,
            block = intentionSessionCallback
        )
    }

    /**
     * 发送单个数据包
     */
    private fun sendPacket(chunk: ByteArray, isFinish: Boolean = false) {
        ECLog("发送音频数据:$chunk isFinish:$isFinish")
        try {
            // Send errors are only printed, so the packet loop in attemptToSendPackets goes on
            // with the next chunk.
            EApiCore.get().sendSpeechAudioData(chunk, isFinish)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 按键操作: 开始语音识别
     */
    fun startIntention(
        qid: String = "",
        inputMode: MGAudioInputMode = MGAudioInputMode.MGAudioInputModeManual
    ) {
        ECLog("startIntention qid: $qid inputMode: $inputMode")
        // Sets the mode, qid and RECORDING status for the new turn before the session is created
        // or speech is started.
        this.inputMode = inputMode

        intentionQid = qid
        resumeRecord = false

        setStatus(GPTStatus.RECORDING)

        // The SDK ends speech after 1500 ms of silence.
        EApiCore.get().setSilenceTriggerDurationMs(1500)

        // 位置/地址由 locationAction / addressAction 回调按需提供
        if (!isSessionCreated) {

            // The language comes from the app's effective short code, ZH_CN when there is no
            // match.
            val language = findLanguageByShortCode(LanguageUtil.getEffectiveLanguageShortCode(), supportLanguage) ?: AILanguageCode.ZH_CN

            ECLog("startIntention language: $language")

            val basicIntentConfigSmartOption = SmartOptionModel.generator(
                language = language.code,
                voice = null,
                intentConfigCode = "basic_intent_config_music",
                llmCode = MagicLLMCode.MagicLLMCodeGlass,
                ext = SmartOptionExt(latitude = addressLocation?.latitude, longitude = addressLocation?.longitude)
            )

            EApiCore.get().createSession(
                configCode = "online_search_v4_vad",
                configModel = basicIntentConfigSmartOption,
                map = null,
                block = intentionSessionCallback
            )
        } else {
            if (!isPhotoRecognition) {
                EApiCore.get().startSpeech(inputMode)
                // Immediately attempt to send any data that arrived while waiting.
                attemptToSendPackets()
            }
        }
    }

    // 按语言短码查找匹配的 AILanguageCode
    fun findLanguageByShortCode(
        shortCode: String, candidates: List<AILanguageCode>
    ): AILanguageCode? {
        // Example: "zh" matches a code "zh-CN". An empty candidate list or no match gives null.
        return candidates.firstOrNull { it.code.split("-").first() == shortCode }
    }

    /**
     * 按键操作: 结束录音
     */
    fun finishStreaming() {
        ECLog("finishStreaming")
        // All remaining audio goes out in one final packet, or an empty final packet when nothing
        // is left, and later audio is discarded.
        setStatus(GPTStatus.THINKING)
        synchronized(bufferLock) {
            if (isSessionCreated) {
                // Send any remaining buffered data
                if (bufferedData.size > 0) {
                    val remainingData = bufferedData.readByteArray()
                    sendPacket(remainingData, true)
                } else {
                    sendPacket(byteArrayOf(), true)
                }
                //拦截后续音频数据
                bufferedData = Buffer()
                isEndIntention = false
            } else {
                // Session not ready, signal to handle it once ready.
                isEndIntention = true
            }
        }
    }

    /**
     * 按键操作: 停止语音识别
     */
    fun stopIntention() {
        ECLog("stopIntention")
        // The status is always set to IDLE, but the session is stopped only if one exists. The
        // flag is cleared before stopSession.
        setStatus(GPTStatus.IDLE)
        if (!isSessionCreated) return
        isSessionCreated = false
        resetState()
        EApiCore.get().stopSession(Session())

    }

    fun cancelPhotoRecognition() {
        //取消TTS播放
        resetPcmPlayer()
        //关闭语音识别
        if (isSessionCreated && (isPhotoRecognition || isIntentPhotoRecognition)) {
            EApiCore.get().closeSpeech(Session())
            isPhotoRecognition = false
            isIntentPhotoRecognition = false
        }
        //释放状态
        ChatController.onCancelConversation(intentionQid)
        resetState()
    }

    /**
     * 取消当前意图会话
     */
    fun cancelIntention() {
        // closeSpeech is skipped when speech was already ended through finishStreaming, except in
        // photo mode. The conversation is cancelled even when the qid is empty.
        val qid = intentionQid
        if (qid != "" && isSessionCreated) {
            if (!isEndIntention || isPhotoRecognition) {
                EApiCore.get().closeSpeech(Session())
            }
        }

        //取消TTS播放
        resetPcmPlayer()

        ECELog("error: ${Exception("This ASR is Cancelled by Controller. qid=$qid")}")

        if (qid != "") {
            BluetoothSendHub.makeDeviceStopAudio()
        }

        ChatController.onCancelConversation(qid)

        resetState()
    }

    /**
     * 结束当前意图会话
     */
    fun finishIntention() {
        // Takes the same steps as cancelIntention. handleTextMessage calls it when
        // response.created carries no recognized text.
        ECLog("finishIntention intentionQid=$intentionQid isSessionCreated=$isSessionCreated")
        val qid = intentionQid
        if (qid != "" && isSessionCreated) {
            if (!isEndIntention || isPhotoRecognition) {
                EApiCore.get().closeSpeech(Session())
            }
        }

        //取消TTS播放
        resetPcmPlayer()

        ECELog("error: ${Exception("This ASR is Cancelled by Controller. qid=$qid")}")

        if (qid != "") {
            BluetoothSendHub.makeDeviceStopAudio()
        }

        ChatController.onCancelConversation(qid)

        resetState()
    }

    /**
     * 重置状态机
     */
    fun resetState() {
        // isSessionCreated, authState and inputMode are left alone, so the session can serve the
        // next turn.
        ECLog("resetState intentionQid:$intentionQid 恢复赋空")
        setStatus(GPTStatus.IDLE)
        intentionQid = ""
        intentionAnswerIndex = 0
        intentionAnswer = ""
        resumeRecord = false
        synchronized(bufferLock) {
            bufferedData = Buffer()
        }
        isEndIntention = false
        isIntentPhotoRecognition = false
        isPhotoRecognition = false
        intentPrompt = ""
        intentImageData = byteArrayOf()
    }

    /**
     * 通过 searchKey 搜歌，取第一首的信息并从列表开头播放。
     * onResult(success, errorMessage, songInfo)：失败时 songInfo 为 null；
     * 成功时返回携带 mid/title 等信息的结构化值。
     */
    private fun searchMusicAndPlayFirstSong(
        searchKey: String,
        onResult: (Boolean, String?, MusicPlayResult?) -> Unit
    ) {
        // Song items are of unknown type, so they are read through Gson trees. On success,
        // songInfo describes the first song and the whole list plays from index 0. Any failure
        // reports a message with a null songInfo.
        ECLog("searchMusicAndPlayFirstSong searchKey:$searchKey")
        searchMusic(searchKey) { songList ->
            if (songList.isEmpty()) {
                onResult.invoke(false, "未找到相关歌曲", null)
                ECLog("未找到相关歌曲")
                return@searchMusic
            }
            val first = songList[0]
            // 走 Gson 树转 JsonObject 提字段
            val firstJson = Gson().toJsonTree(first)
            if (!firstJson.isJsonObject) {
                onResult.invoke(false, "歌曲数据格式异常", null)
                ECLog("歌曲数据格式异常")
                return@searchMusic
            }
            // 解析第一首歌曲的关键信息
            val obj = firstJson.asJsonObject
            val midStr = obj.get("mid")?.takeIf { it.isJsonPrimitive }?.asString
            if (midStr == null || midStr.isEmpty()) {
                onResult.invoke(false, "无法获取歌曲 id", null)
                ECLog("无法获取歌曲 id")
                return@searchMusic
            }
            val albumJson = obj.getAsJsonObject("album")
            val singerJson = obj.getAsJsonObject("singer")
            val albumTitle = albumJson?.get("title")?.takeIf { it.isJsonPrimitive }?.asString
            val coverUri = albumJson?.get("coverUri")?.takeIf { it.isJsonPrimitive }?.asString
            val songTitle = obj.get("title")?.takeIf { it.isJsonPrimitive }?.asString
            val artistTitle = singerJson?.get("title")?.takeIf { it.isJsonPrimitive }?.asString
            val songTimeLength : Long? = obj.get("duration")?.takeIf { it.isJsonPrimitive }?.asLong
            val songInfo = MusicPlayResult(
                mid = midStr,
                songName = songTitle,
                albumName = albumTitle,
                coverUrl = coverUri,
                singerName =  artistTitle,
                duration = songTimeLength
            )
            ECLog("searchMusicAndPlayFirstSong obj:$obj")
            // 收集全部歌曲的 mid，从第一首开始播放
            val midList = songList.mapNotNull { song ->
                runCatching {
                    val json = Gson().toJsonTree(song)
                    if (!json.isJsonObject) return@mapNotNull null
                    json.asJsonObject.get("mid")
                        ?.takeIf { it.isJsonPrimitive }?.asString
                }.getOrNull()
            }
            EApiCore.get().playMusicList(
                midList = ArrayList(midList),
                index = 0,
            ) { isSuccess, msgString, errorCode ->
                // 播放失败时清除音乐意图标记
                if (!isSuccess) {
                    // Ending the intent lets QMusicSetupCallback report later song changes again.
                    ChatController.isMusicIntentActive = false
                }
                onResult.invoke(isSuccess, msgString, if (isSuccess) songInfo else null)
            }
        }
    }

    /**
     * qq音乐搜索歌曲
     */
    private fun searchMusic(searchKey: String, onResult: (List<Any>) -> Unit) {
        // A null song list is treated as empty, which makes the search report "not found".
        EApiCore.get().searchSong(searchKey, true) { songList ->
            onResult(songList ?: emptyList())
        }
    }

    /**
     * 发起分页请求，查询云端记忆
     * @param pageNum 业务提供的分页编号
     * @param pageSize 业务提供的分页大小
     */
    fun fetchMemory(pageNum: Int, pageSize: Int = 20) {
        // Before auth succeeds the caller receives an empty list at once. After a request, only a
        // non-empty parsed page is reported and SDK errors are only logged, so an empty page
        // produces no callback.
        if (authState != AIAuthState.Succeed) {
            ECELog("fetchMemory rejected: authState=$authState (NetHelper 未就绪)")
            ChatController.onFetchMemoryResult(emptyList())
            return
        }
        EApiCore.get().fetchMemory(null, MemoryType.MemoryTypeFact, pageNum, pageSize, { it -> //查询记忆类型为 FACT 的数据
            ECLog("fetchMemory list:$it")
            try {
                // 将原始列表转换为 ECMemoryResult 列表
                val gson = Gson()
                val parsed = it?.mapNotNull { raw ->
                    try {
                        // Each raw item is converted through a Gson tree; items that fail are
                        // dropped from the page, not reported as errors.
                        gson.fromJson(gson.toJsonTree(raw), ECMemoryResult::class.java)
                    } catch (e: Exception) {
                        ECLog("parse ECMemoryResult error: $e")
                        null
                    }
                } ?: emptyList()
                if (parsed.isNotEmpty()) {
                    ChatController.onFetchMemoryResult(parsed)
                }
            } catch (e: Exception) {
                ECLog("handle fetchMemory onSuccess error: $e")
            }
        }, { msg, code ->
            ECELog("fetchMemory msg:$msg code:$code")
        })
    }


    /**
     * 发起编辑请求，编辑云端记忆
     * @param memoryId 业务提供的记忆编号
     * @param topic 业务提供的编辑后的标题
     * @param content 业务提供的编辑后的内容
     */
    fun editeMemory(memoryId: String, topic: String, content: String?) {
        // A null content is sent as an empty string; the result is only logged.
        EApiCore.get().editeMemory(memoryId, topic, content ?: "", {
            ECLog("editeMemory onSuccess")
        }, { msg, code ->
            ECLog("editeMemory onError msg:$msg code:$code")
        })
    }

    /**
     * 发起删除请求，删除云端记忆
     * @param memoryId 业务提供的记忆编号
     */
    fun deleteMemory(memoryId: String) {
        EApiCore.get().deleteMemory(memoryId, {
            ECLog("deleteMemory onSuccess")
        }, { msg, code ->
            ECLog("deleteMemory onError msg:$msg code:$code")
        })
    }

    /**
     * 多模态拍摄
     * @param qid 业务提供的标识
     */
    fun photoRecognition(qid: String) {
        // The photo flags are set before startIntention so that it skips startSpeech on an
        // existing session. The THINKING set at the end replaces the RECORDING that startIntention
        // set.
        isPhotoRecognition = true
        intentPrompt = ""
        intentImageData = byteArrayOf()
        ECLog("photoRecognition qid:$qid")
        intentionQid = qid

        ChatController.photoRecognition(intentionQid)

        if (!isSessionCreated) {
            this.startIntention(qid, MGAudioInputMode.MGAudioInputModeManual)
        }
        setStatus(GPTStatus.THINKING)
    }

    /**
     * 拍照识别
     */
    fun photoRecognition() {
        val qid = UUID.randomUUID().toString()
        photoRecognition(qid)
    }

    //直接发送图文请求，数据需要提前处理好；session 未建立时先缓存
    fun requestToRespond(prompt: String, imageData: ByteArray, isPhotoRecognition: Boolean) {
        ECLog("requestToRespond prompt:$prompt isPhotoRecognition:$isPhotoRecognition")
        // In photo mode the request is bracketed by startMultiQa and endMultiQa, with 50 ms sleeps
        // that block the calling thread for about 100 ms. Base64 NO_WRAP keeps the image string
        // free of line breaks.
        if (isSessionCreated) {
            if (isPhotoRecognition) {
                EApiCore.get().startMultiQa()
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                EApiCore.get().requestToRespond(
                    Session(
                        type = "input_text.submit",
                        payload = SessionPayload(
                            type = "visual_qa",
                            parameters = SessionParameters(
                                prompt = prompt,
                                images = listOf(
                                    ImageKeyValue(
                                        type = "base64",
                                        value = Base64.encodeToString(imageData, Base64.NO_WRAP)
                                    )
                                )
                            )
                        )
                    )
                )
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                EApiCore.get().endMultiQa()
            } else {
                EApiCore.get().requestToRespond(
                    Session(
                        type = "input_text.submit",
                        payload = SessionPayload(
                            type = "visual_qa",
                            parameters = SessionParameters(
                                prompt = prompt,
                                images = listOf(
                                    ImageKeyValue(
                                        type = "base64",
                                        value = Base64.encodeToString(imageData, Base64.NO_WRAP)
                                    )
                                )
                            )
                        )
                    )
                )
            }
        } else {
            // The question is kept until session.created, and replayed then only in photo mode and
            // when both prompt and image are non-empty.
            intentPrompt = prompt
            intentImageData = imageData
        }
    }

    /**
     * 处理文本消息
     */
    private fun handleTextMessage(text: String) {
        ECLog("handleTextMessage:$text")
        // Event names are matched as substrings in this order, so a message containing several of
        // them is handled only by the first branch that matches.
        if (text.contains("session.created")) {
            isSessionCreated = true
            // In photo mode the cached question is sent instead of starting speech, and no
            // buffered audio is flushed.
            if (isPhotoRecognition) {
                if (intentPrompt.isNotEmpty() && intentImageData.isNotEmpty()) {
                    requestToRespond(intentPrompt, intentImageData, true)
                }
            } else {
                // A new turn clears the answer, starts speech, then sends audio buffered while the
                // session was being set up.
                intentionAnswerIndex = 0
                intentionAnswer = ""
                EApiCore.get().startSpeech(inputMode)
                // Immediately attempt to send any data that arrived while waiting.
                attemptToSendPackets()
            }
        } else if (text.contains("response.created")) {
            try {
                // 确保 pcmPlayer 已准备好且没有正在播放的内容
                resetPcmPlayer()
                val result = Gson().fromJson(text, ECCreatedResult::class.java)
                setStatus(GPTStatus.THINKING)
                ECLog("response.created result.text: ${result.text} isPhotoRecognition:$isPhotoRecognition")
                // Empty recognized text ends a normal voice turn; in photo mode the image answer
                // is still awaited.
                if (result.text.isEmpty()) {
                    if (!isPhotoRecognition) {
                        //这里切回主线程调用结束方法，避免线程冲突
                        Handler(Looper.getMainLooper()).post {
                            this@GPTCentral.finishIntention()
                        }
                    }
                } else {
                    // qid 取自 ext 字段；字符串形态需再用 Gson 解析一次才能得到 JsonElement
                    var qid = intentionQid
                    result.ext?.let { ext ->
                        when {
                            ext.isJsonObject -> {
                                qid = ext.asJsonObject.get("qid")?.asString ?: intentionQid
                            }
                            ext.isJsonPrimitive && ext.asJsonPrimitive.isString -> {
                                val extStr = ext.asString
                                try {
                                    val extJson = Gson().fromJson(extStr, JsonElement::class.java)
                                    if (extJson.isJsonObject) {
                                        qid = extJson.asJsonObject.get("qid")?.asString ?: intentionQid
                                    }
                                } catch (e: Exception) {
                                    ECELog("解析 ext 字符串失败: $extStr")
                                    Handler(Looper.getMainLooper()).post {
                                        ChatController.onUserSpeechFailed(intentionQid)
                                    }
                                }
                            }
                        }
                    }
                    // Falls back to the server's responseId when intentionQid is empty.
                    if (qid.isEmpty()) qid = result.responseId
                    // 拍照识别时，本地 qid 与服务端 qid 不一致则把拍照识别记录迁移到服务端 qid
                    val oldQid = intentionQid
                    // Only photo turns whose local qid differs from the server qid, ignoring case,
                    // are remapped.
                    if (this@GPTCentral.isPhotoRecognition && oldQid.isNotEmpty() && !oldQid.equals(qid, ignoreCase = true)) {
                        Handler(Looper.getMainLooper()).post {
                            ChatController.remapPhotoRecognitionQid(oldQid, qid)
                        }
                    }
                    intentionQid = qid
                    val logicQid = qid
                    //这里切回主线程调用结束方法，避免线程冲突
                    Handler(Looper.getMainLooper()).post {
                        // isPhotoRecognition is read when the posted block runs, not when it is
                        // posted.
                        if (isPhotoRecognition) {
                            ChatController.photoRecognition(logicQid)
                        }

                        // Photo turns report empty user input because the question came with the
                        // image, not from speech.
                        val input = if (isPhotoRecognition) ""
                        else result.text

                        ChatController.onUserSpeechFinish(
                            logicQid, input, CapabilityType.MULTIMODAL
                        )
                    }
                }
            } catch (e: Exception) {
                ECELog("response.created 解析失败:$e")
                Handler(Looper.getMainLooper()).post {
                    ChatController.onUserSpeechFailed(intentionQid)
                }
            }
        } else if (text.contains("response.text.delta")) {
            try {
                val result = Gson().fromJson(text, ECDeltaResult::class.java)
                // Example: the deltas "Hi" and " there" give the answer "Hi there" with index 2,
                // and each update carries the full text plus the latest piece.
                intentionAnswer += result.delta
                intentionAnswerIndex += 1
                // qid 取自 ext 字段；字符串形态需再用 Gson 解析一次才能得到 JsonElement
                var qid = intentionQid
                result.ext?.let { ext ->
                    when {
                        ext.isJsonObject -> {
                            qid = ext.asJsonObject.get("qid")?.asString ?: intentionQid
                        }
                        ext.isJsonPrimitive && ext.asJsonPrimitive.isString -> {
                            val extStr = ext.asString
                            try {
                                val extJson = Gson().fromJson(extStr, JsonElement::class.java)
                                if (extJson.isJsonObject) {
                                    qid = extJson.asJsonObject.get("qid")?.asString ?: intentionQid
                                }
                            } catch (e: Exception) {
                                ECELog("解析 ext 字符串失败: $extStr")
                                Handler(Looper.getMainLooper()).post {
                                    ChatController.onGptResponseFailed(intentionQid)
                                }
                            }
                        }
                    }
                }
                ECLog("response.text.delta qid:$qid message:$intentionAnswer part:${result.delta}")
                val logicQid = qid
                Handler(Looper.getMainLooper()).post {
                    ChatController.onGptUpdate(
                        logicQid, intentionAnswer, intentionAnswerIndex, result.delta
                    )
                }
            } catch (e: Exception) {
                ECELog("response.text.delta 解析失败:$e")
                // A delta that cannot be parsed ends the turn as failed and sets the status to
                // IDLE.
                setStatus(GPTStatus.IDLE)

                Handler(Looper.getMainLooper()).post {
                    ChatController.onGptResponseFailed(intentionQid)
                }
            }
        } else if (text.contains("response.done")) {
            ECLog("response.done")
            // Only the status changes here; the full answer is reported by onMessageFinished.
            setStatus(GPTStatus.IDLE)
        } else if (text.contains("token.auth.error")) {
            setStatus(GPTStatus.IDLE)
            ECELog("error: ${Exception("TOKEN.AUTH.ERR.")}")

            Handler(Looper.getMainLooper()).post {
                ChatController.onGptResponseFailed(intentionQid)
            }

            //AI鉴权失败,需要重新发起
            authState = AIAuthState.Failed
            // An auth error in the text stream marks auth failed and runs prepareGPT again, while
            // the session flag is left unchanged.
            prepareGPT()
        }
    }

    /**
     * Long because okio Buffer sizes and reads use Long.
     */
    private const val PACKET_SIZE = 1024L

}
