package com.qy.commonutils.common

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException

/**
 * Arguments are joined with spaces, and null becomes "null".
 */
internal fun FTPLog(vararg args: Any?) {
    val message = args.joinToString(" ")
    LogUtils.d("FTPManager $message")
}

internal fun FTPELog(vararg args: Any?) {
    val message = args.joinToString(" ")
    LogUtils.e("FTPManager $message")
}

/**
 * When getExternalFilesDir returns null, cacheDir/Album is used instead.
 */
fun createAlbumLocalFile(context: Context, fileName: String): File {
    // 相册目录：Pictures/Album（本地私有）
    val albumDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let {
        File(it, "Album")
    } ?: File(context.cacheDir, "Album") // 后备缓存路径

    // 确保目录存在
    if (!albumDir.exists() && !albumDir.mkdirs()) {
        throw IOException("无法创建目录：${albumDir.absolutePath}")
    }

    // Only the path is built. The file itself is not created here.
    return File(albumDir, fileName)
}
