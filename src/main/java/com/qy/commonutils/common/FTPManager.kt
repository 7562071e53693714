/*
 * Lists, downloads, uploads and deletes files on one FTP server, and saves downloads under the
 * app's Pictures/Album folder. The server address, credentials and remote folder are shared
 * fields: connect or addUploadTasks sets them, and every later task reads them. Each add*Tasks
 * call fills a queue; its startNext* method runs the item at the queue's index on the executor.
 * The result is then posted to the main thread, where the callback fires, the index advances and
 * the next item starts, so each queue processes items strictly one after another. The listeners
 * are also single shared fields, and the latest add*Tasks call replaces them for every queue.
 */
package com.qy.commonutils.common

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.net.toUri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.io.CopyStreamEvent
import org.apache.commons.net.io.CopyStreamListener

/**
 * Joins all arguments with single spaces, prefixes "FTPManager" and passes the line to LogUtils.d.
 * A null argument appears as "null".
 */
internal fun FTPLog(vararg args: Any?) {
    val message = args.joinToString(" ")
    LogUtils.d("FTPManager $message")
}

/**
 * Same joining and prefix as FTPLog, sent through LogUtils.e.
 */
internal fun FTPELog(vararg args: Any?) {
    val message = args.joinToString(" ")
    LogUtils.e("FTPManager $message")
}

/**
 * Resolves Pictures/Album under the app's external files directory, or cacheDir/Album when
 * getExternalFilesDir returns null, and creates the folder if needed. Only the folder is created,
 * not the returned File. A later FileOutputStream overwrites any existing file of that name.
 * Throws IOException when the folder cannot be made.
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

    return File(albumDir, fileName)
}

object FTPManager {

    /**
     * Connection settings shared by every task. connect and addUploadTasks overwrite them; the
     * download and delete tasks only read them.
     */
    private var hostname: String = ""
    private var port = 21
    private var username: String = ""
    private var password: String = ""
    private var remotePath: String = "/"

    /**
     * Counts items that were both downloaded and deleted remotely in the current
     * download-and-delete run. It is reported to doneListener and then reset to 0.
     */
    private var successCount = 0

    /**
     * add*Tasks fills these queues on the calling thread, and every index increment happens inside
     * a mainHandler post. An is* flag becomes true once its queue's first item is dispatched. It
     * returns to false, with the index reset to 0, when the index reaches the queue's end.
     */
    private val downloadQueue = LinkedList<FileItem>()
    private val uploadQueue = LinkedList<FileItem>()
    private val deleteQueue = LinkedList<FileItem>()
    private var downloadIndex = 0
    private var uploadIndex = 0
    private var deleteIndex = 0
    private var isDownloading = false
    private var isUploading = false
    private var isDeleting = false

    private const val CONNECT_TIMEOUT = 10000 // 10s
    private const val DATA_TIMEOUT = 60000 // 60 s
    private const val MAX_CONCURRENT_DOWNLOADS = 3
    /**
     * Three worker threads, but each queue submits its next job only after the previous job has
     * reported back. So at most one transfer per queue runs at a time, while the download, upload
     * and delete queues can overlap.
     */
    private val executor = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS)

    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    private var lastConnectionErrorTime : Long = 0
    /**
     * A failure in connect is logged at most once per 2000 ms window. The failure callback is
     * still posted for every attempt.
     */
    private const val ERROR_DEBOUNCE_INTERVAL  = 2000

    /**
     * Posted callbacks read these fields when they run, not when the transfer started. A newer
     * add*Tasks call therefore redirects the remaining reports of a running queue.
     */
    private var progressListener: ((current: Int, total: Int, currentBytes: Long, totalBytes: Long, progress: Double) -> Unit)? = null
    private var successListener: ((current: Int, total: Int, item: FileItem, uri: Uri?) -> Unit)? = null
    private var failListener: ((current: Int, total: Int, exception: Exception) -> Unit)? = null
    private var doneListener: ((successCount: Int, total: Int) -> Unit)? = null

    /**
     * Session kept open between items of a download-and-delete run. startNextDownloadAndDelete
     * sets it and closeFtpConnection clears it.
     */
    private var sharedFtpClient: FTPClient? = null
    /**
     * Stores the settings before the background thread starts, so later tasks use them even if
     * this login fails. The listing runs on a new thread, not the executor and without the task
     * timeouts, and it skips directories. The file list or the exception is posted to callback on
     * the main thread.
     */
    fun connect(
        host: String,
        port: Int,
        path: String = "/",
        user: String,
        password: String,
        callback: (Result<List<FileItem>>) -> Unit
    ) {
        this.hostname = host
        this.port = port
        this.remotePath = path
        this.username = user
        this.password = password

        FTPLog("⌛️ 连接ftp")
        Thread {
            var ftpClient: FTPClient? = null
            try {
                ftpClient = FTPClient().apply {
                    connect(hostname, port)
                    // A rejected login becomes an exception, so the caller gets Result.failure
                    // rather than an empty list.
                    if (!login(username, password)) throw Exception("登录失败")
                    enterLocalPassiveMode()
                    setFileType(FTP.BINARY_FILE_TYPE)
                }

                val files = mutableListOf<FileItem>()
                for (file in ftpClient.listFiles(remotePath)) {
                    if (file.isDirectory) continue
                    // Type comes from the text after the last dot, lowercased: "A.JPG" gives
                    // IMAGE, and a name without a dot gives an empty extension and OTHER. path
                    // stays null because the file exists only on the server.
                    val fileItem = FileItem(
                        name = file.name,
                        path = null,
                        type = file.name.substringAfterLast(".", "").lowercase(Locale.getDefault()).let { ext ->
                            when (ext) {
                                "jpg", "png", "gif", "jpeg" -> FileType.IMAGE
                                "avi", "mov", "mp4" -> FileType.VIDEO
                                "wav", "mp3" -> FileType.RECORD
                                else -> FileType.OTHER
                            }
                        },
                        size = file.size,
                        date = file.name.split(".").firstOrNull()
                            ?.takeIf { it.length == 14 }
                            ?.let {
                                //yyyyMMddHHmmss
                                val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                                // Only when the part before the first dot has exactly 14
                                // characters is it read as yyyyMMddHHmmss in GMT+8. Any other
                                // name, or text that fails to parse, gets the current time.
                                format.timeZone = TimeZone.getTimeZone("GMT+8") // 设置为中国标准时间
                                try {
                                    format.parse(it) ?: Date()
                                } catch (e: ParseException) {
                                    e.printStackTrace()
                                    Date()
                                }
                            } ?: Date()
                    )
                    files.add(fileItem)
                    FTPLog("✅ 文件目录:" + fileItem.name)
                }

                FTPLog("📁 FTP文件总数:" + files.size)

                // disconnect in finally still runs after this logout, and also on every failure
                // path, including failures before login.
                ftpClient.logout()
                mainHandler.post { callback(Result.success(files)) }

            } catch (e: Exception) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastConnectionErrorTime > ERROR_DEBOUNCE_INTERVAL) {
                    FTPELog("❌ ftp 连接失败:${e.message}")
                    lastConnectionErrorTime = currentTime
                }

                mainHandler.post { callback(Result.failure(e)) }
            } finally {
                try {
                    ftpClient?.disconnect()
                } catch (e: IOException) {
                    // ignore
                }
            }
        }.start()
    }


    /**
     * Ignored while a download or download-and-delete run is active, because both use
     * downloadQueue and downloadIndex. Replaces the shared listeners. An empty list finishes at
     * once without any callback.
     */
    fun addDownloadTasks(
        files: List<FileItem>,
        listener: ((current: Int, total: Int, currentBytes: Long, totalBytes: Long, progress: Double) -> Unit)? = null,
        success: ((current: Int, total: Int, item: FileItem, uri: Uri?) -> Unit)? = null,
        failure: ((current: Int, total: Int, exception: Exception) -> Unit)? = null
    ) {
        if (isDownloading) return

        downloadQueue.clear()
        downloadQueue.addAll(files)
        progressListener = listener
        successListener = success
        failListener = failure
        startNextDownload()
    }

    private fun startNextDownload() {
        // The end of the queue resets the index, so the next run starts from item 0. No completion
        // callback fires here, unlike in the download-and-delete variant.
        if (downloadIndex >= downloadQueue.size) {
            FTPLog("✅ 所有文件下载完成")
            downloadQueue.clear()
            isDownloading = false
            downloadIndex = 0
            return
        }

        isDownloading = true
        val fileItem = downloadQueue[downloadIndex]
        // The local file is prepared on the current thread before the job is submitted. An
        // IOException from createAlbumLocalFile therefore propagates from this call, not through
        // failListener.
        val localFile = createAlbumLocalFile(ContextHolder.context, localFileName(fileItem.name))
        FTPLog("⬇️ 正在下载:${fileItem.name}")

        executor.execute {
            var ftpClient: FTPClient? = null
            var fos: BufferedOutputStream? = null

            try {
                // Each item opens and closes its own session, with a 10 s connect timeout and a 60
                // s socket timeout.
                ftpClient = FTPClient().apply {
                    connectTimeout = CONNECT_TIMEOUT
                    defaultTimeout = DATA_TIMEOUT
                    connect(hostname, port)
                    login(username, password)
                    enterLocalPassiveMode()
                    setFileType(FTP.BINARY_FILE_TYPE)
                }

                val remoteFilePath = buildRemoteFilePath(remotePath, fileItem.name)
                fos = BufferedOutputStream(FileOutputStream(localFile))

                ftpClient.setCopyStreamListener(object : CopyStreamListener {
                    override fun bytesTransferred(totalBytesTransferred: Long,  bytesTransferred: Int, streamSize: Long) {
                        // Progress is a two-decimal fraction of fileItem.size, not a percent. For
                        // example, 512 of 1024 bytes gives 0.5 × 100 = 50, rounded to 50, then /
                        // 100.0 = 0.5.
                        val progress =
                            (totalBytesTransferred.toDouble() / fileItem.size * 100).roundToInt() / 100.0
                        mainHandler.post {
                            progressListener?.invoke(
                                downloadIndex,
                                downloadQueue.size,
                                totalBytesTransferred,
                                fileItem.size,
                                progress
                            )
                        }
                    }

                    override fun bytesTransferred(event: CopyStreamEvent) {}
                })

                // A false result becomes an exception, so the partial file is removed and
                // failListener runs.
                val result = ftpClient.retrieveFile(remoteFilePath, fos)
                fos.flush()
                fos.close()
                ftpClient.logout()

                if (!result) {
                    throw Exception("下载失败：${remoteFilePath}")
                }

                FTPLog("✅ 文件 ${fileItem.name} 下载成功")
                mainHandler.post {
                    successListener?.invoke(downloadIndex, downloadQueue.size, fileItem, localFile.toUri())
                    downloadIndex++
                    startNextDownload()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FTPELog("❌ 文件 ${fileItem.name} 下载失败: ${e.message}")
                // The partial local file is deleted only if the output stream was opened. If
                // FileOutputStream itself failed, fos is still null and nothing is deleted.
                runCatching { fos?.close() }
                if (fos != null) localFile.delete()
                mainHandler.post {
                    failListener?.invoke(downloadIndex, downloadQueue.size, e)
                    downloadIndex++
                    startNextDownload()
                }
            } finally {
                try {
                    ftpClient?.setCopyStreamListener(null)
                    ftpClient?.disconnect()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Keeps only the last path component, so "dir/sub/a.jpg" is saved as "a.jpg".
     */
    private fun localFileName(name: String): String = File(name).name

    /**
     * An empty or "/" remote path yields the bare name, relative to the login directory. Otherwise
     * one slash joins them: "/pics" and "/pics/" both give "/pics/a.jpg".
     */
    private fun buildRemoteFilePath(path: String, fileName: String): String {
        return if (path.isNotEmpty() && path != "/") {
            if (path.endsWith("/")) "$path$fileName" else "$path/$fileName"
        } else {
            fileName
        }
    }

    /**
     * Uses the same queue and guard as addDownloadTasks. done fires once when the run ends, with
     * the count of fully completed items and the queue size. An empty list calls done(0, 0) at
     * once on the calling thread.
     */
    fun addDownloadAndDeleteTasks(
        files: List<FileItem>,
        listener: ((current: Int, total: Int, currentBytes: Long, totalBytes: Long, progress: Double) -> Unit)? = null,
        success: ((current: Int, total: Int, item: FileItem, uri: Uri?) -> Unit)? = null,
        failure: ((current: Int, total: Int, exception: Exception) -> Unit)? = null,
        done: ((successCount: Int, total: Int) -> Unit)? = null
    ) {
        if (isDownloading) return
        downloadQueue.clear()
        downloadQueue.addAll(files)
        progressListener = listener
        successListener = success
        failListener = failure
        doneListener = done
        startNextDownloadAndDelete()
    }

    private fun startNextDownloadAndDelete() {
        if (downloadIndex >= downloadQueue.size) {
            FTPLog("✅ 所有文件下载并删除完成")

            // Called before the queue is cleared, so downloadQueue.size still equals the run's
            // total. The shared session is then closed.
            doneListener?.invoke(successCount, downloadQueue.size)
            downloadQueue.clear()
            isDownloading = false
            downloadIndex = 0
            successCount = 0
            closeFtpConnection()
            return
        }

        isDownloading = true
        val fileItem = downloadQueue[downloadIndex]
        val localFile = createAlbumLocalFile(ContextHolder.context, localFileName(fileItem.name))
        FTPLog("⬇️ 正在下载:${fileItem.name}")

        executor.execute {
            var fos: BufferedOutputStream? = null
            var ftpClient: FTPClient? = null
            var downloaded = false

            try {
                // Reuse the shared connection while it is still open
                if (sharedFtpClient == null || !sharedFtpClient!!.isConnected) {
                    ftpClient = FTPClient().apply {
                        connectTimeout = CONNECT_TIMEOUT
                        defaultTimeout = DATA_TIMEOUT
                        // Data transfers give up after 10 s, shorter than the 60 s default
                        // timeout.
                        dataTimeout = Duration.ofSeconds(10)
                        connect(hostname, port)
                        FTPLog("🔌 FTP连接已建立: $hostname:$port")

                        val loginResult = login(username, password)
                        FTPLog("🔐 FTP登录结果: $loginResult")

                        enterLocalPassiveMode()
                        setFileType(FTP.BINARY_FILE_TYPE)
                    }
                    sharedFtpClient = ftpClient
                } else {
                    ftpClient = sharedFtpClient
                }

                val remoteFilePath = buildRemoteFilePath(remotePath, fileItem.name)
                FTPLog("📁 准备下载远程文件: $remoteFilePath")

                //local File
                fos = BufferedOutputStream(FileOutputStream(localFile))

                ftpClient?.setCopyStreamListener(object : CopyStreamListener {
                    override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int, streamSize: Long) {
                        val progress = (totalBytesTransferred.toDouble() / fileItem.size * 100).roundToInt() / 100.0
                        mainHandler.post {
                            progressListener?.invoke(
                                downloadIndex, downloadQueue.size, totalBytesTransferred, fileItem.size, progress
                            )
                        }
                    }

                    override fun bytesTransferred(event: CopyStreamEvent) {}
                })

                // result is null only when ftpClient is null. Both null and false lead to the
                // failure path.
                val result: Boolean? = ftpClient?.retrieveFile(remoteFilePath, fos)
                fos.flush()

                if (result != true) {
                    throw Exception("下载失败：$remoteFilePath")
                }
                // Marks the local copy as complete, so a later failed deleteFile keeps the file on
                // the device.
                downloaded = true
                FTPLog("✅ 文件 ${fileItem.name} 下载成功")

                // The remote file is deleted only after a successful download. A refused delete
                // fails the whole item, even though the file was saved locally.
                val deleteResult = ftpClient!!.deleteFile(remoteFilePath)

                FTPLog("🗑️ 文件 ${fileItem.name} 删除结果: $deleteResult")

                if (!deleteResult) {
                    throw Exception("删除失败：$remoteFilePath")
                }
                FTPLog("✅ 文件 ${fileItem.name} 删除成功")

                mainHandler.post {
                    successListener?.invoke(downloadIndex, downloadQueue.size, fileItem, localFile.toUri())
                    // successCount grows only here, after both the download and the delete
                    // succeeded.
                    downloadIndex++
                    successCount += 1
                    startNextDownloadAndDelete()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                val exceptionType = e::class.simpleName ?: "UnknownException"
                FTPELog("❌ 文件 ${fileItem.name} 下载或删除失败 [类型: $exceptionType]: ${e.message}")
                // Drops the shared session so the next item opens a fresh one.
                closeFtpConnection()
                // The partial file is removed only when the download itself did not finish.
                if (fos != null && !downloaded) {
                    runCatching { fos?.close() }
                    localFile.delete()
                }

                mainHandler.post {
                    failListener?.invoke(downloadIndex, downloadQueue.size, e)
                    downloadIndex++
                    startNextDownloadAndDelete()
                }

            } finally {
                try {
                    // Closed on both outcomes; after a success the FTP connection is left open for the next item.
                    fos?.close()
                    FTPLog("💾 文件输出流已关闭")
                } catch (e: IOException) {
                    e.printStackTrace()
                    FTPELog("❌ 关闭文件输出流失败: ${e.message}")
                }
                ftpClient?.setCopyStreamListener(null)
            }
        }
    }

    /**
     * Disconnects the shared session if it is still connected, and always clears the reference. It
     * is called from a worker thread after a failure, and from the main thread when a run ends.
     */
    private fun closeFtpConnection() {
        try {
            sharedFtpClient?.let { ftp ->
                if (ftp.isConnected) {
                    try {
                        ftp.disconnect()
                        FTPLog("🔌 FTP连接已断开")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        FTPELog("❌ FTP断开连接失败: ${e.message}")
                    }
                } else {
                    FTPLog("🔌 FTP连接已关闭")
                }
                sharedFtpClient = null
            }
        } catch (e: IOException) {
            e.printStackTrace()
            FTPELog("❌ 清理FTP资源失败: ${e.message}")
        }
    }

    /**
     * Maps the one-item delete run's success or failure callback to completion(true) or
     * completion(false). It replaces the shared listeners and is ignored while a delete run is
     * active.
     */
    private fun deleteFTPFile(file: FileItem, completion: (Boolean) -> Unit) {
        addDeleteTasks(listOf(file),
            null,
            { current, total, item, uri -> completion(true) },
            { current, total, exception -> completion(false) })
    }


    /**
     * Unlike the other tasks, this takes server settings and overwrites the shared ones, which
     * later download and delete runs then use. Ignored while an upload run is active.
     */
    fun addUploadTasks(
        files: List<FileItem>,
        host: String,
        port: Int,
        user: String,
        pass: String,
        path: String,
        listener: ((current: Int, total: Int, currentBytes: Long, totalBytes: Long, progress: Double) -> Unit)? = null,
        success: ((current: Int, total: Int, item: FileItem, uri: Uri?) -> Unit)? = null,
        failure: ((current: Int, total: Int, exception: Exception) -> Unit)? = null
    ) {
        if (isUploading) return

        hostname = host
        this.port = port
        this.username = user
        this.password = pass
        this.remotePath = path

        uploadQueue.clear()
        uploadQueue.addAll(files)
        progressListener = listener
        successListener = success
        failListener = failure
        startNextUpload()
    }

    private fun startNextUpload() {
        if (uploadIndex >= uploadQueue.size) {
            FTPLog("✅ 所有文件上传完成")
            uploadQueue.clear()
            isUploading = false
            uploadIndex = 0
            return
        }

        isUploading = true
        val fileItem = uploadQueue[uploadIndex]
        // An item without a path, or whose file is missing, fails through a main-thread post with
        // no network work, and the queue moves on.
        val localPath = fileItem.path ?: run {
            mainHandler.post {
                failListener?.invoke(
                    uploadIndex,
                    uploadQueue.size,
                    Exception("无效路径")
                )
                uploadIndex++
                startNextUpload()
            }
            return
        }

        val localFile = File(localPath.toUri().path!!)

        if (!localFile.exists()) {
            FTPELog("❌ 文件 ${fileItem.name} 不存在，无法上传")
            mainHandler.post {
                failListener?.invoke(uploadIndex, uploadQueue.size, Exception("文件不存在"))
                uploadIndex++
                startNextUpload()
            }
            return
        }

        FTPLog("⬇️ 正在上传:${fileItem.name}")

        executor.execute {
            var ftpClient: FTPClient? = null
            var fis: BufferedInputStream? = null

            try {
                ftpClient = FTPClient().apply {
                    connectTimeout = CONNECT_TIMEOUT
                    defaultTimeout = DATA_TIMEOUT
                    connect(hostname, port)
                    login(username, password)
                    // A failed directory change is fatal only when remotePath is non-empty.
                    if (!changeWorkingDirectory(remotePath) && remotePath.isNotEmpty()) {
                        throw IOException("无法进入目录：$remotePath")
                    }
                    enterLocalPassiveMode()
                    setFileType(FTP.BINARY_FILE_TYPE)
                }

                fis = BufferedInputStream(FileInputStream(localFile))

                ftpClient.setCopyStreamListener(object : CopyStreamListener {
                    override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int, streamSize: Long) {
                        // Progress is measured against the local file's current length, as the
                        // same two-decimal fraction used for downloads.
                        val progress =
                            (totalBytesTransferred.toDouble() / localFile.length() * 100)
                                .roundToInt() / 100.0
                        FTPLog(" 文件 ${fileItem.name} 上传中: ${progress}")
                        mainHandler.post {
                            progressListener?.invoke(
                                uploadIndex,
                                uploadQueue.size,
                                totalBytesTransferred,
                                localFile.length(),
                                progress
                            )
                        }
                    }

                    override fun bytesTransferred(event: CopyStreamEvent) {}
                })

                // Stores under the bare item name in the working directory chosen above;
                // buildRemoteFilePath is not used here.
                val result = ftpClient.storeFile(fileItem.name, fis)
                fis.close()
                ftpClient.logout()

                if (!result) {
                    FTPELog("❌ 文件 ${fileItem.name} 上传失败")
                    throw Exception("上传失败：${fileItem.name}")
                }

                FTPLog("✅ 文件 ${fileItem.name} 上传成功")
                mainHandler.post {
                    // Uploads report a null Uri because no local file is produced.
                    successListener?.invoke(uploadIndex, uploadQueue.size, fileItem, null)
                    uploadIndex++
                    startNextUpload()
                }
            } catch (e: Exception) {
                FTPELog("❌ 文件 ${fileItem.name} 上传失败: ${e.message}")
                mainHandler.post {
                    failListener?.invoke(uploadIndex, uploadQueue.size, e)
                    uploadIndex++
                    startNextUpload()
                }
            } finally {
                // This close also covers the paths where the connection or storeFile threw before
                // the explicit close.
                runCatching { fis?.close() }
                try {
                    ftpClient?.setCopyStreamListener(null)
                    ftpClient?.disconnect()
                } catch (e: IOException) {
                    // ignore
                }
            }
        }
    }


    /**
     * Deletes each item's remote file under the shared remotePath, using a fresh session per item.
     * Ignored while a delete run is active.
     */
    fun addDeleteTasks(
        files: List<FileItem>,
        listener: ((current: Int, total: Int, currentBytes: Long, totalBytes: Long, progress: Double) -> Unit)? = null,
        success: ((current: Int, total: Int, item: FileItem, uri: Uri?) -> Unit)? = null,
        failure: ((current: Int, total: Int, exception: Exception) -> Unit)? = null
    ) {
        if (isDeleting) return

        deleteQueue.clear()
        deleteQueue.addAll(files)
        progressListener = listener
        successListener = success
        failListener = failure
        startNextDelete()
    }

    private fun startNextDelete() {
        if (deleteIndex >= deleteQueue.size) {
            FTPLog("✅ 所有文件删除成功")
            deleteQueue.clear()
            isDeleting = false
            deleteIndex = 0
            return
        }

        isDeleting = true
        val fileItem = deleteQueue[deleteIndex]
        FTPLog("🗑 正在删除:${fileItem.name}")

        executor.execute {
            var ftpClient: FTPClient? = null

            try {
                ftpClient = FTPClient().apply {
                    connectTimeout = CONNECT_TIMEOUT
                    defaultTimeout = DATA_TIMEOUT
                    connect(hostname, port)
                    login(username, password)
                    enterLocalPassiveMode()
                    setFileType(FTP.BINARY_FILE_TYPE)
                }

                val remoteFilePath = buildRemoteFilePath(remotePath, fileItem.name)

                ftpClient.setCopyStreamListener(object : CopyStreamListener {
                    override fun bytesTransferred(totalBytesTransferred: Long, bytesTransferred: Int, streamSize: Long) {
                        val progress = (totalBytesTransferred.toDouble() / fileItem.size * 100).roundToInt() / 100.0
                        FTPLog(" 文件 ${fileItem.name} 删除中: ${progress}")
                        mainHandler.post {
                            progressListener?.invoke(
                                deleteIndex,
                                deleteQueue.size,
                                totalBytesTransferred,
                                fileItem.size,
                                progress
                            )
                        }
                    }

                    override fun bytesTransferred(event: CopyStreamEvent) {}
                })

                // A false reply becomes an exception so that failListener receives it. Nothing on
                // the device is touched.
                val result = ftpClient.deleteFile(remoteFilePath)
                ftpClient.logout()

                if (!result) {
                    FTPELog("❌ 文件 ${fileItem.name} 删除失败")
                    throw Exception("删除失败：$remoteFilePath")
                }

                FTPLog("✅ 文件 ${fileItem.name} 删除成功")
                mainHandler.post {
                    successListener?.invoke(deleteIndex, deleteQueue.size, fileItem, null)
                    deleteIndex++
                    startNextDelete()
                }
            } catch (e: Exception) {
                FTPLog("❌ 文件 ${fileItem.name} 删除失败：${e.message}")
                mainHandler.post {
                    failListener?.invoke(deleteIndex, deleteQueue.size, e)
                    deleteIndex++
                    startNextDelete()
                }
            } finally {
                try {
                    ftpClient?.disconnect()
                } catch (e: IOException) {
                    // ignore
                }
            }
        }
    }
}
