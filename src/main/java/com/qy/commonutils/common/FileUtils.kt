/*
 * Gives the app one place to resolve its storage folders and to read, write, join, re-encode and
 * decode files. Most folder getters pass a folder name to getFileDir, which prefers the app's
 * external files area and falls back to a path under the internal files folder. Those getters do
 * not create the fallback folder, so the getters that create files inside it rely on it already
 * existing. The byte, text and bitmap helpers share no state and can be called in any order. Most
 * helpers let IOException reach the caller.
 */
package com.qy.commonutils.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.channels.FileChannel
import java.nio.charset.Charset

object FileUtils {
    /**
     * Log tag used by saveBitmapFile1 and getEncoding.
     */
    private const val TAG = "FileUtils"

    fun getJLConvertImagePath(context: Context) = getFileDir(context, dir = "JLConvertImage")


    fun getShareDir(context: Context) = getFileDir(context, dir = "shareImage")

    fun getWatchPaths(context: Context) = getFileDir(context, dir = "watch")

    fun getWatchDialZip(context: Context, dialId: String) =
        File(getWatchPaths(context), "$dialId.zip")

    fun getFirmwareUpdate(context: Context) = getFileDir(context, dir = "firmware")

    fun getRemoteControl(context: Context) = getFileDir(context, dir = "remotecontrol")

    fun getAvatarFile(context: Context) = getInsideFilesDir(context, dir = "AvatarImage")

    fun getCameraOutFile(context: Context) = getFileDir(context, dir = "QYCamera")

    fun getAppLogFile(context: Context) = getFileDir(context, dir = "QYLog")

    fun getCustomWatchFile(context: Context) = getFileDir(context, dir = "CustomWatch")

    fun getUnzipWatchFile(context: Context) = getFileDir(context, dir = "UnzipWatch")

    fun getAIGCFile(context: Context) = getFileDir(context, dir = "AIGC")

    fun getNavi3dFile(context: Context) = getFileDir(context, "navi")

    fun getPhotoPreviewFile(context: Context) = getFileDir(context, "PhotoPreview")

    /**
     * Resolves a "logs" folder under the app's own root rather than under its files folder.
     */
    fun getWepayCertFile(context: Context): File {
        // Going two parents up from files/logs reaches the app root. When getExternalFileDir falls
        // back to filesDir/logs, this lands on the same folder as the else branch.
        val file =
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
                // With external storage, <external>/Android/data/<pkg>/files/logs becomes
                // <external>/Android/data/<pkg>/logs.
                getExternalFileDir(context, dir = "logs")?.parentFile!!.parentFile!!.absolutePath
            } else {
                context.filesDir.parentFile!!.absolutePath
            }

        return File(file + File.separator + "logs")
    }

    fun getRecordFile(context: Context) = getFileDir(context, dir = "Record")

    @Throws(IOException::class)
    fun getUnzipWatchFile(context: Context, dialId: String): File {
        val f = File(getFileDir(context, dir = "UnzipWatch"), dialId)
        f.delete()
        f.createNewFile()
        return f
    }

    fun getEBookFile(context: Context) = getFileDir(context, dir = "ebook")

    fun getPhotoAlbumFile(context: Context) = getFileDir(context, dir = "photoalbum")

    @Throws(IOException::class)
    fun getEBookFile(context: Context, name: String): File {
        val f = File(getFileDir(context, dir = "ebook"), name)
        f.delete()
        f.createNewFile()
        return f
    }

    @Throws(IOException::class)
    fun getPhotoAlbumFile(context: Context, name: String): File {
        val f = File(getFileDir(context, dir = "photoalbum"), name)
        f.delete()
        f.createNewFile()
        return f
    }

    fun getDragerLayoutFile(context: Context): File {
        return getFileDir(context, dir = "DragerLayout")
    }

    fun getDeviceCrashLogPath(context: Context): File {
        return getFileDir(context, dir = "DeviceCrashLog")
    }

    /**
     * The external folder is used only if it exists on disk. Otherwise the internal path is
     * returned without being created.
     */
    private fun getFileDir(context: Context, dir: String): File {
        val externalDir = getExternalFileDir(context, dir = dir)
        if (externalDir != null && externalDir.exists()) return externalDir
        return getInsideFilesDir(context, dir = dir)
    }

    private fun getInsideFilesDir(context: Context, dir: String): File {
        return File(context.filesDir.absolutePath + File.separator + dir)
    }

    private fun getExternalFileDir(context: Context, dir: String): File? {
        // getExternalFilesDir creates the folder when it returns one. A null result, such as when
        // storage is unavailable, falls back to the internal path.
        return context.getExternalFilesDir(dir) ?: getInsideFilesDir(context, dir = dir)
    }

    /**
     * read file content to byte array
     */
    @Throws(IOException::class)
    fun readFile2byte(filePath: String): ByteArray? {
        val file: File? = File(filePath)
        val f = when {
            file?.exists() == true -> file
            else -> null
        } ?: return null
        f.inputStream().use { fis ->
            ByteArrayOutputStream(f.length().toInt()).use { bos ->
                val buf = ByteArray(1024)
                var len: Int
                while ((fis.read(buf).also { len = it }) > 0) bos.write(buf, 0, len)
                return bos.toByteArray()
            }
        }
    }

    /**
     * read file content to byte array
     */
    @Throws(IOException::class)
    fun readFile2byte1(filePath: String): ByteArray? {
        val file: File? = File(filePath)
        val f = when {
            file?.exists() == true -> file
            else -> null
        } ?: return null
        f.inputStream().use { fis ->
            ByteArrayOutputStream(f.length().toInt()).use { bos ->
                val buf = ByteArray(1024 * 1024 * 4)
                var len: Int
                while ((fis.read(buf).also { len = it }) > 0) bos.write(buf, 0, len)
                return bos.toByteArray()
            }
        }
    }


    @Throws(IOException::class)
    fun combineFile(destPath: String, jpgPath: String, thumbnailPath: String, jsonStr: String) {
        val jpgFile = File(jpgPath)
        if (!jpgFile.exists()) return

        val thumbnailFile = File(thumbnailPath)
        if (!thumbnailFile.exists()) return

        val destFile = File(destPath)
        // The stream below is opened in append mode, so deleting first is what keeps old content
        // out of the result.
        if (destFile.exists()) destFile.delete()
        FileInputStream(jpgFile).use { fis ->
            FileOutputStream(destFile, true).use { fos ->
                val arr = ByteArray(4096)
                var len: Int
                while (fis.read(arr).also { len = it } > 0) {
                    fos.write(arr, 0, len)
                }
                FileInputStream(thumbnailFile).use { fis ->
                    while (fis.read(arr).also { len = it } > 0) {
                        fos.write(arr, 0, len)
                    }
                }
                // Non-ASCII characters cannot be encoded as US-ASCII and are replaced, so the
                // stored length counts bytes actually written.
                val encodeBefore = jsonStr.toByteArray(charset = Charsets.US_ASCII)
                fos.write(encodeBefore)
                fos.write("QY".toByteArray(Charsets.US_ASCII))
                // Only the low 16 bits are kept. A 300-byte JSON gives 0x01, 0x2C, and a
                // 70000-byte JSON would be recorded as 4464.
                fos.write(
                    byteArrayOf(
                        (encodeBefore.size shr 8 and 0xFF).toByte(),
                        (encodeBefore.size and 0xFF).toByte()
                    )
                )
                fos.flush()
                // The thumbnail is consumed here, so calling again with the same thumbnail path
                // returns early.
                thumbnailFile.delete()
            }
        }
    }

    @Throws(FileNotFoundException::class)
    fun readFile(path: String, charset: Charset): ByteArray {
        val sb = StringBuilder()
        File(path).bufferedReader(charset).use { reader ->
            reader.readLines().forEach {
                sb.append(it)
            }
        }
        return sb.toString().toByteArray(charset)
    }

    /**
     * read file content to byte array
     *
     * @param path file path
     * @return byte array
     */
    @Throws(FileNotFoundException::class)
    fun readFile(path: String): ByteArray {
        val sb = StringBuilder()
        File(path).bufferedReader(Charset.forName("ASCII")).use { reader ->
            reader.readLines().forEach {
                sb.append(it)
            }
        }
        return sb.toString().toByteArray(Charset.forName("ASCII"))
    }

    /**
     * read file content to String
     *
     * @param path file path
     * @return read result
     */
    @Throws(FileNotFoundException::class)
    fun readFileToString(path: String): String? {
        return with(File(path)) {
            when {
                exists() -> this
                else -> null
            }
        }?.inputStream()?.use { input ->
            input.readBytes().toString(Charsets.UTF_8)
        } ?: return null
    }

    /**
     * Empties the folder recursively but leaves the given folder in place. A plain file or an
     * unreadable folder gives a null listFiles result, so nothing happens.
     */
    fun deleteAllFiles(file: File) {
        file.listFiles()?.forEach { f ->
            when {
                f.isDirectory -> {
                    deleteAllFiles(f)
                    f.delete()
                }
                else -> f.delete()
            }
        }
    }

    /**
     * No error if the file is missing. The delete result is not checked.
     */
    fun deleteFile(path: String, fileName: String) {
        val f = File(path, fileName)
        if (f.exists()) {
            f.delete()
        }
    }

    @Throws(IOException::class)
    fun copyFile(`in`: InputStream, out: OutputStream) {
        `in`.use { input ->
            out.use { output ->
                input.copyTo(output, bufferSize = 1024)
            }
        }
    }

    @Throws(IOException::class)
    fun saveAsFileWriter(content: String, f: File, fileName: String) {
        if (!f.exists()) {
            f.mkdirs()
        }
        val file = File(f, fileName)
        if (file.exists()) {
            file.delete()
        } else {
            file.createNewFile()
        }
        FileWriter(file, true).use { it.write(content) }
    }

    /**
     * Takes the text after the last "/", so "a/b/c.txt" gives "c.txt" and a path with no slash is
     * returned whole.
     */
    fun getFileNameByPath(filePath: String?): String? {
        filePath ?: return null
        val index = filePath.lastIndexOf("/")
        if (index > -1) return filePath.substring(index + 1)
        return filePath
    }

    /**
     * Replaces the file with the given bytes. Returns false, after printing the stack trace, when
     * any IOException occurs, for example when the parent folder is missing.
     */
    fun writeBytes2File(path: String, content: ByteArray): Boolean {
        try {
            var f: File? = File(path)
            if (f?.exists() == true) {
                f.delete()
            }
            FileOutputStream(path).use {
                it.write(content)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    @Throws(IOException::class)
    fun saveData(path: String, bytes: ByteArray) {
        var file = File(path)
        if (!file.exists()) {
            createPath(path)
        }
        FileOutputStream(file, true).use {
            it.write(bytes)
        }
    }

    @Throws(IOException::class)
    fun saveData(path: String, content: String) {
        var file = File(path)
        if (!file.exists()) {
            createPath(path)
        }
        FileOutputStream(file, true).use {
            val encode = content.toByteArray(charset = Charset.forName("Unicode"))
            it.write(encode)
        }
    }

    @Throws(IOException::class)
    private fun createPath(path: String) {
        val parentFile = path.substring(0, path.lastIndexOf("/"))
        val file = File(path)
        val parent = File(parentFile)
        if (!file.exists()) {
            parent.mkdirs()
            file.createNewFile()
        }
    }

    @Throws(FileNotFoundException::class)
    fun getBitmapFromPath(path: String): Bitmap? {
        val file = File(path)
        if (!file.isFile) {
            return null
        }
        file.inputStream().use { fis ->
            val opt = BitmapFactory.Options()
            // RGB_565 stores two bytes per pixel and no alpha, halving memory compared with
            // ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565
            opt.inPurgeable = true
            opt.inInputShareable = true
            // The decoder rounds the sample size down to a power of two, so 5 acts as 4. A
            // 4000x3000 image decodes at about 1000x750.
            opt.inSampleSize = 5
            return BitmapFactory.decodeStream(fis, null, opt)
        }
    }

    /**
     * Same downsampled, 16-bit decode as getBitmapFromPath, reading by path. decodeFile returns
     * null when the file is missing or cannot be decoded.
     */
    fun getBitmap(path: String): Bitmap? {
        val opt = BitmapFactory.Options()
        opt.inPreferredConfig = Bitmap.Config.RGB_565
        opt.inPurgeable = true
        opt.inInputShareable = true
        opt.inSampleSize = 5
        return BitmapFactory.decodeFile(path, opt)
    }

    @Throws(IOException::class)
    fun saveBitmapFile(bitmap: Bitmap, path: String) {
        saveBitmapFile(bitmap, path, Bitmap.CompressFormat.PNG)
    }

    @Throws(IOException::class)
    fun saveBitmapFile(bitmap: Bitmap, path: String, format: Bitmap.CompressFormat) {
        var file = File(path)
        if (file.exists()) {
            file.delete()
        }
        file.parentFile?.mkdirs()
        file.createNewFile()
        BufferedOutputStream(FileOutputStream(file)).use { bos ->
            bitmap.compress(format, 100, bos)
            bos.flush()
        }
    }

    @Throws(IOException::class)
    fun saveBitmapFile1(bitmap: Bitmap, path: String, format: Bitmap.CompressFormat) {
        var file = File(path)
        if (file.exists()) {
            file.delete()
        }
        if (!file.parentFile.exists()) {
            Log.d(TAG, "saveBitmapFile1 mkdir parentFile: ${file.parentFile.absolutePath}")
            file.parentFile.mkdirs()
        }
        file.createNewFile()
        BufferedOutputStream(FileOutputStream(file)).use { bos ->
            bitmap.compress(format, 100, bos)
            bos.flush()
        }
    }

    /**
     * Renames within the same folder. "/sdcard/a/x.txt" with "y.txt" gives "/sdcard/a/y.txt". The
     * new path is returned whatever renameTo reports.
     */
    fun renameFile(srcFileAbsolutePath: String, destName: String): String {
        val file = File(srcFileAbsolutePath)
        val path = srcFileAbsolutePath.substring(0, srcFileAbsolutePath.lastIndexOf("/"))
        val destFileAbsolutePath =
            path + File.separator + destName
        val f = File(destFileAbsolutePath)
        file.renameTo(f)
        return destFileAbsolutePath
    }

    @Throws(IOException::class)
    fun getEBookPath(context: Context, path: String, name: String, code: String): String {
        // Below API 27 the charset "Unicode" is used; from API 27 on, "UnicodeLittleUnmarked".
        val charset =
            "Unicode".takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 } ?: "UnicodeLittleUnmarked"
        val file: File = getEBookFile(context, name)
        // getEBookFile has just created this empty file. FileOutputStream below recreates it after
        // the delete.
        if (file.exists()) {
            file.delete()
        }
        val br = when {
            TextUtils.equals(code, "UTF-8") -> InputStreamReader(
                FileInputStream(path),
                "utf-8"
            )
            TextUtils.equals(code, "UTF-16BE") -> InputStreamReader(
                FileInputStream(path),
                "utf-16be"
            )
            TextUtils.equals(code, "UTF-16LE") -> InputStreamReader(
                FileInputStream(path),
                "utf-16le"
            )
            TextUtils.equals(code, "GBK") -> InputStreamReader(FileInputStream(path), "GBK")
            else -> FileReader(File(path))
        }.buffered()
        // Both readers are opened before use, so if the output cannot be opened the input stream
        // stays open.
        val bw = OutputStreamWriter(FileOutputStream(file), charset).buffered()
        br.use { reader ->
            bw.use { writer ->
                var len: Int
                val buf = CharArray(4096)
                // Copies in 4096-char blocks until read returns -1.
                while (reader.read(buf).also { len = it } != -1) {
                    writer.write(buf, 0, len)
                }
            }
        }
        return file.absolutePath
    }

    @Throws(IOException::class)
    fun getEBookPath(context: Context, path: String, name: String): String {
        val charset =
            "Unicode".takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 } ?: "UnicodeLittleUnmarked"
        val file: File = getEBookFile(context, name)
        if (file.exists()) {
            file.delete()
        }
        val br = FileReader(File(path)).buffered()
        val bw = OutputStreamWriter(FileOutputStream(file), charset).buffered()
        br.use { reader ->
            bw.use { writer ->
                var len: Int
                val buf = CharArray(4096)
                while (reader.read(buf).also { len = it } != -1) {
                    writer.write(buf, 0, len)
                }
            }
        }
        return file.absolutePath
    }

    /**
     * 读取文本文件编码格式
     * java判断文件编码格式方法
     */
    @Throws(IOException::class)
    fun getEncoding(file: File): String {
        var encode = "UTF-8"
        file.inputStream().use { fis ->
            fis.buffered().use { ins ->
                ins.mark(4)
                val first3Bytes = ByteArray(3)
                ins.read(first3Bytes)
                ins.reset()
                Log.d(TAG, "[getEncoding] code: ${ByteUtils.byteToString(first3Bytes)}")
                if (first3Bytes[0] == 0xEF.toByte() && first3Bytes[1] == 0xBB.toByte()
                    && first3Bytes[2] == 0xBF.toByte()
                ) {
                    encode = "UTF-8"
                } else if (first3Bytes[0] == 0xFF.toByte() && first3Bytes[1] == 0xFE.toByte()) {
                    encode = "UTF-16LE"
                } else if (first3Bytes[0] == 0xFE.toByte() && first3Bytes[1] == 0xFF.toByte()) {
                    encode = "UTF-16BE"
                } else if (first3Bytes[0] == 0xFF.toByte() && first3Bytes[1] == 0xFF.toByte()) {
                    encode = "UTF-16LE"
                }
            }
        }
        return encode
    }

    @Throws(IOException::class)
    fun mergeMultiFiles(destinationFile: File, filesToMerge: List<File>) {
        destinationFile.createNewFile()
        FileOutputStream(destinationFile, true).use { fos ->
            val outChannel: FileChannel = fos.channel

            for (fileToMerge in filesToMerge) {
                FileInputStream(fileToMerge).use { fis ->
                    fis.channel.use { inChannel ->
                        outChannel.transferFrom(inChannel, outChannel.size(), inChannel.size())
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    fun combineFile(destFile: File, fileList: List<File>) {
        if (fileList.isNotEmpty()) {
            if (destFile.exists()) {
                destFile.delete()
            }
            FileOutputStream(destFile, true).use { fos ->
                fileList.forEach { file ->
                    file.inputStream().use { fis ->
                        fis.copyTo(fos, bufferSize = 4096)
                    }
                }
                fos.flush()
            }
        }
    }

    // 获取会议 HTML 文件
    fun getMeetingHtmlFile(context: Context, fileName: String): File {
        var legalFileName = "meeting_mind_$fileName.html"
        return getMeetingFile(context, legalFileName)
    }

    @Throws(IOException::class)
    fun writeHtmlToMeetingDir(context: Context, htmlContent: String, fileName: String): File {
        var legalFileName =  "meeting_mind_$fileName.html"
        val htmlFile = getMeetingFile(context, legalFileName)
        // try-with-resources 风格的文件流管理
        FileOutputStream(htmlFile).use { fileOutputStream ->
            OutputStreamWriter(fileOutputStream, "UTF-8").use { outputStreamWriter ->
                BufferedWriter(outputStreamWriter).use { writer ->
                    writer.write(htmlContent)
                    writer.flush()
                }
            }
        }

        return htmlFile
    }


    /**
     * Uses the Meeting folder under the external Documents files area, or under the cache folder
     * if that area is unavailable. Throws IOException if the folder cannot be created. The
     * returned file itself is not created.
     */
    fun getMeetingFile(context: Context, fileName: String): File {
        // Meeting 目录
        val qyDirName = "Meeting"
        val meetingDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let { baseDir ->
            File(baseDir, qyDirName)
        } ?: run {
            val cacheDir = File(context.cacheDir, qyDirName)
            cacheDir
        }

        // 确保目录存在
        if (!meetingDir.exists()) {
            val created = meetingDir.mkdirs()
            if (!created) {
                throw IOException("无法创建 $qyDirName 目录：${meetingDir.absolutePath}")
            }
        }

        // 返回目录下的文件
        return File(meetingDir, fileName)
    }


}
