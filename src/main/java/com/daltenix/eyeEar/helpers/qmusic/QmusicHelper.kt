/*
 * Binds to the music app's third-party API service and offers playback control, search and
 * playback-event callbacks through one shared instance. Callers first call setContext, which
 * stores the application context and scheme and registers a receiver for the verification
 * broadcast, and then call bindQmusic. Bind requests are queued and answered together, either when
 * onServiceConnected fires or when the retry schedule runs out. After connecting, the helper sends
 * "hi"; the returned code decides whether it registers event listeners at once, launches login, or
 * starts caller verification, whose success broadcast also registers the listeners. Playback
 * events become IQMusicCallback calls, and the connection flags connected, isBindQQMusicService
 * and qqmusicApi are cleared together on disconnect, binder death or unbind.
 */
package com.daltenix.eyeEar.helpers.qmusic

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.QMusicPlayModel
import com.daltenix.eyeEar.data.QMusicProtocol
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.daltenix.eyeEar.utils.LogUtils2
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.JsonParser
import com.tencent.qqmusic.third.api.contract.CommonCmd
import com.tencent.qqmusic.third.api.contract.Data
import com.tencent.qqmusic.third.api.contract.Data.Song
import com.tencent.qqmusic.third.api.contract.IQQMusicApi
import com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback
import com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener

/**
 * The class is its own ServiceConnection, so the binding callbacks below arrive on this instance.
 * All mutable state lives on the single instance held by Helper.
 */
class QmusicHelper : ServiceConnection {

    /**
     * Assigned in bindQmusic just before the first bind attempt. The process-start, login and
     * verification paths read it later.
     */
    private lateinit var appId: String
    /**
     * Holds the callbacks from every bindQmusic call made while a bind is pending.
     * notifyBindResult answers all of them at once and empties the list.
     */
    private val bindCallbacks = ArrayList<(Boolean, Int?) -> Unit>()
    /**
     * These are the waits before retries 1 to 4. The first bind plus four retries gives five
     * attempts, spread over 300+800+1500+2500 = 5100 ms of delay, before the exhausted branch in
     * scheduleRetryBind.
     */
    private val bindRetryDelaysMs = longArrayOf(300, 800, 1500, 2500)
    /**
     * Only logged. It counts every attempt across all bind sequences and is never reset.
     */
    private var bindAttemptSerial = 0
    /**
     * Indexes bindRetryDelaysMs. It is reset to 0 by clearBindingState, which runs on a new bind,
     * on connect and on unbind.
     */
    private var bindRetryCount = 0
    /**
     * Runs on the main looper. Retries are posted here, and unbindQMusic clears every pending
     * post.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var isBindQQMusicService = false
    @Volatile
    private var isBinding = false
    private var connected = false
    /**
     * The last song from a PLAY_SONG_CHANGED event. Play-state callbacks build their payload from
     * it; while it is null they send an empty song list.
     */
    private var curPlaySong: Song? = null
    private var mScheme = ""
    private var m_OpenAPIAppID = ""
    /**
     * Built in bindQmusic from the private key. verifyCallerRequest uses it to produce the
     * encrypted caller string.
     */
    private lateinit var openIdHelper: OpenIDHelper
    private var openId: String? = null
    private var openToken: String? = null
    private var qqmusicApi: IQQMusicApi? = null
    /**
     * Stays null until setQMusicListener is called. While it is null, all playback events are
     * dropped.
     */
    var mMusicImplements: IQMusicCallback? = null
    private var privateKye: String? = null
    /**
     * Always stored as the application context. While it is null, checkQQMusicInstalled returns
     * null and every public entry point reports NOT_SET_CONTEXT.
     */
    private var context: Context? = null//全局context
    /**
     * Makes sure the receiver is registered only once. A repeated setContext call only replaces
     * the context and scheme.
     */
    private var receiverRegistered = false
    /**
     * A single lazy instance, so the same object goes to linkToDeath and unlinkToDeath.
     * bindRetryCount was reset on connect, so a rebind after death starts again from the 300 ms
     * delay. It does not relaunch the process.
     */
    private val deathRecipient by lazy {
        IBinder.DeathRecipient {
            logBind("binder died, reset state and schedule rebind")
            resetConnectionState()
            scheduleRetryBind(startProcess = false)
        }
    }

    /**
     * Creates the instance eagerly. The companion's lazy get() just hands out this object.
     */
    object Helper {
        val instance = QmusicHelper()
    }

    /**
     * Handles the "callback_verify_notify" broadcast registered in setContext. Only an extra "ret"
     * equal to the String "0" counts as success, and success registers the event listeners.
     */
    private val activeBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val bundle = intent?.extras
            val ret = bundle?.get("ret")
            logBind("verify callback received, ret=$ret")
            if (ret == "0") {
                logBind("verify success, init listeners")
                initListener()
            } else {
                logBind("verify failed ret=$ret", true)
            }
        }
    }

    /**
     * One stub is registered for all five events. Only song changes and play-state changes produce
     * callbacks.
     */
    private val eventListener = object : IQQMusicApiEventListener.Stub() {
        override fun onEvent(event: String, extra: Bundle) {
            when (event) {
                "API_EVENT_SONG_FAVORITE_STATE_CHANGED" -> {
                }
                "API_EVENT_PLAY_SONG_CHANGED" -> {
                    // The "playSong" extra is JSON for a Song. The callback sees the new song
                    // before curPlaySong is updated.
                    val json = extra.getString("playSong")
                    val currentSong = GsonUtils.fromJson(json, Song::class.java)
                    mMusicImplements?.onMusicSongChanged(currentSong)
                    curPlaySong = currentSong
                }
                "API_EVENT_PLAY_STATE_CHANGED" -> {
                    // A synchronous query made from inside the event callback. With no result, the
                    // progress falls back to 0.
                    val re = qqmusicApi?.execute("getCurrTime", null)
                    val progress = re?.getLong("data") ?: 0L
                    val song = curPlaySong
                    // With a known song, the payload holds one SongInfo (duration cut to Int) and
                    // one DisplayInfo. Without a song, the payload has an empty list and a null
                    // display.
                    val playModel = QMusicPlayModel(QMusicProtocol.Value(
                        listOfNotNull(song?.let { QMusicProtocol.SongInfo(it.mid, it.duration.toInt()) }),
                        song?.let { QMusicProtocol.DisplayInfo(it.mid, it.title) }
                    ))
                    // States 1, 2, 3, 4 and 10 go to onPlay, 5 (PAUSED) goes to onPause, and any
                    // other value, for example 0, goes to onStop.
                    when (extra.getInt("state")) {
                        1, 2, 3, 4, 10 -> mMusicImplements?.onPlay(playModel)
                        PAUSED -> mMusicImplements?.onPause(playModel)
                        else -> mMusicImplements?.onStop()
                    }
                    // Sent after every play-state event, whatever branch ran above. The duration
                    // is 0 when no song is known.
                    mMusicImplements?.onProgress(progress.toDouble(), (song?.duration ?: 0L).toDouble())
                }
                "API_EVENT_LOGIN_STATE_CHANGED" -> {
                }
                "API_EVENT_PLAY_LIST_CHANGED" -> {
                    //播放队列是否改变事件
                    val size = extra.getInt("playListSize")
                }
            }
        }
    }

    /**
     * Runs an API method either through executeAsync or synchronously. In both cases the result
     * reaches onReturn, so callers handle one shape.
     */
    private fun call(
        method: String,
        arg: Bundle? = null,
        async: Boolean = true,
        onReturn: (Bundle) -> Unit
    ) {
        // When the service is not connected, the result is an error Bundle with code 2, the same
        // code commonOpen treats as "api not initialized". Otherwise the result is the "" marker
        // meaning "go ahead", which gives result the type Any.
        val result = if (!connected || qqmusicApi == null) {
            Bundle().apply {
                putInt("code", 2)
                putString("error", "service not connected")
            }
        } else ""
        if (result != "") {
            onReturn(result as Bundle)
            return
        }
        if (async) {
            qqmusicApi?.executeAsync(method, arg, object : IQQMusicApiCallback.Stub() {
                override fun onReturn(bundle: Bundle) {
                    onReturn(bundle)
                }
            })
        } else onReturn(qqmusicApi?.execute(method, arg) ?: Bundle())
    }

    /**
     * The negative status codes keep these local failures apart from the codes the API returns.
     */
    companion object {
        private const val LOG_TAG = "QMusicBind"
        private const val NOT_INSTALL = -2
        private const val NOT_SET_CONTEXT = -1
        private const val RETRIES_HAS_EXCEEDED = -3
        // 播放状态事件中的暂停状态值
        private const val PAUSED = 5
        private val instance by lazy { Helper.instance }
        fun get() = instance
    }

    /**
     * Each early exit answers only this callback: missing config or key and missing context give
     * NOT_SET_CONTEXT, and a missing app gives NOT_INSTALL. An existing connection gives immediate
     * success without queuing.
     */
    fun bindQmusic(callback: (Boolean, Int?) -> Unit) {
        val result = AppConfig.get().getAppId()
        val privateKey = result.qqMusic?.android?.privateKey ?: ""
        if (result.qqMusic == null || privateKey.isEmpty()) {
            callback(false, NOT_SET_CONTEXT)
            return
        }
        val isQQMusicInstalled = checkQQMusicInstalled() ?: run {
            callback(false, NOT_SET_CONTEXT)
            return
        }
        if (!isQQMusicInstalled) {
            callback(false, NOT_INSTALL)
            return
        }
        if (isBindQQMusicService && connected && qqmusicApi != null) {
            logBind("bindQmusic shortcut success: already connected")
            callback(true, null)
            return
        }
        // The callback is queued before the isBinding check. A second caller during a bind is then
        // answered by the same notifyBindResult as the first.
        bindCallbacks.add(callback)
        logBind(
            "bindQmusic called, enqueue callback size=${bindCallbacks.size}, " +
                    "isBinding=$isBinding, connected=$connected"
        )
        if (isBinding) {
            logBind("bindQmusic already in progress")
            return
        }
        // Set before any bind work, so calls that arrive while binding only enqueue.
        isBinding = true
        bindRetryCount = 0
        val appId = result.qqMusic?.android?.appId ?: ""
        this.appId = appId
        this.privateKye = result.qqMusic?.android?.privateKey ?: ""
        // privateKye was just set from the value checked non-empty at the top of this method.
        openIdHelper = OpenIDHelper(privateKye!!)
        val intent =
            Intent("com.tencent.qqmusic.third.api.QQMusicApiService").setPackage("com.tencent.qqmusic")
        logBind("[verify-diag] bindQmusic: pre-init(BIND_PLATFORM=${Config.BIND_PLATFORM})")
        // Init runs before binding. It runs again in startQQMusicProcess and onServiceConnected.
        CommonCmd.init(Config.BIND_PLATFORM)
        tryBindQQMusicApiService()
    }

    /**
     * Returns null rather than false when no context is set. Callers map null to NOT_SET_CONTEXT.
     */
    fun checkQQMusicInstalled(): Boolean? {
        val context = this.context?.applicationContext ?: return null
        val packageName = "com.tencent.qqmusic"

        return if (isAppInstalled(context, packageName)) {
            LogUtils2.log("QQ音乐已安装")
            true
        } else {
            LogUtils2.log("QQ音乐未安装")
            false
        }
    }

    /**
     * Reports only the flag, which binder death, disconnect and unbind clear.
     */
    fun checkQmusicConnect(): Boolean {
        return connected
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package, and any other exception
     * is also read as not installed. API 33+ needs the PackageInfoFlags overload.
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 (API 33) 及以上需要使用 PackageInfoFlags.of()
                context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                context.packageManager.getPackageInfo(packageName, 0)
            }
            // 如果没抛异常，说明安装了
            true
        } catch (e: PackageManager.NameNotFoundException) {
            // 未安装或无权限访问该包
            false
        } catch (e: Exception) {
            // 其他可能的异常（如安全限制等）
            false
        }
    }

    private fun logBind(message: String, isError: Boolean = false) {
        LogUtils2.log("[QmusicHelper] $message", LOG_TAG, isError)
    }

    /**
     * Leaves bindCallbacks untouched. Callers that end a bind pair it with notifyBindResult.
     */
    private fun clearBindingState() {
        logBind("clearBindingState retryCount=$bindRetryCount")
        isBinding = false
        bindRetryCount = 0
    }

    /**
     * Takes a snapshot and clears the list first, so a callback that calls bindQmusic again queues
     * into a fresh list and is not answered in this pass. runCatching keeps one throwing callback
     * from skipping the rest.
     */
    private fun notifyBindResult(success: Boolean, statusCode: Int?) {
        val callbacks = bindCallbacks.toList()
        bindCallbacks.clear()
        logBind("notifyBindResult success=$success callbackCount=${callbacks.size}")
        callbacks.forEach { callback ->
            runCatching { callback.invoke(success, statusCode) }
        }
    }

    private fun resetConnectionState() {
        logBind("resetConnectionState")
        connected = false
        isBindQQMusicService = false
        qqmusicApi = null
    }

    /**
     * Sends a synchronous "hi" with the SDK version and platform. Listeners are registered here
     * only when commonOpen accepts the code. For code 5 they wait for the verification broadcast.
     */
    private fun sayHiAndInitData() {
        if (!isBindQQMusicService) return
        val sayHiArg = Bundle().apply {
            putInt("sdkVersionCode", 10000)
            putString("platformType", Config.BIND_PLATFORM)
        }
        val result = qqmusicApi?.execute("hi", sayHiArg)
        logBind("sayHi resultCode=${result?.getInt("code")} platform=${Config.BIND_PLATFORM}")
        if (commonOpen(result)) {
            logBind("sayHi/commonOpen passed, init listeners")
            initListener()
        }
    }

    /**
     * Raises isBinding again, because binder death or onBindingDied can call this after a connect
     * cleared it.
     */
    private fun scheduleRetryBind(startProcess: Boolean) {
        if (!isBinding) {
            isBinding = true
        }
        // Example: after four scheduled retries, bindRetryCount is 4 = size. The next failure ends
        // binding and answers all queued callbacks with RETRIES_HAS_EXCEEDED.
        if (bindRetryCount >= bindRetryDelaysMs.size) {
            logBind("bind retry exhausted", true)
            clearBindingState()
            notifyBindResult(false, RETRIES_HAS_EXCEEDED)
            return
        }
        val delayMs = bindRetryDelaysMs[bindRetryCount]
        bindRetryCount++
        logBind("scheduleRetryBind #$bindRetryCount delay=${delayMs}ms startProcess=$startProcess")
        // Only the retry after the first failed attempt (count 0) launches the app process.
        if (startProcess) {
            startQQMusicProcess()
        }
        // The next attempt runs on the main looper after delayMs. unbindQMusic removes any pending
        // one.
        handler.postDelayed(::tryBindQQMusicApiServiceRecursively, delayMs)
    }

    /**
     * Launches the app process so a later bind can find the service.
     */
    private fun startQQMusicProcess() {
        logBind("[verify-diag] startQQMusicProcess, appId=${appId.takeLast(4)}, pkg=${context?.packageName}, m_OpenAPIAppID=$m_OpenAPIAppID")
        CommonCmd.init(Config.BIND_PLATFORM)
        try {
            CommonCmd.startQQMusicProcess(context, context?.packageName, appId, appId)
        } catch (e: Exception) {
            logBind("startQQMusicProcess exception=${e.message}", true)
            // The queued callbacks are answered with NOT_INSTALL and cleared, while
            // scheduleRetryBind still posts its delayed retry afterwards.
            notifyBindResult(false, NOT_INSTALL)
        }
    }

    /**
     * A null context ends the sequence at once with RETRIES_HAS_EXCEEDED. A true bind result means
     * waiting for onServiceConnected, with no retry scheduled here.
     */
    private fun tryBindQQMusicApiService() {
        val currentContext = context
        if (currentContext == null) {
            logBind("bind failed: context is null", true)
            clearBindingState()
            notifyBindResult(false, RETRIES_HAS_EXCEEDED)
            return
        }
        bindAttemptSerial += 1
        logBind(
            "tryBind attempt=$bindAttemptSerial retryCount=$bindRetryCount pkg=${currentContext.packageName}"
        )
        val bindResult = CommonCmd.bindQQMusicApiService(
            currentContext,
            currentContext.packageName,
            this@QmusicHelper
        )
        logBind("bindQQMusicApiService returned=$bindResult")
        if (!bindResult) {
            scheduleRetryBind(startProcess = bindRetryCount == 0)
        }
    }

    /**
     * Gives postDelayed a function reference with no arguments.
     */
    private fun tryBindQQMusicApiServiceRecursively() {
        tryBindQQMusicApiService()
    }

    /**
     * Unlike onServiceDisconnected, this path schedules a rebind.
     */
    override fun onBindingDied(name: ComponentName?) {
        logBind("onBindingDied name=$name")
        resetConnectionState()
        scheduleRetryBind(startProcess = false)
    }

    /**
     * Order: state is set and the binding flags are cleared first, then callbacks hear success.
     * After that, init and the "hi" handshake run, so event listeners may not yet be registered
     * when callbacks run.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        logBind("onServiceConnected name=$name")
        qqmusicApi = IQQMusicApi.Stub.asInterface(service)
        isBindQQMusicService = true
        connected = true
        clearBindingState()
        try {
            // A failed link is only logged, and the connection stays in use.
            service.linkToDeath(deathRecipient, 0)
            logBind("linkToDeath success")
        } catch (e: Exception) {
            logBind("linkToDeath failed: ${e.message}", true)
        }
        notifyBindResult(true, null)
        logBind("[verify-diag] about to call init(BIND_PLATFORM=${Config.BIND_PLATFORM})")
        CommonCmd.init(Config.BIND_PLATFORM)
        logBind("[verify-diag] init done, calling sayHiAndInitData")
        sayHiAndInitData()
    }

    /**
     * Only clears state. The platform reconnects a still-bound service by itself and calls
     * onServiceConnected again.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        logBind("onServiceDisconnected name=$name")
        resetConnectionState()
    }

    /**
     * 处理api调用返回的通用结果码
     */
    private fun commonOpen(returnData: Bundle?): Boolean {
        if (returnData == null) {
            logBind("commonOpen returnData null", true)
            return false
        }
        val code = returnData.getInt("code")
        logBind("[verify-diag] commonOpen code=$code error=${returnData.getString("error")}")
        return when (code) {
            2 -> {
                logBind("[verify-diag] api not initialized", true)
                false
            }
            7 -> {
                logBind("[verify-diag] need user authentication, trigger loginQQMusic")
                // The login flow gets the scheme-based return URI.
                CommonCmd.loginQQMusic(
                    context,
                    context?.packageName,
                    appId,
                    "$mScheme://xxx"
                )
                false
            }
            5 -> {
                logBind("[verify-diag] need verifyCallerIdentity, about to jump to QQMusic...")
                verifyCallerRequest()
                false
            }
            else -> {
                logBind("commonOpen ok")
                true
            }
        }
    }

    /**
     * The same listener is registered once per event name. The verification broadcast can run this
     * again after a connect.
     */
    private fun initListener() {
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_PLAY_SONG_CHANGED"),
            eventListener
        )
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_PLAY_LIST_CHANGED"),
            eventListener
        )
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_PLAY_STATE_CHANGED"),
            eventListener
        )
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_SONG_FAVORITE_STATE_CHANGED"),
            eventListener
        )
        qqmusicApi?.registerEventListener(
            arrayListOf("API_EVENT_LOGIN_STATE_CHANGED"),
            eventListener
        )

        val myFolderInfo = Data.FolderInfo().apply {
            id = ""
            type = 0
            isSongFolder = false
        }
    }

    /**
     * Encrypts the current time in milliseconds together with the scheme. If encryption yields
     * null, the method stops. The result is expected through the "callback_verify_notify"
     * broadcast.
     */
    private fun verifyCallerRequest() {
        logBind(
            "[verify-diag] verifyCallerRequest begin | scheme=$mScheme | appId=$appId | pkg=${context?.packageName} | context=${context != null} | isBindQQMusicService=$isBindQQMusicService | connected=$connected | qqmusicApi=${qqmusicApi != null}"
        )
        val time = java.lang.System.currentTimeMillis().toString()
        val encryptString = openIdHelper.getEncryptString(time, mScheme)
        logBind("[verify-diag] encryptString isNull=${encryptString == null} len=${encryptString?.length ?: 0}")
        if (encryptString == null) {
            logBind("[verify-diag] encryptString is null, skip verifyCallerIdentity!", true)
            return
        }
        try {
            CommonCmd.verifyCallerIdentity(
                context,
                appId,
                context?.packageName,
                encryptString,
                "YOUR_CALLER_ID",
                "$mScheme://xxx"
            )
            logBind("[verify-diag] verifyCallerIdentity called, waiting for QQMusic jump...")
        } catch (e: Exception) {
            logBind("[verify-diag] verifyCallerIdentity exception: ${e.message}", true)
        }
    }

    /**
     * Plays a single mid. Codes 0 and 1030 count as success. When not connected, the call returns
     * code 2 with "service not connected", so success is false.
     */
    fun playMusic(mid: String,onResult: (success:Boolean,error:String?) -> Unit) {
        val playMid = Bundle().apply { putStringArrayList("midList", arrayListOf(mid)) }
        call("playSongMid", playMid) { result ->
            val code = result.getInt("code")
            val error = result.getString("error")
            onResult(code ==0 || code == 1030,error)
        }
    }

    /**
     * 播放歌单中的歌曲(mediaid)
     */
    fun playMusicList(
        midList: ArrayList<String>,
        index: Int?,
        onResult: (success: Boolean, error: String?, type: Int?) -> Unit
    ) {
        // A missing context and a missing app both report NOT_SET_CONTEXT here. Otherwise the API
        // code is passed on as the third value.
        val isQQMusicInstalled = checkQQMusicInstalled() ?: run {
            onResult(false, null, NOT_SET_CONTEXT)
            return
        }
        if (!isQQMusicInstalled) {
            onResult(false, null, NOT_SET_CONTEXT)
            return
        }
        val playBundle = Bundle().apply {
            putStringArrayList("midList", midList)
            // A null index starts from position 0.
            putInt("index", index ?: 0)
        }

        call("playSongMidAtIndex", playBundle) { result ->
            val code = result.getInt("code")
            val error = result.getString("error")
            onResult(code == 0 || code == 1030, error, code)
        }
    }



    /**
     * The transport commands are synchronous and do nothing when no service is bound.
     */
    fun playNext() {
        qqmusicApi?.execute("skipToNext", null)
    }

    fun playPrevious() {
        qqmusicApi?.execute("skipToPrevious", null)
    }

    /**
     * 查询qq音乐播放状态
     *
     * @param onResult (bindSuccess, isPlaying, errorMessage, errorCode)
     * bindSuccess: 绑定是否成功（API调用是否成功）
     * isPlaying: 音乐是否在播放
     * errorMessage: 错误信息（如果绑定失败）
     * errorCode: 错误码（如果绑定失败）
     */
    fun qqMusicPlaybackState(onResult: (bindSuccess: Boolean, isPlaying: Boolean, errorMessage: String?, errorCode: Int?) -> Unit) {
        // bindSuccess only means a Bundle came back. When the service is unbound, re is null, so
        // the code is -1 and isPlaying is false.
        val isQQMusicInstalled = checkQQMusicInstalled() ?: run {
            onResult(false, false, null, NOT_SET_CONTEXT)
            return
        }
        if (!isQQMusicInstalled) {
            onResult(false, false, null, NOT_SET_CONTEXT)
            return
        }
        val re = qqmusicApi?.execute("getPlaybackState", Bundle())
        val code = re?.getInt("code") ?: -1
        val state = re?.getInt("data") ?: 0
        val error = re?.getString("error")
        LogUtils2.log("code = $code, state = $state")
        // Uses the same state set the event listener sends to onPlay.
        val isPlaying = state == 4|| state == 1 || state == 2 || state == 3 || state == 10
        onResult(re != null,isPlaying,error,code)
    }



    fun pauseMusic() {
        qqmusicApi?.execute("pauseMusic", null)
    }

    fun resumePlay() {
        qqmusicApi?.execute("playMusic", null)
    }

    /**
     * Calls qqmusicApi directly without the call() guard. When the service is unbound, or the code
     * is not 0, onResult is never invoked.
     */
    fun searchSong(keyword: String, isFirstPage: Boolean, onResult: (List<Song>) -> Unit) {
        val searchBundle = Bundle().apply {
            putString("keyword", keyword)
            putInt("searchType", 0)
            putBoolean("firstPage", isFirstPage)
        }
        qqmusicApi?.executeAsync("search", searchBundle, object : IQQMusicApiCallback.Stub() {
            override fun onReturn(b: Bundle) {
                // Run for its side effects: code 7 opens login and code 5 starts verification.
                commonOpen(b)
                when (val resultCode = b.getInt("code")) {
                    0 -> {
                        val resultData = b.getString("data")
                        val json = JsonParser().parse(resultData).asJsonArray
                        //传回来的歌曲列表
                        val trackList: List<*> =
                            GsonUtils.fromJson(resultData, List::class.java)
                        val songsList: ArrayList<Song> = ArrayList<Song>()
                        for (item in trackList) songsList.add(
                            GsonUtils.fromJson(
                                GsonUtils.toJson(item),
                                Song::class.java
                            )
                        )
                        onResult(songsList)
                    }
                    else -> {
                        LogUtils2.log("搜索失败（$resultCode)")
                    }
                }
            }
        })
    }


    /**
     * 设置qmusic的播放歌曲回调
     */
    fun setQMusicListener(implements: IQMusicCallback) {
        mMusicImplements = implements
    }

    /**
     * 设置上下文并注册校验回调广播
     */
    fun setContext(context: Context, scheme: String) {
        this.context = context.applicationContext
        mScheme = scheme
        if (!receiverRegistered) {
            val intentFilter = IntentFilter().apply {
                addAction("callback_verify_notify")
            }
            // API 34+ requires an explicit export flag. The receiver is exported because the
            // broadcast comes from another app.
            if (Build.VERSION.SDK_INT >= 34) {
                this.context!!.registerReceiver(
                    activeBroadcastReceiver,
                    intentFilter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                this.context!!.registerReceiver(activeBroadcastReceiver, intentFilter)
            }
            receiverRegistered = true
            logBind("setContext done, receiver registered, scheme=$mScheme")
        } else {
            logBind("setContext done, receiver already registered, scheme=$mScheme")
        }
    }

    fun stopMusic() {
        qqmusicApi?.execute("stopMusic", null)
    }


    /**
     * 退出qqmusic
     */
    fun unbindQMusic() {
        // Returns early when the app is missing or no context is set. Queued bind callbacks are
        // not answered here.
        if (checkQQMusicInstalled() != true) return
        logBind("unbindQMusic called")
        // Pending rebinds and the death link would bind again after an explicit unbind.
        handler.removeCallbacksAndMessages(null)
        // Uses the same deathRecipient instance that was linked. runCatching covers a binder that
        // is already gone.
        runCatching { qqmusicApi?.asBinder()?.unlinkToDeath(deathRecipient, 0) }
        try {
            context?.unbindService(this)
        } catch (e: Exception) {
            logBind("unbindQMusic exception=${e.message}", true)
        }
        // Both resets run even if unbindService threw, so the next bindQmusic starts from scratch.
        resetConnectionState()
        clearBindingState()
    }

}
