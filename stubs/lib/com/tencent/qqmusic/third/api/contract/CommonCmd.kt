// Stand-in for the QQ Music OpenAPI's CommonCmd (com.tencent.qqmusic.third.api.contract) and for the
// QQ Music app behind it, a host program that can't run here. QQMusicApp is the app's part: it binds
// only when its package is installed, verifies the caller once, then holds a song library, a play
// queue and a play state, answers the API's commands from them and sends the events the app sends.
package com.tencent.qqmusic.third.api.contract

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson

object CommonCmd {
    @JvmStatic
    fun init(platform: String) {
        QQMusicApp.platform = platform
    }

    /**
     * Nothing is bound through Android's bindService here. When the package is installed, the
     * in-process api object is handed to onServiceConnected on the main looper, and
     * onServiceDisconnected is never called.
     */
    @JvmStatic
    fun bindQQMusicApiService(context: Context, callerPackage: String?, connection: ServiceConnection): Boolean {
        if (!QQMusicApp.installed(context)) return false
        Handler(Looper.getMainLooper()).post {
            connection.onServiceConnected(ComponentName(QQMusicApp.PACKAGE, "${QQMusicApp.PACKAGE}.third.api.QQMusicApiService"), QQMusicApp.api)
        }
        return true
    }

    /**
     * This only reports whether the package is installed; no QQ Music process is launched.
     */
    @JvmStatic
    fun startQQMusicProcess(context: Context?, callerPackage: String?, appId: String, callerId: String): Boolean =
        context != null && QQMusicApp.installed(context)

    /** The app asks its user to log in; the stand-in's user agrees at once. */
    @JvmStatic
    fun loginQQMusic(context: Context?, callerPackage: String?, appId: String, callbackUrl: String): Boolean {
        QQMusicApp.loggedIn = context != null && appId.isNotEmpty()
        return QQMusicApp.loggedIn
    }

    /** The app checks the caller's signed proof and answers with the "callback_verify_notify" broadcast. */
    @JvmStatic
    fun verifyCallerIdentity(context: Context?, appId: String, callerPackage: String?, encryptString: String, callerId: String, callbackUrl: String) {
        // Any non-empty appId and proof string pass here. The proof itself is never checked.
        QQMusicApp.verified = appId.isNotEmpty() && encryptString.isNotEmpty()
        context?.sendBroadcast(Intent("callback_verify_notify").putExtra("ret", if (QQMusicApp.verified) "0" else "-1"))
    }
}

internal object QQMusicApp {
    const val PACKAGE = "com.tencent.qqmusic"
    const val PLAYING = 4
    const val PAUSED = 5
    const val STOPPED = 6
    private const val PAGE = 10

    var platform = ""
    var loggedIn = true
    var verified = false
    private val gson = Gson()
    private val library = listOf(
        "Morning Tide" to "Lena Brook", "Paper Lanterns" to "The Harbour Lights", "Slow River" to "Lena Brook",
        "City of Glass" to "Northbound", "Lanterns Again" to "Mika Sol", "Quiet Engine" to "Northbound",
    ).mapIndexed { i, (title, singer) ->
        Data.Song("00${i + 1}QM", title, Data.Album("$title (single)", "qqmusic://cover/00${i + 1}QM"), Data.Singer(singer), 150_000L + 17_000L * i)
    }
    private var queue = listOf<Data.Song>()
    private var index = 0
    private var state = STOPPED
    private var playedMs = 0L
    private var resumedAt = 0L
    private var searchPage = 0
    private val listeners = HashMap<String, MutableSet<IQQMusicApiEventListener>>()

    fun installed(context: Context) =
        runCatching { context.packageManager.getPackageInfo(PACKAGE, 0) }.isSuccess

    val api = object : IQQMusicApi.Stub() {
        override fun execute(action: String, params: Bundle?): Bundle = synchronized(QQMusicApp) { run(action, params ?: Bundle()) }

        override fun executeAsync(action: String, params: Bundle?, callback: IQQMusicApiCallback) =
            callback.onReturn(execute(action, params))

        override fun registerEventListener(events: ArrayList<String>, listener: IQQMusicApiEventListener): Bundle {
            events.forEach { listeners.getOrPut(it) { LinkedHashSet() } += listener }
            return result(0)
        }
    }

    private fun run(action: String, params: Bundle): Bundle {
        if (platform.isEmpty()) return result(2, "api not initialised")
        if (!loggedIn) return result(7, "login required")
        if (!verified) return result(5, "caller not verified")
        return when (action) {
            "hi" -> result(0)
            "playSongMid" -> play(params.getStringArrayList("midList"), 0)
            "playSongMidAtIndex" -> play(params.getStringArrayList("midList"), params.getInt("index"))
            "skipToNext" -> skip(1)
            "skipToPrevious" -> skip(-1)
            "playMusic" -> setState(if (queue.isEmpty()) STOPPED else PLAYING)
            "pauseMusic" -> setState(PAUSED)
            "stopMusic" -> setState(STOPPED)
            "getPlaybackState" -> result(0).apply { putInt("data", state) }
            "getCurrTime" -> result(0).apply { putLong("data", positionMs()) }
            "search" -> search(params.getString("keyword").orEmpty(), params.getBoolean("firstPage", true))
            else -> result(1, "unknown command $action")
        }
    }

    private fun play(mids: List<String>?, at: Int): Bundle {
        val songs = mids.orEmpty().mapNotNull { mid -> library.find { it.mid == mid } }
        if (songs.isEmpty() || at !in songs.indices) return result(1, "no playable song")
        queue = songs
        send("API_EVENT_PLAY_LIST_CHANGED", Bundle().apply { putInt("playListSize", songs.size) })
        changeSong(at)
        return result(0)
    }

    private fun skip(step: Int): Bundle {
        if (queue.isEmpty()) return result(1, "empty play list")
        changeSong((index + step).mod(queue.size))
        return result(0)
    }

    private fun changeSong(to: Int) {
        index = to
        playedMs = 0
        send("API_EVENT_PLAY_SONG_CHANGED", Bundle().apply { putString("playSong", gson.toJson(queue[to])) })
        state = STOPPED
        setState(PLAYING)
    }

    private fun setState(to: Int): Bundle {
        if (state == PLAYING) playedMs = positionMs()
        if (to == PLAYING) resumedAt = System.currentTimeMillis()
        if (to == STOPPED) playedMs = 0
        if (state != to) {
            state = to
            send("API_EVENT_PLAY_STATE_CHANGED", Bundle().apply { putInt("state", to) })
        }
        return result(0)
    }

    private fun positionMs(): Long {
        val song = queue.getOrNull(index) ?: return 0
        val ms = playedMs + if (state == PLAYING) System.currentTimeMillis() - resumedAt else 0
        return minOf(ms, song.duration)
    }

    private fun search(keyword: String, firstPage: Boolean): Bundle {
        searchPage = if (firstPage) 0 else searchPage + 1
        val found = library.filter {
            keyword.isNotBlank() && (it.title.orEmpty().contains(keyword, true) || it.singer?.title.orEmpty().contains(keyword, true))
        }
        return result(0).apply { putString("data", gson.toJson(found.drop(searchPage * PAGE).take(PAGE))) }
    }

    private fun send(event: String, extra: Bundle) = listeners[event].orEmpty().toList().forEach { it.onEvent(event, extra) }

    private fun result(code: Int, error: String? = null) = Bundle().apply {
        putInt("code", code)
        error?.let { putString("error", it) }
    }
}
