package com.daltenix.eyeEar.config

import android.content.Context
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.StsUploadModel

/**
 * The SDK's one settings store, kept in the app's shared preferences so it outlives the process:
 * the init result (KeyResult), the cloud-task keys, the service addresses, the QQ Music app id and
 * the debug switches.
 */
class AppConfig private constructor() {

    companion object {
        private val instance by lazy { AppConfig() }

        @JvmStatic
        fun get(): AppConfig = instance
    }

    /**
     * The service's addresses: the HTTP API's base URL and the image-recognition endpoint. wsUrl is
     * the session URL of the current init result.
     */
    data class ServerConfig(
        val apiBaseUrl: String = "",
        val imageRecognitionUrl: String = "",
        val wsUrl: String? = null,
    )

    /**
     * Keys of the cloud tasks: the register reply's access and refresh keys and the upload
     * credentials. mac and xdDeviceId are those of the current init result.
     */
    data class LocalConfig(
        val mac: String = "",
        val xdDeviceId: String = "",
        val refreshKey: String = "",
        val accessKey: String = "",
        val stsUploadModel: StsUploadModel? = null,
        val stsUploadModelOverseas: StsUploadModel? = null,
    )

    /** The app ids the integrating app registered with third parties. */
    data class AppIdConfig(val qqMusic: QqMusic? = null) {
        data class QqMusic(val android: Platform? = null)
        data class Platform(val appId: String = "", val privateKey: String = "")
    }

    private val prefs by lazy { Utils.getApp().getSharedPreferences("eye_ear_config", Context.MODE_PRIVATE) }

    @Volatile
    var keyResult: KeyResult = read("keyResult", KeyResult())
        private set
    @Volatile
    private var local: LocalConfig = read("local", LocalConfig())
    @Volatile
    private var server: ServerConfig = read("server", ServerConfig())
    @Volatile
    private var appId: AppIdConfig = read("appId", AppIdConfig())

    private inline fun <reified T> read(key: String, default: T): T =
        prefs.getString(key, null)?.let { GsonUtils.fromJson(it, T::class.java) } ?: default

    private fun write(key: String, value: Any) = prefs.edit().putString(key, GsonUtils.toJson(value)).apply()

    fun saveKeyResult(result: KeyResult) {
        keyResult = result
        write("keyResult", result)
    }

    fun getConfig(): LocalConfig = local.copy(mac = keyResult.mac ?: "", xdDeviceId = keyResult.deviceId ?: "")

    fun update(config: LocalConfig) {
        local = config
        write("local", config)
    }

    fun serverConfig(): ServerConfig = server.copy(wsUrl = keyResult.wsUrl)

    fun setServerConfig(config: ServerConfig) {
        server = config
        write("server", config)
    }

    fun getAppId(): AppIdConfig = appId

    fun setAppId(config: AppIdConfig) {
        appId = config
        write("appId", config)
    }

    fun setLogging(enabled: Boolean) = prefs.edit().putBoolean("logging", enabled).apply()

    fun isLogEnabled(): Boolean = prefs.getBoolean("logging", false)

    /** The GPT debug switch. */
    fun setEnabled(enabled: Boolean) = prefs.edit().putBoolean("gptDebug", enabled).apply()

    fun setFlags(saveSent: Boolean, saveReceived: Boolean) =
        prefs.edit().putBoolean("saveSent", saveSent).putBoolean("saveReceived", saveReceived).apply()

    fun isSaveSentAudio(): Boolean = prefs.getBoolean("saveSent", false)

    fun isSaveReceivedAudio(): Boolean = prefs.getBoolean("saveReceived", false)
}
