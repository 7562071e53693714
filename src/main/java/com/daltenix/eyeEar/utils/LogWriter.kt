/*
 * Each write opens the log file afresh, adds one timestamped line and closes it.
 */
package com.daltenix.eyeEar.utils

import com.blankj.utilcode.util.PathUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends log lines to app_logs/eye_ear.log in the app's external cache.
 */
object LogWriter {
    enum class LogLevel { INFO, ERROR }

    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun write(tag: String, message: String, level: LogLevel) {
        val file = File(PathUtils.join(PathUtils.getExternalAppCachePath(), "app_logs/eye_ear.log"))
        file.parentFile?.mkdirs()
        file.appendText("${time.format(Date())} ${level.name} $tag: $message\n")
    }
}
