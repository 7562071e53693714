/*
 * Authorizes the device with a backend and stores the resulting keys in AppConfig, from one
 * process-wide instance. init records the device identity, asks EventReporter for the init
 * response, decodes its payload with CodecUtils and, if Azure credentials are absent, fetches them
 * in a second request before saving a merged KeyResult. Outcomes reach the caller through the
 * onSuccess and onFailed callbacks, not return values. The other methods forward settings to
 * AppConfig or pass a token refresh result to a callback.
 */
package com.daltenix.eyeEar.cores

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.OverseasConfigModel
import com.daltenix.eyeEar.data.WSRefreshTokenResult
import com.daltenix.eyeEar.data.WrapResult
import com.daltenix.eyeEar.helpers.CloudTaskManager
import com.daltenix.eyeEar.helpers.EventReporter
import com.daltenix.eyeEar.utils.CodecUtils
import com.daltenix.eyeEar.utils.LogUtils2
import com.blankj.utilcode.util.GsonUtils
import java.util.Locale

class CoreManager {
    companion object {
        /**
         * Resolved lazily on the first get(), so Singletons.manager is created once and every
         * caller shares that instance.
         */
        private val instance: CoreManager by lazy { Singletons.manager }

        fun get(): CoreManager = instance
    }

    object Singletons {
        val manager: CoreManager = CoreManager()
    }

    suspend fun init(
        body: InitBody,
        onSuccess: (oversea: Int) -> Unit,
        onFailed: (message: String) -> Unit
    ) {
        var message = ""
        try {
            val json = GsonUtils.toJson(body)
            LogUtils2.log("start init: $json")
            // Saved before the request so that saved, read afterwards, can restore mac and channel
            // when the decoded key result is written over them.
            AppConfig.get().saveKeyResult(KeyResult(mac = body.mac, channel = body.channel, type = body.type))
            EventReporter.get().prepare()
            val result = EventReporter.get().requestInit(body)
            val saved = AppConfig.get().keyResult
            // When the request returns null, onFailed is invoked.
            if (result != null) {
                val resultJson = GsonUtils.toJson(result)
                // Round-trips through JSON so whatever type requestInit returns is read as a
                // WrapResult with code, message and data.
                val res = GsonUtils.fromJson(resultJson, WrapResult::class.java)
                if (res.code == 0) {
                    // A null data field is passed as an empty string, and an empty decode result
                    // goes to onFailed instead of being parsed.
                    val plain = CodecUtils.decode(res.data ?: "")
                    if (plain.isNotEmpty()) {
                        val keyResult =
                            GsonUtils.fromJson(plain, KeyResult::class.java)
                        if (keyResult.azureApiKey.isNullOrEmpty() || keyResult.azureArea.isNullOrEmpty()) {
                            // Azure credentials are missing from the key result, so request them separately
                            val params = mapOf(
                                "ak" to keyResult.overSeaAk,
                                "sn" to keyResult.deviceId,
                                "language" to Locale.getDefault().language
                            )
                            val azureConfig = EventReporter.get().requestAzureConfig(params)
                            // If the response or its rows are null, the API key is saved empty and
                            // the area takes message, which has not been assigned on this path.
                            LogUtils2.log("area = ${azureConfig?.rows?.area}")
                            // Both branches keep the decoded fields but take deviceMac and type
                            // from the request body and mac and channel from the values stored
                            // before the request.
                            AppConfig.get().saveKeyResult(
                                keyResult.copy(
                                    deviceMac = body.mac,
                                    mac = saved.mac,
                                    channel = saved.channel,
                                    overseasConfig = OverseasConfigModel(
                                        azureConfig?.rows?.azureApiKey ?: "",
                                        azureConfig?.rows?.area ?: message
                                    ),
                                    type = body.type
                                )
                            )
                        } else {
                            AppConfig.get().saveKeyResult(
                                keyResult.copy(
                                    deviceMac = body.mac,
                                    mac = saved.mac,
                                    channel = saved.channel,
                                    overseasConfig = OverseasConfigModel(
                                        keyResult.azureApiKey ?: "",
                                        keyResult.azureArea ?: message
                                    ),
                                    type = body.type
                                )
                            )
                        }
                        // onSuccess runs before device registration, and an exception thrown from
                        // it is caught by the outer handler and reported through onFailed.
                        onSuccess.invoke(keyResult.oversea)
                        LogUtils2.log("授权成功")
                        // A registration failure is only logged, since authorization has already
                        // been reported as successful.
                        try {
                            CloudTaskManager.get().registerDevice(body.mac)
                        } catch (ex: Exception) {
                            LogUtils2.log("注册失败")
                            ex.printStackTrace()
                            LogUtils2.log(ex.printStackTrace().toString())
                        }
                    } else {
                        onFailed.invoke("解码失败")
                    }
                } else {
                    message = res.message ?: ""
                    // Uses the server's message, or a text that includes the raw response JSON
                    // when the server gave none.
                    onFailed.invoke(message.ifEmpty {
                        "初始化失败, ${resultJson}"
                    })
                }
            } else {
                onFailed.invoke("初始化失败")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Exceptions from serialization, either request or decoding end here, and the text
            // uses the exception message or its toString when the message is null.
            onFailed.invoke("初始化失败: ${ex.message ?: ex.toString()}")
        }
    }

    /**
     * This and the next two setters keep no state here and forward straight to AppConfig.
     */
    fun setLogging(enabled: Boolean) {
        AppConfig.get().setLogging(enabled)
    }

    fun setEnabled(enabled: Boolean) {
        AppConfig.get().setEnabled(enabled)
    }

    fun setFlags(usingBluetooth: Boolean, toBackup: Boolean) {
        AppConfig.get().setFlags(usingBluetooth, toBackup)
    }

    suspend fun refreshToken(expires: Long, onResult: (WSRefreshTokenResult) -> Unit) {
        try {
            // If refreshToken throws, the error is only logged and onResult is never called.
            onResult(EventReporter.get().refreshToken(expires))
        } catch (ex: Exception) {
            LogUtils2.log(ex.printStackTrace().toString())
        }
    }
}
