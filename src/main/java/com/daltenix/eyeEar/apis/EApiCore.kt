/*
 * Acts as the single public entry point of the SDK for sessions, speech input, recognition,
 * simultaneous interpretation, translation, image tasks, chat, meeting summaries, memory records
 * and music playback. Each method either forwards straight away to a helper singleton
 * (SpeechSessionClient, AsrSpeechManager, QmusicHelper, CloudTaskManager, MsSdkInterpreter,
 * CoreManager) or launches a coroutine on one shared main scope that runs a top-level function of
 * this package, imported under a run-prefixed alias. Feature checks read AppConfig.get().keyResult
 * at call time, so they reflect whatever configuration is loaded then. Start, write and stop calls
 * must be paired within one family: stream, microphone, or MsSdk task keyed by id.
 */
package com.daltenix.eyeEar.apis

import android.content.Context
import android.os.RemoteException
import com.daltenix.eyeEar.apis.initCore as runInitCore
import com.daltenix.eyeEar.apis.createSessionTask as runCreateSessionWhenExpired
import com.daltenix.eyeEar.apis.text2AudioInternalOverseas as runText2AudioInternalOverseas
import com.daltenix.eyeEar.apis.translateOverseas as runTranslateOverseas
import com.daltenix.eyeEar.apis.recognitionImage as runRecognitionImage
import com.daltenix.eyeEar.apis.recognitionImageV2 as runRecognitionImageV2
import com.daltenix.eyeEar.apis.translateImage as runTranslateImage
import com.daltenix.eyeEar.apis.createTranTaskTask as runCreateTranTask
import com.daltenix.eyeEar.apis.createTaskAfterWheelTask as runCreateTaskAfterWheel
import com.daltenix.eyeEar.apis.queryTranTask as runQueryTranTask
import com.daltenix.eyeEar.apis.chatWithBodyOverseasNewTask as runChatWithBodyOverseasNew
import com.daltenix.eyeEar.apis.queryMeetingSummary as runQueryMeetingSummary
import com.daltenix.eyeEar.apis.queryMeetingSummaryByAi as runQueryMeetingSummaryByAi
import com.daltenix.eyeEar.apis.queryMeetingSummaryByTaksId as runQueryMeetingSummaryByTaksId
import com.daltenix.eyeEar.apis.queryMeetingSummaryTemp as runQueryMeetingSummaryTemp
import com.daltenix.eyeEar.apis.addMemoryTask as runAddMemory
import com.daltenix.eyeEar.apis.editeMemoryTask as runEditeMemory
import com.daltenix.eyeEar.apis.fetchMemoryTask as runFetchMemory
import com.daltenix.eyeEar.apis.deleteMemoryTask as runDeleteMemory
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.cores.CoreManager
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.SmartConfigModel
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.helpers.AsrSpeechManager
import com.daltenix.eyeEar.helpers.CloudTaskManager
import com.daltenix.eyeEar.helpers.MsSdkInterpreter
import com.daltenix.eyeEar.helpers.SpeechSessionClient
import com.daltenix.eyeEar.helpers.qmusic.QmusicHelper
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.interfaces.IPollingEvent
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.daltenix.eyeEar.interfaces.IResultCallback
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.utils.DelayUtils
import com.daltenix.eyeEar.utils.LogUtils2
import com.tencent.qqmusic.third.api.contract.Data
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Only one instance exists; the private constructor forces callers through get().
 */
class EApiCore private constructor() {

    companion object {
        /**
         * Uses the default synchronized lazy, which only reads Helper.instance, so every get()
         * returns the same object.
         */
        private val instance : EApiCore by lazy {
            Helper.instance
        }

        fun get(): EApiCore = instance
    }

    /**
     * The JVM initialises a nested object once, on first access, so EApiCore() is built a single
     * time even when several threads call get() together.
     */
    object Helper {
        val instance = EApiCore()
    }

    /**
     * Created on first use and shared by every asynchronous call below. MainScope combines a
     * SupervisorJob with Dispatchers.Main, so each launch starts on the main thread and a failure
     * in one launch does not cancel the others. Whether callbacks come back on the main thread
     * depends on the launched function.
     */
    private val mCoroutineScope by lazy(LazyThreadSafetyMode.NONE) {
        MainScope()
    }

    /**
     * Runs once, while the singleton is being built, before any API method can be called.
     */
    init {
        DelayUtils.delay()
    }

    /**
     * 初始化
     */
    fun initCore(body: InitBody, onSuccess:(configModelSize:Int) -> Unit, onError: (message: String) -> Unit) {
        // A ready session is stopped before init is launched. The Session passed in carries a
        // fresh id: a 36-character UUID string minus its 4 hyphens gives 32 hex characters.
        if (sessionIsCreated()) {
            val sessionId = UUID.randomUUID().toString().replace("-", "")
            stopSession(Session(sessionId))
        }
        // Init runs asynchronously, so this method returns before onSuccess or onError fires. Note
        // that the callee takes onError before onSuccess.
        mCoroutineScope.launch {
            runInitCore(body,onError,onSuccess)
        }
    }

    /**
     * 是否需要打印log日志
     */
    fun setLogCatEnabled(isEnabled: Boolean){
        // Forwards the flag to CoreManager; this class keeps no copy of it.
        CoreManager.get().setLogging(isEnabled)
    }

    /**
     * 是否需要保存pcm文件
     * @param inputEnable 是否保存录音音频
     * @param outputEnable 是否保存AI语音
     */
    fun setNeedSavePcmFile(inputEnable: Boolean, outputEnable: Boolean){
        // Argument order matters: the first flag is for recorded input, the second for synthesized
        // output.
        CoreManager.get().setFlags(inputEnable, outputEnable)
    }

    /**
     * 设置GPT调试开关
     */
    fun setGPTDebugEnable(isEnabled: Boolean) {
        // Passed straight to CoreManager.setEnabled.
        CoreManager.get().setEnabled(isEnabled)
    }

    /**
     * 创建会话
     * @param block 创建会话回调
     */
    fun createSession(configCode:String? = null, configModel: SmartOptionModel, map: Map<String, String>?=null, block: IAbaseSmart) {
        // A null supportFun makes the safe call yield null, and null != true, so a missing
        // capability block is refused the same way as an explicit false, with code -1.
        val keyResult = AppConfig.get().keyResult
        if (keyResult.supportFun?.isSupportMutilModel() != true){
            LogUtils2.log("该设备不支持多模态，请与服务方确认设备是否入库")
            block.onFailure(-1,"该设备不支持多模态，请与服务方确认设备是否入库")
            return
        }

        // Second gate: even a supporting device is refused with -1 when no multimodal
        // configuration was loaded.
        if (keyResult.multimodal == null){
            LogUtils2.log("没有获取到多模态配置，请查看mac地址和渠道号是否正确。")
            block.onFailure(-1,"没有获取到多模态配置，请查看mac地址和渠道号是否正确.")
            return
        }
        // When the expiry is null, it is handled the same as an expired one.
        val expirce = keyResult.wsExpriceTime
        run {
            val nowTime = System.currentTimeMillis()
            nowTime.let { current->
                val time8 = (current+8*60*60*1000)
                if (expirce != null && expirce > time8){
                    // Direct path: runs synchronously on the caller's thread, with no coroutine.
                    SpeechSessionClient.get().createSession(configCode,configModel, map,block)
                }else{//创建过期了
                    mCoroutineScope.launch {
                        // Refresh path: runs asynchronously with the whole keyResult, so block is
                        // notified only after the launched function finishes.
                        runCreateSessionWhenExpired(keyResult,configCode, configModel, map, block)
                    }
                }
            }
        }

    }

    /**
     * 会话是否已创建
     */
    fun sessionIsCreated(): Boolean {
        // Also used by initCore to decide whether a running session must be stopped first.
        return SpeechSessionClient.get().isSessionReady()
    }

    /**
     * 开启本地录音功能
     * @param mode 录音方式
     */
    fun startSpeech(mode: MGAudioInputMode) {
        LogUtils2.log("外部调了startSpeech")
        // Local capture is started by the session client; input mode selection is left entirely to
        // it.
        SpeechSessionClient.get().startInput(mode)
    }

    /**
     * 请求响应
     * @param session 创建链接的结果类
     */
    fun requestToRespond(session: Session){
        SpeechSessionClient.get().requestToRespond(session)
    }

    /**
     * 音频数据
     * @param bytes 录音数据
     */
    fun sendSpeechAudioData(bytes: ByteArray, isFinish: Boolean = false) {
        // For pushing externally captured audio. isFinish defaults to false and is forwarded
        // unchanged.
        SpeechSessionClient.get().sendAudioData(bytes, isFinish)
    }

    /**
     * 设置VAD监听参数
     * @param timeout 静音时长
     */
    fun setSilenceTimeout(timeout: Int) {
        // Three separate timing setters reach three different client methods: this one goes to
        // setSilenceTimeout, setSilenceTriggerDurationMs goes to setVadMinSilenceMs, and
        // setVadTimeout (a Long) goes to setEndSpeechTimeout. Do not merge them.
        SpeechSessionClient.get().setSilenceTimeout(timeout)
    }

    /**
     * 是否需要设备端自带VAD监听
     */
    fun setNeedDeviceVad(enable: Boolean) {
        SpeechSessionClient.get().setVadEnabled(enable)
    }

    /**
     * 关闭会话
     * @param session 创建链接的结果类
     */
    fun stopSession(session: Session) {
        LogUtils2.log("外部调了stopSession")
        SpeechSessionClient.get().stopSession(session)
    }

    /**
     * 关闭录音
     */
    fun closeSpeech(session: Session) {
        LogUtils2.log("外部调了closeSpeech")
        SpeechSessionClient.get().closeSpeech(session)
    }

    /**
     * 静音时长
     */
    fun setSilenceTriggerDurationMs(time: Int) {
        // Forwards to setVadMinSilenceMs, not to setSilenceTimeout.
        SpeechSessionClient.get().setVadMinSilenceMs(time)
    }

    /**
     * VAD监听时长
     */
    fun setVadTimeout(timeout: Long){
        // Takes a Long, unlike the Int setters above, and forwards to setEndSpeechTimeout.
        SpeechSessionClient.get().setEndSpeechTimeout(timeout)
    }

    /**
     * 开始麦克风录音功能
     */
    fun startSessionByMicrophone(onStart: () -> Unit, onClose: () -> Unit) {
        // Both callbacks are handed to the client, which decides when they fire.
        SpeechSessionClient.get().startByMicrophone(onStart, onClose)
    }

    /**
     * 暂停麦克风会话
     */
    fun pauseSessionByMicrophone() {
        // Pairs with startSessionByMicrophone; it calls stopByMicrophone on the client.
        SpeechSessionClient.get().stopByMicrophone()
    }

    /**
     * 内部语音合成
     */
    fun text2AudioInternalOverseas(body: Text2AudioSilkyBody, onByteResult: (byte: ByteArray) -> Unit, onFinish: (State: Boolean) -> Unit){
        // Asynchronous: audio chunks arrive through onByteResult, and the final state arrives
        // through onFinish after launch.
        mCoroutineScope.launch {
            runText2AudioInternalOverseas(body, onByteResult, onFinish)
        }
    }

    /**
     * 设置内部语音识别模型
     */
    fun setInternalAsrOverseas(asrModel: AsrSilkyModel) {
        // Stores the model on the manager. startInternalAsrOverseas reads defaultModel, not this
        // value, when called without a model.
        AsrSpeechManager.get().asrModelValue = asrModel
    }

    /**
     * 内部语音识别
     * 未传模型时使用默认模型的语言，语言为空时使用zh-CN
     */
    fun startInternalAsrOverseas(asrModel: AsrSilkyModel? = null, onResult: (String) -> Unit) {
        val manager = AsrSpeechManager.get()
        // Language choice: a non-empty language on the given model wins; with no model, a
        // non-empty default-model language is used; otherwise the result is "zh-CN". A model given
        // with an empty language yields "zh-CN" and never consults the default model.
        var language = "zh-CN"
        if (asrModel != null) {
            if (asrModel.language.isNotEmpty()) {
                language = asrModel.language
            }
        } else {
            val defaultLanguage = AsrSpeechManager.get().defaultModel.language
            if (defaultLanguage.isNotEmpty()) {
                language = defaultLanguage
            }
        }
        manager.startMicSpeechRecognition(language ,onResult)
    }

    /**
     * 开始往内部识别模块写入数据
     */
    fun writeAsrInternalByBytesOverseas(bytes: ByteArray, isFinish: Boolean = false) {
        // Feeds the recognizer started by startInternalAsrOverseas; isFinish defaults to false.
        AsrSpeechManager.get().writeMicBytes(bytes, isFinish)
    }

    /**
     * 停止内部识别模块
     */
    fun stopInternalAsrOverseas() {
        // Ends the recognizer started by startInternalAsrOverseas.
        AsrSpeechManager.get().stopSpeechRecognizer()
    }

    /**
     * 开启同声传译功能。
     * @param body 同声传译内部方法实体类
     * @param onResultAudioBytes 音频数据回传
     * @param onError 错误时回调
     * @param onSessionStarted 开启同声传译任务
     * @param onSessionStopped 结束同声传译任务
     * @param onNative 源语言识别结果回传
     * @param onTranslation 目标语言识别结果回传
     */
    fun startSimultaneousInterpretation(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes:(pcm: ByteArray, hasAudio:String, qid:String, index:Int) -> Unit,
        onError:(msg:String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (reason:String, resultJson:String, qid:String, index:Int) -> Unit = {_,_,_,_,->},
        onTranslation: (reason:String, translations:Map<String, String>, qid:String, index:Int, text:String) -> Unit = {_,_,_,_,_,->},
    ) {
        // Forwards exactly like startSimultaneousInterpretationOverseas. Both go to
        // startStreamInterpretation with the callbacks in the same order, so data must then be fed
        // with a write…Interpretation call. The default callbacks do nothing, so callers that omit
        // them lose those events silently.
        AsrSpeechManager.get().startStreamInterpretation(body, onResultAudioBytes,onError,onSessionStarted, onSessionStopped,onNative,onTranslation)
    }

    /**
     * 开始麦克风同声传译功能。
     * @param body 同声传译方法实体类
     * @param onResultAudioBytes 音频数据回传
     * @param onError 错误时回调
     * @param onSessionStarted 开启本地麦克风
     * @param onSessionStopped 关闭本地麦克风
     * @param onNative 源语言识别结果回传
     * @param onTranslation 目标语言识别结果回传
     */
    fun startSimultaneousInterpretationByMicrophone(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes:(pcm: ByteArray, hasAudio:String, qid:String, index:Int) -> Unit,
        onError:(msg:String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (reason:String, resultJson:String, qid:String, index:Int) -> Unit = {_,_,_,_,->},
        onTranslation: (reason:String, translations:Map<String, String>, qid:String, index:Int, text:String) -> Unit = {_,_,_,_,_,-> }
    ) {
        // Uses startMicInterpretation instead of the stream path. Stop it with
        // stopSimultaneousInterpretationByMicrophone, not with the stream stop methods.
        AsrSpeechManager.get().startMicInterpretation(body, onResultAudioBytes,onError,onSessionStarted,onSessionStopped, onNative,onTranslation)
    }

    /**
     * 开启同声传译功能。
     * @param body 同声传译内部方法实体类
     * @param onResultAudioBytes 音频数据回传
     * @param onError 错误时回调
     * @param onSessionStarted 开启同声传译任务
     * @param onSessionStopped 结束同声传译任务
     * @param onNative 源语言识别结果回传
     * @param onTranslation 目标语言识别结果回传
     */
    fun startSimultaneousInterpretationOverseas(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes:(pcm: ByteArray, hasAudio:String, qid:String, index:Int) -> Unit,
        onError:(msg:String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (reason:String, resultJson:String, qid:String, index:Int) -> Unit = {_,_,_,_,->},
        onTranslation: (reason:String, translations:Map<String, String>, qid:String, index:Int, text:String) -> Unit = {_,_,_,_,_,->},
    ) {
        // Identical forwarding to startSimultaneousInterpretation; the two names reach the same
        // manager call.
        AsrSpeechManager.get().startStreamInterpretation(body, onResultAudioBytes,onError,onSessionStarted, onSessionStopped,onNative,onTranslation)
    }

    /**
     * 往内部同声传译模块写入数据
     */
    fun writeSimultaneousInterpretation(data:ByteArray, finish:Boolean = false){
        // Feeds the stream session; finish defaults to false.
        AsrSpeechManager.get().writeStreamBytes(data, finish)
    }

    /**
     * 往内部同声传译模块写入数据
     */
    fun writeSimultaneousInterpretationOverseas(data:ByteArray, finish:Boolean = false){
        // Same call as writeSimultaneousInterpretation.
        AsrSpeechManager.get().writeStreamBytes(data, finish)
    }

    /**
     * 停止内部【识别】和【翻译】模块
     */
    fun stopSimultaneousInterpretation(){
        // Stops the stream path, whichever start name opened it.
        AsrSpeechManager.get().stopByStream()
    }

    /**
     * 停止内部【识别】和【翻译】模块
     */
    fun stopSimultaneousInterpretationOverseas(){
        // Same call as stopSimultaneousInterpretation.
        AsrSpeechManager.get().stopByStream()
    }

    /**
     * 停止麦克风同传任务
     */
    fun stopSimultaneousInterpretationByMicrophone(){
        // Pairs only with startSimultaneousInterpretationByMicrophone.
        AsrSpeechManager.get().stopByMicrophone()
    }

    /**
     * 海外翻译
     */
    fun translateOverseas(body: TranslateBody, block: (String?) -> Unit) {
        mCoroutineScope.launch {
            // The result reaches block asynchronously and may be null.
            runTranslateOverseas(body, block)
        }
    }

    /**
     * 图片识别
     */
    fun recognitionImage(body: RecognitionImageBody, languageCode: String, onSuccess: (String?) -> Unit) {
        mCoroutineScope.launch {
            // The callee takes languageCode before body, unlike runTranslateImage; keep this order
            // when editing.
            runRecognitionImage(languageCode, body, onSuccess)
        }
    }

    /**
     * 图片识别
     */
    fun recognitionImageV2(body: RecognitionImageBody, onSuccess: (String?) -> Unit) {
        mCoroutineScope.launch {
            // Same as recognitionImage but without a language code.
            runRecognitionImageV2(body, onSuccess)
        }
    }

    /**
     * 图片翻译
     */
    fun translateImage(body: RecognitionImageBody, languageCode: String, onSuccess: (String?) -> Unit) {
        mCoroutineScope.launch {
            // The body comes first here, then languageCode.
            runTranslateImage(body, languageCode, onSuccess)
        }
    }

    /**
     * 创建翻译任务
     */
    fun createTranTask(body: TaskBody, onBlock: (String) -> Unit) {
        mCoroutineScope.launch {
            // The task result is delivered as a String through onBlock after launch.
            runCreateTranTask(body, onBlock)
        }
    }

    /**
     * 拍图后的任务
     */
    fun createTaskAfterWheel(body: TaskBody, onBlock: (String) -> Unit) {
        mCoroutineScope.launch {
            // Same shape as createTranTask but routed to runCreateTaskAfterWheel.
            runCreateTaskAfterWheel(body, onBlock)
        }
    }

    /**
     * 获取任务信息
     */
    fun queryTranTask(body: TaskInfoBody, onBlock: (String) -> Unit) {
        mCoroutineScope.launch {
            // Asynchronous lookup; the result is delivered as a String.
            runQueryTranTask(body, onBlock)
        }
    }

    /**
     * 聊天功能
     */
    fun chatWithBodyOverseasNew(body: NetChatBody, call: IResultCallback) {
        val result = AppConfig.get().keyResult
        // A null supportFun counts as unsupported. Refusal is reported synchronously through
        // call.onFail with code -1, and no coroutine is started.
        if (result.supportFun?.isSupportAi() == true){
            mCoroutineScope.launch {
                runChatWithBodyOverseasNew(body, call)
            }
        }else{
            LogUtils2.log("该设备不支持AI，请与服务方确认设备是否入库")
            call.onFail(-1,"该设备不支持AI，请与服务方确认设备是否入库")
        }

    }

    /**
     * 上传设备位置
     * @param lat 设备纬度
     * @param lon 设备经度
     */
    fun updateLocation(lat: Double, lon: Double) {
        // Latitude comes first, then longitude, as the client expects.
        SpeechSessionClient.get().setLocation(lat, lon)
    }

    /**
     * 获取配置模型列表
     */
    fun getSmartConfigModels(): List<SmartConfigModel> {
        // Returns whatever list keyResult currently holds, read at call time.
        return AppConfig.get().keyResult.configCodeList
    }

    /**
     * 判断是否支持多模态大模型ai能力
     */
    fun isSupportMultiModelAi(): Boolean {
        // Same test as createSession's first gate; a null supportFun gives false.
        return AppConfig.get().keyResult.supportFun?.isSupportMutilModel() ?: false
    }

    /**
     * qmusic是否已连接
     */
    fun checkQmusicIsConnect():Boolean{
       // Answers synchronously from the helper.
       return QmusicHelper.get().checkQmusicConnect()
    }

    /**
     * 开启绑定qmusic
     * @param callback 绑定结果回调
     */
    fun bindQmusic(callback: (userId: Boolean, code: Int?) -> Unit){
        // The bind result arrives through callback with a Boolean and a nullable code.
        QmusicHelper.get().bindQmusic(callback)
    }

    /**
     * 解除绑定qmusic
     */
    fun unbindQMusic(){
        QmusicHelper.get().unbindQMusic()
    }

    /**
     * 设置qmusic相关环境信息
     */
    fun qMusicSetup(context: Context, scheme: String) {
        // Stores the context and scheme on the helper; call this before binding.
        QmusicHelper.get().setContext(context, scheme)
    }

    fun setQMusicListener(implements: IQMusicCallback) {
        QmusicHelper.get().setQMusicListener(implements)
    }

    fun playMusicList(midList: ArrayList<String>, index: Int?, onResult: (Boolean, String?, Int?)->Unit) {
        QmusicHelper.get().playMusicList(midList, index, onResult)
    }

    @Throws(RemoteException::class)
    fun playMusic(mid: String, onResult: (Boolean, String?) -> Unit) {
        QmusicHelper.get().playMusic(mid, onResult)
    }

    @Throws(RemoteException::class)
    fun pauseMusic() {
        QmusicHelper.get().pauseMusic()
    }

    @Throws(RemoteException::class)
    fun resumePlay() {
        QmusicHelper.get().resumePlay()
    }

    @Throws(RemoteException::class)
    fun stopMusic() {
        QmusicHelper.get().stopMusic()
    }

    @Throws(RemoteException::class)
    fun playNext() {
        QmusicHelper.get().playNext()
    }

    @Throws(RemoteException::class)
    fun playPrevious() {
        QmusicHelper.get().playPrevious()
    }

    @Throws(RemoteException::class)
    fun qqMusicPlaybackState(onResult: (Boolean, Boolean, String?, Int?) -> Unit) {
        // The state is delivered through onResult, not returned.
        QmusicHelper.get().qqMusicPlaybackState(onResult)
    }

    fun searchSong(keyword: String, isFirstPage: Boolean, onResult: (List<Data.Song>?) -> Unit) {
        // isFirstPage selects the first page or a later one; the result list may be null.
        QmusicHelper.get().searchSong(keyword, isFirstPage, onResult)
    }

    /**
     * 创建会议纪要
     */
    fun queryMeetingSummary(body: MeetingSummaryBody ,onError: (emj: String?) -> Unit, onResult: (String) -> Unit) {
        val result = AppConfig.get().keyResult
        // Gated on isSupportMeetingSummary, with a null supportFun treated as false. On refusal,
        // the message is passed to onResult rather than onError, so callers receive it as if it
        // were a result string. The callee takes onResult before onError.
        if (result.supportFun?.isSupportMeetingSummary() == true){
            mCoroutineScope.launch {
                runQueryMeetingSummary(body, onResult, onError)
            }
        }else{
            LogUtils2.log("该设备不支持会议纪要，请与服务方确认设备是否入库")
            onResult.invoke("该设备不支持会议纪要，请与服务方确认设备是否入库")
        }
    }

    /**
     * 服务端创建会议纪要
     */
    fun queryMeetingSummaryByAi(text: String, onResult: (String) -> Unit) {
        val result = AppConfig.get().keyResult
        // Same gate, also reporting refusal through onResult.
        if (result.supportFun?.isSupportMeetingSummary() == true){
            mCoroutineScope.launch {
                runQueryMeetingSummaryByAi(text, onResult)
            }
        }else{
            LogUtils2.log("该设备不支持会议纪要，请与服务方确认设备是否入库")
            onResult.invoke("该设备不支持会议纪要，请与服务方确认设备是否入库")
        }
    }

    /**
     * 获取会议纪要结果
     */
    fun queryMeetingSummaryByTaksId(taskId: String, onResult: (String) -> Unit) {
        // Not gated, unlike the other summary calls: a taskId from an earlier call is queried
        // directly.
        mCoroutineScope.launch {
            runQueryMeetingSummaryByTaksId(taskId, onResult)
        }
    }

    /**
     * 获取会议纪要临时taskId
     */
    fun queryMeetingSummaryTemp(onResult: (String) -> Unit) {
        val result = AppConfig.get().keyResult
        // Same gate as the other summary calls; refusal text goes to onResult.
        if (result.supportFun?.isSupportMeetingSummary() == true){
            mCoroutineScope.launch {
                runQueryMeetingSummaryTemp(onResult)
            }
        }else{
            LogUtils2.log("该设备不支持会议纪要，请与服务方确认设备是否入库")
            onResult.invoke("该设备不支持会议纪要，请与服务方确认设备是否入库")
        }
    }

    /**
     * 第三方长任务回调
     */
    fun addPollingEvent(event: IPollingEvent) {
        // Registers a listener with CloudTaskManager; remove it with removePollingEvent using the
        // same instance.
        CloudTaskManager.get().addPollingEvent(event)
    }

    fun removePollingEvent(event: IPollingEvent) {
        CloudTaskManager.get().removePollingEvent(event)
    }

    // ================== 上下文对话 ==================
    fun startMultiQa(){
        // The start message; endMultiQa sends the commit, so call them in this order.
        SpeechSessionClient.get().sendMultiQaStart()
    }
    fun endMultiQa(){
        SpeechSessionClient.get().sendMultiQaCommit()
    }

    // ================== Memory ==================
    fun addMemory(topic: String, content: String, type: MemoryType,
                  onSuccess: (message: String) -> Unit, onError: (message: String, errorCode: Int) -> Unit) {
        // Asynchronous; the error callback carries both a message and a code.
        mCoroutineScope.launch {
            runAddMemory(topic, content, type, onSuccess, onError)
        }
    }

    fun editeMemory(memoryId: String, topic: String, content: String,
                    onSuccess: () -> Unit, onError: (message: String, errorCode: Int) -> Unit) {
        mCoroutineScope.launch {
            runEditeMemory(memoryId, topic, content, onSuccess, onError)
        }
    }

    /**
     * pageNum defaults to 0 and pageSize to 10. Null source or type is passed through unchanged,
     * and the nullable paging values are not replaced here.
     */
    fun fetchMemory(source: MemorySource?, type: MemoryType?, pageNum: Int? = 0,
                    pageSize: Int? = 10, onSuccess: (List<MemoryData>) -> Unit, onError: (message: String, errorCode: Int) -> Unit) {
        mCoroutineScope.launch {
            runFetchMemory(source, type, pageNum, pageSize, onSuccess, onError)
        }
    }

    fun deleteMemory(memoryId: String, onSuccess: () -> Unit, onError: (message: String, errorCode: Int) -> Unit) {
        mCoroutineScope.launch {
            runDeleteMemory(memoryId, onSuccess, onError)
        }
    }

    /**
     * Unlike the stream methods, this returns a String?. Write and stop calls need that value as
     * taskId to address the same task.
     */
    fun startSimultaneousInterpretationByMsSdk(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes:(pcm: ByteArray, hasAudio:String, qid:String, index:Int) -> Unit,
        onError:(msg:String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (reason:String, resultJson:String, qid:String, index:Int) -> Unit = {_,_,_,_,->},
        onTranslation: (reason:String, translations:Map<String, String>, qid:String, index:Int, text:String) -> Unit = {_,_,_,_,_,->},
        onFinish: () -> Unit
    ):String?{
        // startTask takes the callbacks in a different order from this signature: onNative and
        // onTranslation come before onSessionStarted and onSessionStopped, and onError comes after
        // them. Keep the mapping when editing either side. The task is keyed by body.qid, and the
        // returned string comes straight from startTask.
        return MsSdkInterpreter.get().startTask(body.qid,body,onResultAudioBytes,onNative,onTranslation,onSessionStarted, onSessionStopped, onError, onFinish)
    }

    /**
     * Alias that forwards every argument unchanged to startSimultaneousInterpretationByMsSdk.
     */
    fun startSimultaneosInterpretationOverseasTask(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes:(pcm: ByteArray, hasAudio:String, qid:String, index:Int) -> Unit,
        onError:(msg:String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (reason:String, resultJson:String, qid:String, index:Int) -> Unit = {_,_,_,_,->},
        onTranslation: (reason:String, translations:Map<String, String>, qid:String, index:Int, text:String) -> Unit = {_,_,_,_,_,->},
        onFinish: () -> Unit
    ):String?{
        return startSimultaneousInterpretationByMsSdk(body,onResultAudioBytes,onError,onSessionStarted,onSessionStopped,onNative,onTranslation,onFinish)
    }

    fun writeSimultaneousInterpretationByMsSdk(data:ByteArray, finish:Boolean = false, taskId: String?){
        // taskId should be the value returned by the MsSdk start call; null is forwarded as is.
        MsSdkInterpreter.get().writeTask(data, finish, taskId)
    }

    /**
     * 往同传任务写入数据
     */
    fun writeSimultaneousInterpretationToTask(data:ByteArray, finish:Boolean = false, taskId: String?){
        // Alias of writeSimultaneousInterpretationByMsSdk.
        writeSimultaneousInterpretationByMsSdk(data, finish, taskId)
    }

    fun stopSimultaneousInterpretationByMsSdk(taskId: String?){
        // Stops the task identified by taskId from the MsSdk start call.
        MsSdkInterpreter.get().stopTask(taskId)
    }

    fun stopSimultaneousInterpretationOverseasToTask(taskId: String?){
        // Alias of stopSimultaneousInterpretationByMsSdk.
        stopSimultaneousInterpretationByMsSdk(taskId)
    }
}
