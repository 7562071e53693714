// Stand-in for the iFlytek AIKit wake-word engine (an engine SDK that can't be had here), under the
// class names and members AIKitWakeupBridge loads and calls by reflection. The engine works only
// with a licence from iFlytek's licence server, which can't be reached here: every auth report is
// a refusal, and, as with the real SDK, no session starts without the licence. Keyword files are
// read and datasets chosen on the phone. Listeners are called on the main looper after the call
// that caused them.
package com.iflytek.aikit.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

enum class AuthState { REFUSED }

interface AuthListener {
    fun onAuthStateChange(state: AuthState, code: Int)
}

/** The engine's result and event callbacks; none comes while no session can start. */
interface AiListener

class AiHandle(val code: Int) {
    val isSuccess: Boolean get() = code == 0
}

class AiRequest private constructor(val texts: List<Triple<String, String, Int>>, val params: Map<String, Any>) {
    class Builder internal constructor() {
        private val texts = mutableListOf<Triple<String, String, Int>>()
        private val params = mutableMapOf<String, Any>()

        fun customText(key: String, value: String, index: Int) = apply { texts += Triple(key, value, index) }
        fun param(key: String, value: String) = apply { params[key] = value }
        fun param(key: String, value: Boolean) = apply { params[key] = value }
        fun build() = AiRequest(texts.toList(), params.toMap())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AiHelper private constructor() {
    class Params private constructor(val ability: String, val workDir: String) {
        class Builder internal constructor() {
            private var ability = ""
            private var workDir = ""

            fun appId(value: String) = this
            fun apiKey(value: String) = this
            fun apiSecret(value: String) = this
            fun ability(value: String) = apply { ability = value }
            fun workDir(value: String) = apply { workDir = value }
            fun resDir(value: String) = this
            fun authType(value: Int) = this
            fun authInterval(value: Int) = this
            fun customDeviceId(value: String) = this
            fun build() = Params(ability, workDir)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    private var params: Params? = null
    private val listeners = mutableMapOf<String, AiListener>()
    private val datasets = mutableMapOf<String, MutableMap<Int, List<String>>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var logFile: File? = null

    @Synchronized
    fun init(context: Context, params: Params): Int {
        File(params.workDir).mkdirs()
        this.params = params
        log("init ability=${params.ability}")
        return 0
    }

    @Synchronized
    fun registerListener(listener: AuthListener) {
        // The listener hears the engine's auth state at once: no licence server answers here.
        if (params != null) mainHandler.post { listener.onAuthStateChange(AuthState.REFUSED, ERR_NO_LICENCE) }
    }

    @Synchronized
    fun registerListener(ability: String, listener: AiListener) {
        listeners[ability] = listener
    }

    /** Reads each keyword file given under a key (one keyword a line, options after ';') into its dataset index. */
    @Synchronized
    fun loadData(ability: String, request: AiRequest): Int {
        if (!matches(ability)) return ERR_NOT_INIT
        for ((key, path, index) in request.texts) {
            val file = File(path)
            val words = if (file.isFile) file.readLines().map { it.substringBefore(';').trim() }.filter { it.isNotEmpty() } else emptyList()
            if (words.isEmpty()) return ERR_NO_DATA
            datasets.getOrPut(key) { mutableMapOf() }[index] = words
            log("loadData $key[$index] ${words.size} keywords")
        }
        return 0
    }

    @Synchronized
    fun specifyDataSet(ability: String, key: String, indexes: IntArray): Int {
        if (!matches(ability)) return ERR_NOT_INIT
        return if (indexes.all { it in datasets[key].orEmpty() }) 0 else ERR_NO_DATA
    }

    /** Refused: the engine holds no licence. */
    @Synchronized
    fun start(ability: String, request: AiRequest, usrContext: Any?): AiHandle {
        if (!matches(ability)) return AiHandle(ERR_NOT_INIT)
        log("start refused: no licence")
        return AiHandle(ERR_NO_LICENCE)
    }

    @Synchronized
    fun unInit() {
        log("unInit")
        params = null
        listeners.clear()
        datasets.clear()
    }

    /** Engine log lines also go to the file at [path]. */
    @Synchronized
    fun setLogInfo(level: Int, mode: Int, path: String) {
        logFile = File(path).apply { parentFile?.mkdirs() }
    }

    private fun matches(ability: String) = params?.ability == ability

    private fun log(message: String) {
        Log.d(TAG, message)
        logFile?.let { runCatching { it.appendText("$message\n") } }
    }

    companion object {
        private const val TAG = "AiHelper"
        private const val ERR_NOT_INIT = 18001
        private const val ERR_NO_DATA = 18002
        private const val ERR_NO_LICENCE = 18004
        private val instance = AiHelper()

        @JvmStatic
        fun getInst() = instance
    }
}
