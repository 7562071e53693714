// Stand-in for the iFlytek AIKit wake-word engine (an engine SDK that can't be had here), under the
// class names and members AIKitWakeupBridge loads and calls by reflection. It runs on the phone
// alone: keywords come from the loaded keyword files, and a session wakes when the energy (RMS) of
// the written 16-bit PCM reaches the threshold. Listeners are called on the main looper after the
// call that caused them. There is no licence server, so every auth report is a refusal; the local
// engine itself runs.
package com.iflytek.aikit.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

enum class AiStatus { BEGIN, CONTINUE, END }

enum class AuthState { REFUSED }

interface AuthListener {
    fun onAuthStateChange(state: AuthState, code: Int)
}

interface AiListener {
    fun onResult(handleId: Int, outputData: List<AiResponse>, usrContext: Any?)

    fun onEvent(handleId: Int, event: Int, eventData: List<AiResponse>?, usrContext: Any?)
}

class AiResponse(val key: String, val value: ByteArray)

class AiHandle(val id: Int, val code: Int) {
    val isSuccess: Boolean get() = code == 0
}

class AiAudio private constructor(val encoding: String, val data: ByteArray, val status: AiStatus) {
    class Builder internal constructor() {
        private var encoding = ENCODING_DEFAULT
        private var data = ByteArray(0)
        private var status = AiStatus.CONTINUE

        fun encoding(encoding: String) = apply { this.encoding = encoding }
        fun data(data: ByteArray) = apply { this.data = data }
        fun status(status: AiStatus) = apply { this.status = status }
        fun valid() = AiAudio(encoding, data, status)
    }

    companion object {
        /** 16-bit little-endian PCM. */
        const val ENCODING_DEFAULT = "raw"

        @JvmStatic
        fun get(format: String) = Builder()
    }
}

class AiRequest private constructor(
    val texts: List<Triple<String, String, Int>>,
    val params: Map<String, Any>,
    val payload: AiAudio?,
) {
    class Builder internal constructor() {
        private val texts = mutableListOf<Triple<String, String, Int>>()
        private val params = mutableMapOf<String, Any>()
        private var payload: AiAudio? = null

        fun customText(key: String, value: String, index: Int) = apply { texts += Triple(key, value, index) }
        fun param(key: String, value: String) = apply { params[key] = value }
        fun param(key: String, value: Boolean) = apply { params[key] = value }
        fun payload(audio: AiAudio) = apply { payload = audio }
        fun build() = AiRequest(texts.toList(), params.toMap(), payload)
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
    private var active = emptyList<Int>()
    private var session: AiHandle? = null
    private var threshold = DEFAULT_THRESHOLD
    private var woken = false
    private var inputEnded = false
    private var nextId = 1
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
        if (params != null) report { listener.onAuthStateChange(AuthState.REFUSED, ERR_NO_LICENCE_SERVER) }
    }

    @Synchronized
    fun registerListener(ability: String, listener: AiListener) {
        listeners[ability] = listener
    }

    /** Reads each keyword file given under [key] (one keyword a line, options after ';') into its dataset index. */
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
        val loaded = datasets[key].orEmpty()
        if (!matches(ability)) return ERR_NOT_INIT
        if (indexes.any { it !in loaded }) return ERR_NO_DATA
        active = indexes.toList()
        return 0
    }

    @Synchronized
    fun start(ability: String, request: AiRequest, usrContext: Any?): AiHandle {
        if (!matches(ability)) return AiHandle(0, ERR_NOT_INIT)
        if (keywords().isEmpty()) return AiHandle(0, ERR_NO_DATA)
        threshold = (request.params["wdec_param_nCmThreshold"] as? String)
            ?.let { Regex("-?\\d+").findAll(it).lastOrNull()?.value?.toInt() } ?: DEFAULT_THRESHOLD
        woken = false
        inputEnded = false
        val handle = AiHandle(nextId++, 0)
        session = handle
        log("start session ${handle.id} threshold=$threshold")
        listeners[ability]?.let { report { it.onEvent(handle.id, EVENT_START, null, usrContext) } }
        return handle
    }

    /** Measures the written audio; a frame as loud as the threshold wakes once until the audio falls below it. */
    @Synchronized
    fun write(request: AiRequest, handle: AiHandle): Int {
        val audio = request.payload
        if (handle !== session || inputEnded || audio == null) return ERR_HANDLE
        inputEnded = audio.status == AiStatus.END
        val samples = ByteBuffer.wrap(audio.data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        if (samples.remaining() == 0) return 0
        var sum = 0.0
        while (samples.hasRemaining()) samples.get().toDouble().let { sum += it * it }
        val ncm = sqrt(sum / (audio.data.size / 2)).toInt()
        if (ncm < threshold) {
            woken = false
        } else if (!woken) {
            woken = true
            val keyword = keywords().first()
            val rlt = "{\"keyword\":\"$keyword\",\"ncm\":$ncm,\"ncmThresh\":$threshold}"
            log("wake $rlt")
            listeners[params!!.ability]?.let { report { it.onResult(handle.id, listOf(AiResponse("rlt", rlt.toByteArray())), null) } }
        }
        return 0
    }

    @Synchronized
    fun end(handle: AiHandle): Int {
        if (handle !== session) return ERR_HANDLE
        session = null
        log("end session ${handle.id}")
        listeners[params!!.ability]?.let { report { it.onEvent(handle.id, EVENT_END, null, null) } }
        return 0
    }

    @Synchronized
    fun unInit() {
        log("unInit")
        params = null
        session = null
        listeners.clear()
        datasets.clear()
        active = emptyList()
    }

    /** Engine log lines also go to the file at [path]. */
    @Synchronized
    fun setLogInfo(level: Int, mode: Int, path: String) {
        logFile = File(path).apply { parentFile?.mkdirs() }
    }

    private fun matches(ability: String) = params?.ability == ability

    /** The keywords of the chosen datasets, or of all loaded ones when none was chosen. */
    private fun keywords(): List<String> {
        val loaded = datasets[KEY_WORD].orEmpty()
        return (active.ifEmpty { loaded.keys.sorted() }).flatMap { loaded[it].orEmpty() }
    }

    private fun report(callback: () -> Unit) {
        mainHandler.post(callback)
    }

    private fun log(message: String) {
        Log.d(TAG, message)
        logFile?.let { runCatching { it.appendText("$message\n") } }
    }

    companion object {
        private const val TAG = "AiHelper"
        private const val KEY_WORD = "key_word"
        private const val DEFAULT_THRESHOLD = 1000
        private const val EVENT_START = 1
        private const val EVENT_END = 2
        private const val ERR_NOT_INIT = 18001
        private const val ERR_NO_DATA = 18002
        private const val ERR_HANDLE = 18003
        private const val ERR_NO_LICENCE_SERVER = 18004
        private val instance = AiHelper()

        @JvmStatic
        fun getInst() = instance
    }
}
