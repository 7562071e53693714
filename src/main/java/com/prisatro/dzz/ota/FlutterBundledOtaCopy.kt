/*
 * Copies the firmware image bundled in the Flutter assets to cache/fota/ota.fot. It tries each
 * candidate asset path in turn, returns the first copy that is not empty, and returns null when no
 * path yields data.
 */
package com.prisatro.dzz.ota

import android.content.Context
import com.qy.commonutils.common.LogUtils
import java.io.File
import java.io.FileOutputStream

/**
 * 将 Flutter 资源里的 ota.fot 拷贝到原生缓存目录，供蓝讯 FOTA 读取。
 * 主包内路径：flutter_assets/packages/le_echo_flutter/assets/resource/ota.fot
 */
object FlutterBundledOtaCopy {

    private const val TAG = "FlutterBundledOtaCopy"

    /** 按顺序尝试的资源路径。 */
    private val assetCandidates = listOf(
        "flutter_assets/packages/le_echo_flutter/assets/resource/ota.fot",
        "flutter_assets/assets/resource/ota.fot",
    )

    fun copyBundledOtaToCache(context: Context): File? {
        // If mkdirs fails here, FileOutputStream throws below, and the catch turns that into a
        // logged miss for each path.
        val dir = File(context.cacheDir, "fota")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val out = File(dir, "ota.fot")
        val app = context.applicationContext
        for (path in assetCandidates) {
            try {
                app.assets.open(path).use { input ->
                    FileOutputStream(out).use { output ->
                        input.copyTo(output)
                    }
                }
                // Every attempt writes to the same output file, so an empty asset falls through to
                // the next path. Only a file with some content ends the loop.
                if (out.length() > 0) {
                    return out
                }
            } catch (e: Exception) {
                LogUtils.d(TAG, "open $path: ${e.message}")
            }
        }
        return null
    }
}
