package com.daltenix.eyeEar.utils

import com.blankj.utilcode.util.PathUtils
import java.io.File

/**
 * Prepares the SDK's folders in the app's external cache: logs for the sent audio and app_logs for
 * the log file and the received audio.
 */
object AppBootstrap {
    fun initialize() {
        val cache = PathUtils.getExternalAppCachePath()
        if (cache.isEmpty()) return
        File(cache, "logs").mkdirs()
        File(cache, "app_logs").mkdirs()
    }
}
