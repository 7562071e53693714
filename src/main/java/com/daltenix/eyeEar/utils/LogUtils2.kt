/*
 * Writes a message to LogWriter and to Android logcat, but only when the message is non-empty and
 * AppConfig enables logging.
 */
package com.daltenix.eyeEar.utils

import android.util.Log
import com.daltenix.eyeEar.config.AppConfig
import com.blankj.utilcode.util.GsonUtils

object LogUtils2 {

    @JvmStatic
    fun log(message: String?, tag: String = "ACore_Log", error: Boolean? = false) {
        // Null or empty messages are dropped before any config lookup.
        if (message.isNullOrEmpty()) {
            return
        }
        if (AppConfig.get().isLogEnabled().not()) {
            return
        }
        try {
            // The file entry gets a fixed suffix on its tag, while logcat receives the plain tag.
            // The file write happens first.
            LogWriter.write(tag + "【ab_1.0.4.19】", message, LogWriter.LogLevel.INFO)
            // Both null and false go to debug level.
            when (error) {
                true -> {
                    Log.e(tag, message)
                }

                else -> {
                    Log.d(tag, message)
                }
            }
        } catch (e: Exception) {
            // If writing fails, the exception is serialized to JSON and written at ERROR level
            // under the plain tag.
            LogWriter.write(tag, GsonUtils.toJson(e), LogWriter.LogLevel.ERROR)
        }
    }
}
