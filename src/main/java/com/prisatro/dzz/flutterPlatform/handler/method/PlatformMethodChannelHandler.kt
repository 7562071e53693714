/*
 * Routes calls from a Flutter method channel to native handlers for app language, user data setup
 * and cleanup, logging, and the device hotspot dialog. registerWith must run first, because it
 * stores the application context that the language and clear-data handlers read; without that
 * context they reply with empty values or do nothing. The language is saved in shared preferences
 * exactly as Dart sent it. Both setAppLanguage and syncSavedAppLanguageToDeviceIfNeeded turn it
 * into an effective code, falling back to the system locale when it is empty, and push that code
 * to the Bluetooth device. The hotspot handler checks the connection, toggles the device hotspot
 * and records the dialog flags in a shared model store.
 */
package com.prisatro.dzz.flutterPlatform.handler.method

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.content.edit
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.bluetooth.objects.BKWifiMode
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.common.DBUtils
import com.prisatro.dzz.flutterPlatform.bridge.PlatformEventBridge
import com.prisatro.dzz.objects.QYBKNetworkTaskModel
import com.prisatro.dzz.utils.ModelStore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

object PlatformMethodChannelHandler {

    private const val TAG = "PlatformMethodChannelHandler"
    private const val CHANNEL_NAME = "com.prisatro.dzz/platform_methods"
    private const val PREFS_NAME = "app_prefs"
    private const val KEY_APP_LANGUAGE = "app_language_code"

    /** Application 级 Context，用于读写持久化设置（如界面语言） */
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    /**
     * Keeps the application context rather than the one passed in, so this singleton does not hold
     * an activity; calling it again replaces the context and registers a new channel on the given
     * engine.
     */
    fun registerWith(engine: FlutterEngine, context: Context) {
        appContext = context.applicationContext
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "setAppLanguage" -> handleSetAppLanguage(call.arguments, result)
                "getAppLanguage" -> handleGetAppLanguage(result)
                "userInfo" -> handleUserInfo(call.arguments, result)
                "clearAllUserData" -> handleClearAllUserData(call.arguments, result)
                "log" -> handleLog(result)
                "dialogConnectSsid" -> handleDialogConnectSsid(call.arguments, result)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Replies success with no value and does nothing else.
     */
    private fun handleLog(result: MethodChannel.Result) {
        result.success(null)
    }

    /**
     * A missing or non-map argument, or a missing userId, gives an empty ID, which is still passed
     * to the database check and saved as the user ID.
     */
    private fun handleUserInfo(args: Any?, result: MethodChannel.Result) {
        val map = args as? Map<*, *>
        val userId = map?.get("userId")?.toString().orEmpty()
        DBUtils.checkDB(userId)
        MmkvSettingsUtils.saveUserID(userId)
        result.success(null)
    }

    /**
     * If registerWith has not run, no data is cleared, but the call still reports success.
     */
    private fun handleClearAllUserData(args: Any?, result: MethodChannel.Result) {
        val map = args as? Map<*, *>
        val userId = map?.get("userId")?.toString().orEmpty()
        appContext?.let { DBUtils.clearAllUserData(it, userId) }
        result.success(null)
    }

    /**
     * Returns the stored code as saved, which is empty when no language was chosen; unlike the
     * setter, it does not resolve the system fallback.
     */
    private fun handleGetAppLanguage(result: MethodChannel.Result) {
        val ctx = appContext ?: run {
            result.success("")
            return
        }
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val code = prefs.getString(KEY_APP_LANGUAGE, "") ?: ""
        result.success(code)
    }

    private fun handleSetAppLanguage(args: Any?, result: MethodChannel.Result) {
        val ctx = appContext ?: run {
            result.success(null)
            return
        }
        // A non-string argument becomes an empty code, which clears the saved choice, so the
        // device then gets the system language.
        val code = (args as? String)?.trim().orEmpty()
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Saving before resolving keeps the user's raw choice in storage, while only the device
        // receives the fallback.
        prefs.edit { putString(KEY_APP_LANGUAGE, code) }
        val effectiveCode = resolveEffectiveLanguageCode(ctx, code)
        LogUtils.d(TAG, "handleSetAppLanguage: stored=$code effective=$effectiveCode")
        BluetoothSendHub.setLanguage(effectiveCode)
        result.success(null)
    }

    /** 使用已保存的界面语言（为空时使用系统语言）设置设备语言。 */
    fun syncSavedAppLanguageToDeviceIfNeeded() {
        // Does nothing until registerWith has stored a context.
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_APP_LANGUAGE, "")?.trim().orEmpty()
        val effectiveCode = resolveEffectiveLanguageCode(ctx, stored)
        LogUtils.d(TAG, "syncSavedAppLanguageToDeviceIfNeeded: stored=$stored effective=$effectiveCode")
        BluetoothSendHub.setLanguage(effectiveCode)
    }

    private fun handleDialogConnectSsid(arguments: Any?, result: MethodChannel.Result) {
        val isDeviceOnline = QYBluetoothCentral.sharedInstance.isConnected()
        // When the device is offline, Dart is told through a dialogInfo event and the call replies
        // false, without touching the hotspot or the model.
        if (!isDeviceOnline) {
            PlatformEventBridge.sendEvent("dialogInfo", mapOf("Info" to "设备未连接"))
            result.success(false)
            return
        }
        val map = DeviceMethodChannelHandler.asStringAnyMap(arguments)
        LogUtils.d(TAG, "DIALOG_CONNECT_SSID 需要弹窗 map=$map")
        // Missing or non-Boolean flags count as false.
        val isEnable = map["isEnable"] as? Boolean ?:false
        val isSyncAlbum = map["isSyncAlbum"] as? Boolean ?: false
        val isOTA = map["isOTA"] as? Boolean ?: false
        BluetoothSendHub.controlWiFi(BKWifiMode.Hotspot, isEnable)
        // Reuses the stored model when there is one, so its other fields survive; only these three
        // flags are overwritten before it is stored back.
        val networkTaskModel = ModelStore.get(QYBKNetworkTaskModel::class) ?: QYBKNetworkTaskModel()
        networkTaskModel.dialogConnectSsid = isEnable
        networkTaskModel.isSyncAlbum = isSyncAlbum
        networkTaskModel.isOTA = isOTA
        ModelStore.set(networkTaskModel, QYBKNetworkTaskModel::class)
        result.success(true)
    }

    /**
     * 已保存的语言代码为空时回退到系统语言。
     */
    private fun resolveEffectiveLanguageCode(context: Context, dartPassedCode: String): String {
        return dartPassedCode.ifEmpty { getSystemLanguageCode(context) }
    }

    /**
     * Example: zh-TW or zh-Hant-CN gives zh_Hant, zh-CN gives zh_Hans, fr-FR gives fr, and a
     * locale with a blank language gives en.
     */
    private fun getSystemLanguageCode(context: Context): String {
        val locale = currentSystemLocale(context)
        if (locale.language.equals("zh", ignoreCase = true)) {
            val script = locale.script
            val region = locale.country
            val isTraditional = script.equals("Hant", ignoreCase = true) ||
                region.equals("TW", ignoreCase = true) ||
                region.equals("HK", ignoreCase = true) ||
                region.equals("MO", ignoreCase = true)
            return if (isTraditional) "zh_Hant" else "zh_Hans"
        }
        return locale.language.ifBlank { "en" }
    }

    private fun currentSystemLocale(context: Context): Locale {
        val locales = context.resources.configuration.locales
        // Falls back to the JVM default locale when the configuration lists no locales.
        return if (locales.isEmpty) Locale.getDefault() else locales[0]
    }
}
