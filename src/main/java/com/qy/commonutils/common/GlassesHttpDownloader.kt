package com.qy.commonutils.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The HTTP half that P2PGlassesDownloader and ApGlassesDownloader share. Once the phone is on the
 * glasses' network, the glasses serve `{protocol}://{host}:{port}{path}/{fileListName}` (the file
 * names, one a line or as a JSON array) and each named file under `{path}/`. Work runs on one
 * background thread; every callback is posted to the main thread.
 */
abstract class GlassesHttpDownloader(protected val context: Context) {

    /** The file-list and download callbacks, common to both downloaders' listeners. */
    interface FileListener {
        fun onFileListFetched(fileNames: List<String>)
        fun onFileListFetchFailed(error: String)
        fun onDownloadProgress(fileName: String, progressPercent: Int, bytesPerSec: Long, etaSec: Long)
        fun onDownloadSuccess(fileName: String, url: String, savedPath: String)
        fun onDownloadFailed(fileName: String, error: String)
        fun onAllDownloadsCompleted(successCount: Int, failCount: Int)
    }

    protected abstract val fileListener: FileListener?

    protected val mainHandler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Set by the subclass while the phone is on the glasses' network. */
    @Volatile
    protected var linkUp = false

    @Volatile
    private var protocol = "http"
    @Volatile
    private var host: String? = null
    @Volatile
    private var port = 80
    @Volatile
    private var path = ""
    @Volatile
    private var fileListName = "media.config"

    /** A null or blank host keeps the one already known. */
    fun updateServiceInfo(protocol: String, host: String?, port: Int, path: String, fileListName: String) {
        this.protocol = protocol
        if (!host.isNullOrBlank()) this.host = host
        this.port = port
        this.path = path.trimEnd('/')
        this.fileListName = fileListName
    }

    /** The host the network itself names (the P2P group owner), used only while none is set. */
    protected fun defaultHost(host: String?) {
        if (this.host.isNullOrBlank()) this.host = host
    }

    fun isHttpReady(): Boolean = linkUp && !host.isNullOrBlank() && port > 0

    private fun baseUrl() = "$protocol://$host:$port$path"

    fun fetchFileList() {
        val url = "${baseUrl()}/$fileListName"
        worker.execute {
            try {
                val names = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
                    parseFileList(response.body!!.string())
                }
                mainHandler.post { fileListener?.onFileListFetched(names) }
            } catch (e: Exception) {
                mainHandler.post { fileListener?.onFileListFetchFailed(e.message ?: e.toString()) }
            }
        }
    }

    private fun parseFileList(text: String): List<String> {
        val trimmed = text.trim()
        if (trimmed.startsWith("[")) {
            val array = JSONArray(trimmed)
            return List(array.length()) { array.getString(it) }
        }
        return trimmed.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Downloads the files one after another into saveDir, under their last path segment. With
     * deleteAfterDownload, each file downloaded is then deleted on the glasses with an HTTP DELETE.
     */
    fun downloadAllFiles(fileNames: List<String>, saveDir: File, deleteAfterDownload: Boolean) {
        worker.execute {
            var successCount = 0
            var failCount = 0
            for (name in fileNames) {
                val url = "${baseUrl()}/$name"
                val target = File(saveDir, File(name).name)
                try {
                    download(name, url, target)
                    successCount++
                    mainHandler.post { fileListener?.onDownloadSuccess(name, url, target.absolutePath) }
                    if (deleteAfterDownload) {
                        runCatching { client.newCall(Request.Builder().url(url).delete().build()).execute().close() }
                    }
                } catch (e: Exception) {
                    target.delete()
                    failCount++
                    mainHandler.post { fileListener?.onDownloadFailed(name, e.message ?: e.toString()) }
                }
            }
            val success = successCount
            val fail = failCount
            mainHandler.post { fileListener?.onAllDownloadsCompleted(success, fail) }
        }
    }

    private fun download(name: String, url: String, target: File) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val body = response.body!!
            val total = body.contentLength()
            val start = System.currentTimeMillis()
            var done = 0L
            var lastPercent = -1
            target.parentFile?.mkdirs()
            target.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            val elapsedMs = (System.currentTimeMillis() - start).coerceAtLeast(1)
                            val bytesPerSec = done * 1000 / elapsedMs
                            val etaSec = if (total > 0 && bytesPerSec > 0) (total - done) / bytesPerSec else -1L
                            mainHandler.post { fileListener?.onDownloadProgress(name, percent, bytesPerSec, etaSec) }
                        }
                    }
                }
            }
        }
    }

    /** Cancels the requests under way. */
    protected fun stopHttp() {
        client.dispatcher.cancelAll()
    }
}
