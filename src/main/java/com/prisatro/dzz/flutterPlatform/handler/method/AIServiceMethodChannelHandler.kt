/*
 * Exposes one Flutter MethodChannel call, initService, which stores a MAC address and then
 * configures and prepares GPTCentral with a channel string. The mac argument is checked before any
 * state is touched. A missing, blank or all-FF mac ends the call with INVALID_MAC and nothing is
 * saved. A blank or missing channel falls back to DEFAULT_CHANNEL, and an exception from the save
 * or either GPTCentral call is answered as INIT_SERVICE_FAILED.
 */
package com.prisatro.dzz.flutterPlatform.handler.method

import android.content.Context
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.core.GPTCentral
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * AI服务相关的Flutter MethodChannel处理器
 * 初始化服务
 */
object AIServiceMethodChannelHandler {
    private const val CHANNEL_NAME = "com.prisatro.dzz/ai_service_methods"
    private const val TAG = "AIServiceMethodHandler"

    private const val METHOD_INIT_SERVICE = "initService"

    private const val DEFAULT_CHANNEL = "310901ca7a7a05f8"
    /**
     * Treated as no real address, and the check ignores case, so ff:ff:ff:ff:ff:ff is refused too.
     */
    private const val DEFAULT_MAC = "FF:FF:FF:FF:FF:FF"

    fun registerWith(engine: FlutterEngine, context: Context) {
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                // Any other method name gets notImplemented.
                METHOD_INIT_SERVICE -> handleInitService(call, result)
                else -> result.notImplemented()
            }
        }
    }

    private fun handleInitService(call: MethodCall, result: MethodChannel.Result) {
        val mac = call.argument<String>("mac")?.trim().orEmpty()
        // Trimming before ifEmpty means a value of only spaces, such as "  ", also falls back to
        // DEFAULT_CHANNEL.
        val channel = call.argument<String>("channel")?.trim().orEmpty().ifEmpty { DEFAULT_CHANNEL }

        if (mac.isEmpty() || mac.equals(DEFAULT_MAC, ignoreCase = true)) {
            LogUtils.w(TAG, "initService skipped: invalid mac=\"$mac\"")
            result.error("INVALID_MAC", "mac is empty or default", null)
            return
        }

        try {
            // The mac is saved before initConfig and prepareGPTIfNeeded run.
            MmkvSettingsUtils.saveMacAddress(mac)

            LogUtils.d(TAG, "initService mac=$mac channel=$channel")
            GPTCentral.initConfig(channel)
            GPTCentral.prepareGPTIfNeeded()

            result.success(true)

        } catch (e: Exception) {
            LogUtils.e("initService failed", e)
            result.error("INIT_SERVICE_FAILED", e.message, null)
        }
    }
}
