/*
 * Runs the phone side of AP-mode exchanges with the device: it joins the device's hotspot, pulls
 * new album media over FTP and pushes a firmware file over FTP for an upgrade. Hotspot and FTP
 * parameters are read from MMKV settings. connectHotspot joins the hotspot and then asks the
 * device over Bluetooth to start its FTP server; the sync and upload methods each wait a fixed
 * delay before connecting to it. Progress and results go out as events: DeviceEventBridge for
 * album sync and PlatformEventBridge for the upgrade dialog. Most end paths finish with a delayed
 * cleanup that drops Wi-Fi, turns off the device hotspot and clears the stored SSID and password.
 */
package com.prisatro.dzz.utils

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.objects.BKWifiMode
import com.qy.commonutils.common.FTPManager
import com.qy.commonutils.common.FileItem
import com.qy.commonutils.common.FileType
import com.qy.commonutils.common.FileUtils
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.common.WifiConnector
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.rd.tengfei.manager.glass.utils.SystemUtil
import com.prisatro.dzz.flutterPlatform.bridge.DeviceEventBridge
import com.prisatro.dzz.flutterPlatform.bridge.PlatformEventBridge
import com.prisatro.dzz.flutterPlatform.handler.method.DeviceMethodChannelHandler
import java.io.File
import java.util.Date

object ApModeSyncManager {

    /**
     * Created on the first connectHotspot call that needs to join a network, then reused. The
     * cleanup methods build their own WifiConnector instead of using this one.
     */
    private var wifiConnector: WifiConnector? = null
    /**
     * Serves two waits: the pause after joining the hotspot before requesting FTP, and the pause
     * before ftpSyncAlbum or uploadOTAFileToFTP connect to the server.
     */
    private const val FTP_SERVER_READY_DELAY_MS = 2000L

    fun connectHotspot(context: Context) {
        val currentSSID = getConnectedSSID(context)
        val targetSSID = MmkvSettingsUtils.getSSID()
        val targetPassword = MmkvSettingsUtils.getSSIDPassword()
        // If the SSID or password is missing, the method returns silently and emits no event, so
        // the caller gets no failure signal.
        if (targetSSID.isEmpty() || targetPassword.isEmpty()) return

        // getConnectedSSID strips the surrounding quotes, so a system value of "\"Cam\"" matches a
        // stored "Cam". When the phone is already on that network, joining is skipped and FTP is
        // requested at once, with no delay.
        if (currentSSID == targetSSID) {
            BluetoothSendHub.controlFTP(true)
            return
        }

        if (wifiConnector == null) {
            wifiConnector = WifiConnector(context)
        }
        wifiConnector?.connect(targetSSID, targetPassword) { connected, ssid, error ->
            LogUtils.d("Hotspot connected=$connected ssid=$ssid error=$error")
            // On a failed join, two failure events go to Flutter, the device hotspot is switched
            // off, and the stored credentials are blanked. Later calls then return early at the
            // empty check until new credentials are saved.
            if (!connected) {
                DeviceEventBridge.sendEvent("hotSpotFailTip")
                DeviceEventBridge.sendEvent(
                    "exportLocalMediaFilesFailed",
                    mapOf("isSyncFailed" to true)
                )
                BluetoothSendHub.controlWiFi(BKWifiMode.Hotspot, false)
                MmkvSettingsUtils.saveSSID("")
                MmkvSettingsUtils.saveSSIDPassword("")
                return@connect
            } else {
                // The FTP request is posted to the main looper whatever thread the connector
                // callback runs on. It waits FTP_SERVER_READY_DELAY_MS (2000 ms) after the join
                // succeeds.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        BluetoothSendHub.controlFTP(true)
                    },
                    FTP_SERVER_READY_DELAY_MS
                )
            }
        }
    }

    fun ftpSyncAlbum(activity: Activity) {
        emitFileTransferStatus(
            stage = "fetching",
            message = "正在获取眼镜文件列表"
        )
        val ftpipAddress = MmkvSettingsUtils.getFTPIPAddress()
        val ftpPort = MmkvSettingsUtils.getFTPPort()
        val ftpUser = MmkvSettingsUtils.getFTPUser()
        val ftpPassword = MmkvSettingsUtils.getFTPPassword()
        // The port is not checked here. This early return comes before the screen is kept on, so
        // no cleanup is needed or run.
        if (ftpipAddress.isEmpty() || ftpUser.isEmpty() || ftpPassword.isEmpty()) {
            emitFileTransferStatus(
                stage = "failed",
                message = "缺少 FTP 连接参数",
                error = "ftp_credentials_missing"
            )
            return
        }
        // The screen stays on for the whole sync. Only cleanupAfterSync turns it off, so every
        // path after this line must reach that method.
        SystemUtil.setScreenKeepOn(activity, true)

        emitFileTransferStatus(
            stage = "connecting",
            message = "已连接热点，准备同步文件"
        )
        // Waits 2000 ms so the device's FTP server has time to come up before connecting.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                emitFileTransferStatus(
                    stage = "connecting",
                    message = "正在连接设备 FTP 服务"
                )
                FTPManager.connect(ftpipAddress, ftpPort, "/", ftpUser, ftpPassword) { result ->
                    if (result.isSuccess) {
                        val remoteFiles = result.getOrElse { emptyList() }
                        val localNames = collectLocalAlbumFileNames(activity)
                        // Files are matched by name only, against the regular files in
                        // albumLocalDir. If the remote side has a.jpg and b.mp4 and a.jpg exists
                        // locally, only b.mp4 is queued, even when the two a.jpg files differ in
                        // size or date.
                        val filesToSync = remoteFiles.filter { it.name !in localNames }

                        // With nothing to fetch, the method reports a zero count, no update and a
                        // refreshed local list, sends a completed status at 100, then cleans up.
                        // Without the cleanup the hotspot and screen-on would stay active.
                        if (filesToSync.isEmpty()) {
                            DeviceEventBridge.sendEvent(
                                "syncFileQuantity",
                                mapOf("syncFileQuantity" to 0)
                            )
                            DeviceEventBridge.sendEvent(
                                "fileUpdateAvailable",
                                mapOf("hasUpdate" to false, "quantity" to 0)
                            )
                            DeviceEventBridge.sendEvent("localMediaFiles")
                            emitFileTransferStatus(
                                stage = "completed",
                                message = "没有需要同步的新文件",
                                progress = 100
                            )
                            cleanupAfterSync(activity)
                            return@connect
                        }

                        // Progress arrives as a fraction that is multiplied by 100 and truncated,
                        // so 0.456 is reported as 45. A non-positive total falls back to the
                        // queued count. Each file that lands with a non-blank path goes to
                        // emitDownloadedMedia. A per-file failure only emits a failed status;
                        // cleanup waits for done. In done, the remaining count is total minus
                        // downloaded, floored at 0. For example, total 5 and downloaded 3 give a
                        // remainder of 2, so hasUpdate is true.
                        FTPManager.addDownloadAndDeleteTasks(
                            files = filesToSync,
                            listener = { current, total, _, _, progress ->
                                val safeTotal = if (total > 0) total else filesToSync.size
                                val progressPercent = (progress * 100).toInt()
                                emitFileTransferStatus(
                                    stage = "downloading",
                                    message = "正在同步文件",
                                    current = current,
                                    total = safeTotal,
                                    progress = progressPercent
                                )
                            },
                            success = { _, _, item, uri ->
                                val fileName = item.name
                                emitFileTransferStatus(
                                    stage = "downloading",
                                    message = "正在同步 $fileName".trim(),
                                    fileName = fileName
                                )
                                val savedPath = uri?.path
                                if (!savedPath.isNullOrBlank()) {
                                    emitDownloadedMedia(activity, savedPath)
                                }
                            },
                            failure = { _, _, _ ->
                                emitFileTransferStatus(
                                    stage = "failed",
                                    message = "文件同步失败",
                                    error = "ftp_download_failed"
                                )
                            },
                            done = { downloaded, total ->
                                val remainQuantity = (total - downloaded).coerceAtLeast(0)
                                DeviceEventBridge.sendEvent(
                                    "syncFileQuantity",
                                    mapOf("syncFileQuantity" to remainQuantity)
                                )
                                DeviceEventBridge.sendEvent(
                                    "fileUpdateAvailable",
                                    mapOf("hasUpdate" to (remainQuantity > 0), "quantity" to remainQuantity)
                                )
                                DeviceEventBridge.sendEvent("localMediaFiles")
                                emitFileTransferStatus(
                                    stage = "completed",
                                    message = "文件同步完成",
                                    current = downloaded,
                                    total = total,
                                    progress = 100
                                )
                                if (downloaded != total) {
                                    // A partial result, where downloaded differs from total, is
                                    // also reported as an export failure. This happens even though
                                    // the completed status was already sent.
                                    DeviceEventBridge.sendEvent(
                                        "exportLocalMediaFilesFailed",
                                        mapOf("isSyncFailed" to true)
                                    )
                                }
                                cleanupAfterSync(activity)
                            }
                        )
                    } else {
                        // When the connection fails, Flutter gets both a failed transfer status
                        // and an export-failure event, and cleanup still runs to release the
                        // hotspot and the screen lock.
                        emitFileTransferStatus(
                            stage = "failed",
                            message = "文件同步失败",
                            error = "ftp_connect_failed"
                        )
                        DeviceEventBridge.sendEvent(
                            "exportLocalMediaFilesFailed",
                            mapOf("isSyncFailed" to true)
                        )
                        cleanupAfterSync(activity)
                    }
                }
            },
            FTP_SERVER_READY_DELAY_MS
        )
    }

    /**
     * Tells Flutter about one newly saved file, then offers the same path for automatic export.
     * The export call gets the application context rather than the Activity.
     */
    private fun emitDownloadedMedia(context: Context, savedPath: String) {
        DeviceEventBridge.sendEvent(
            "localMediaFiles",
            mapOf(
                "savedPath" to savedPath
            )
        )
        val appContext = context.applicationContext
        DeviceMethodChannelHandler.tryAutoExportSyncedMedia(appContext, savedPath)
    }

    fun uploadOTAFileToFTP(activity: Activity) {
        val otaFile = resolveOtaFile(activity)
        // When the file is missing or not a regular file, the dialog shows a failure and the
        // hotspot is still torn down.
        if (otaFile == null || !otaFile.exists() || !otaFile.isFile) {
            LogUtils.w("ApModeSyncManager", "uploadOTAFileToFTP: ota file not found")
            emitOtaDialogFailed("未找到升级文件")
            cleanupAfterOta(activity)
            return
        }

        val ftpipAddress = MmkvSettingsUtils.getFTPIPAddress()
        val ftpPort = MmkvSettingsUtils.getFTPPort()
        val ftpUser = MmkvSettingsUtils.getFTPUser()
        val ftpPassword = MmkvSettingsUtils.getFTPPassword()
        if (ftpipAddress.isEmpty() || ftpUser.isEmpty() || ftpPassword.isEmpty()) {
            LogUtils.w("ApModeSyncManager", "uploadOTAFileToFTP: missing ftp credentials")
            emitOtaDialogFailed("缺少 FTP 连接参数")
            cleanupAfterOta(activity)
            return
        }

        // Describes the local firmware file in the form the upload queue takes, keeping its name,
        // size and modification time.
        val fileItem = FileItem(
            name = otaFile.name,
            path = otaFile.path,
            type = FileType.OTHER,
            size = otaFile.length(),
            date = Date(otaFile.lastModified())
        )

        Handler(Looper.getMainLooper()).postDelayed(
            {
                FTPManager.connect(ftpipAddress, ftpPort, "/", ftpUser, ftpPassword) { result ->
                    val connectError = result.exceptionOrNull()
                    // A null exception from the connect result is treated as a successful
                    // connection.
                    if (connectError == null) {
                        // Unlike the sync path, raw progress is passed to the dialog without
                        // scaling. The upgrade is finalised only in the success callback where
                        // index + 1 equals totalSize. A failure shows the dialog error and runs
                        // cleanup.
                        FTPManager.addUploadTasks(
                            files = listOf(fileItem),
                            host = ftpipAddress,
                            port = ftpPort,
                            user = ftpUser,
                            pass = ftpPassword,
                            path = "/",
                            listener = { _, _, _, _, progress ->
                                PlatformEventBridge.sendEvent(
                                    "dialogProgress",
                                    mapOf(
                                        "Info" to "正在上传升级文件",
                                        "Progress" to progress,
                                        "UserInteractions" to false,
                                    )
                                )
                            },
                            success = { index, totalSize, _, _ ->
                                if (index + 1 == totalSize) {
                                    // Records that an upgrade was chosen and the MAC address of
                                    // the device being upgraded, before that device restarts.
                                    MmkvSettingsUtils.saveSelectedUpgrade(true)
                                    MmkvSettingsUtils.saveUpgradeMacAddress(MmkvSettingsUtils.getMacAddress())

                                    PlatformEventBridge.sendEvent(
                                        "dialogSucceed",
                                        mapOf(
                                            "Info" to "升级文件上传完成，设备即将重启升级"
                                        )
                                    )
                                    // After 2 s, cleanupAfterOta only schedules its teardown 500
                                    // ms later. The Bluetooth upgrade command is therefore sent
                                    // before Wi-Fi and the hotspot are dropped.
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        {
                                            cleanupAfterOta(activity)
                                            BluetoothSendHub.makeDeviceUpgrade()
                                        },
                                        2_000
                                    )
                                }
                            },
                            failure = { _, _, e ->
                                LogUtils.e("uploadOTAFileToFTP failed", e)
                                emitOtaDialogFailed("升级文件上传失败")
                                cleanupAfterOta(activity)
                            }
                        )
                    } else {
                        // Logs the connect error and reports a failure in the upgrade dialog, then
                        // tears down the hotspot and clears the stored credentials.
                        LogUtils.e("uploadOTAFileToFTP connect failed", connectError)
                        emitOtaDialogFailed("连接 FTP 失败")
                        cleanupAfterOta(activity)
                    }
                }
            },
            FTP_SERVER_READY_DELAY_MS
        )
    }

    /**
     * Runs 500 ms later on the main looper. The Wi-Fi and hotspot teardown sits inside
     * runCatching, so an exception there is only logged. Turning off screen keep-on is outside
     * that block and still happens.
     */
    private fun cleanupAfterSync(activity: Activity) {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                runCatching {
                    val connector = WifiConnector(activity)
                    connector.cleanup()
                    BluetoothSendHub.controlWiFi(BKWifiMode.Hotspot, false)
                    MmkvSettingsUtils.saveSSID("")
                    MmkvSettingsUtils.saveSSIDPassword("")
                }.onFailure {
                    LogUtils.e("cleanupAfterSync failed", it)
                }
                SystemUtil.setScreenKeepOn(activity, false)
            },
            500
        )
    }

    /**
     * Same teardown as cleanupAfterSync, but it leaves the screen setting alone because the
     * upgrade path never turns it on.
     */
    private fun cleanupAfterOta(activity: Activity) {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                runCatching {
                    val connector = WifiConnector(activity)
                    connector.cleanup()
                    BluetoothSendHub.controlWiFi(BKWifiMode.Hotspot, false)
                    MmkvSettingsUtils.saveSSID("")
                    MmkvSettingsUtils.saveSSIDPassword("")
                }.onFailure {
                    LogUtils.e("cleanupAfterOta failed", it)
                }
            },
            500
        )
    }

    /**
     * Shows the given text as the failure message of the upgrade dialog.
     */
    private fun emitOtaDialogFailed(message: String) {
        PlatformEventBridge.sendEvent(
            "dialogFailed",
            mapOf(
                "Info" to message,
            )
        )
    }

    /**
     * Every status carries wifiMode "AP", bytesPerSec 0 and etaSec -1, because this path does not
     * measure speed. Fields a caller omits are sent as 0 or an empty string.
     */
    private fun emitFileTransferStatus(
        stage: String,
        message: String,
        current: Int = 0,
        total: Int = 0,
        progress: Int = 0,
        fileName: String = "",
        error: String = ""
    ) {
        DeviceEventBridge.sendEvent(
            "fileTransferStatus",
            mapOf(
                "stage" to stage,
                "message" to message,
                "wifiMode" to "AP",
                "current" to current,
                "total" to total,
                "progress" to progress,
                "fileName" to fileName,
                "error" to error,
                "bytesPerSec" to 0,
                "etaSec" to -1,
            )
        )
    }

    /**
     * If listFiles returns null, the result is an empty set, and ftpSyncAlbum would then treat
     * every remote file as new.
     */
    private fun collectLocalAlbumFileNames(context: Context): Set<String> {
        return albumLocalDir(context)
            .listFiles()
            ?.filter { it.isFile }
            ?.map { it.name }
            ?.toSet()
            ?: emptySet()
    }

    /**
     * Lists the album newest first and drops files whose extension is not recognised. Images get a
     * duration of 0 without probing; videos and audio are probed for their length in seconds.
     */
    fun buildLocalAlbumPayload(context: Context): List<Map<String, Any>> {
        return albumLocalDir(context)
            .listFiles()
            ?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() }
            ?.mapNotNull { file ->
                val type = resolveLocalAlbumFileType(file) ?: return@mapNotNull null
                mapOf(
                    "name" to file.name,
                    "localPath" to file.path,
                    "date" to file.lastModified(),
                    "type" to type,
                    "duration" to if (type == 0) 0 else resolveMediaDurationSeconds(file),
                )
            }
            .orEmpty()
    }

    /**
     * The extension is lowercased before matching, so "IMG.JPG" maps to 0. Type codes are 0 for
     * image, 1 for video and 2 for audio. A file with no extension, or any other extension, yields
     * null.
     */
    private fun resolveLocalAlbumFileType(file: File): Int? {
        return when (file.extension.lowercase()) {
            "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic" -> 0
            "mp4", "mov", "avi", "mkv", "m4v", "3gp" -> 1
            "mp3", "m4a", "aac", "wav", "ogg", "opus" -> 2
            else -> null
        }
    }

    /**
     * Duration is rounded up to whole seconds: 1001 ms gives 2 and 1000 ms gives 1. A missing
     * value gives 0, and any exception during probing also gives 0. The retriever is released in
     * finally, even when setDataSource throws.
     */
    private fun resolveMediaDurationSeconds(file: File): Int {
        return runCatching {
            MediaMetadataRetriever().let { retriever ->
                try {
                    retriever.setDataSource(file.path)
                    val durationMs = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()
                        ?: 0L
                    ((durationMs + 999L) / 1000L).toInt()
                } finally {
                    retriever.release()
                }
            }
        }.getOrDefault(0)
    }

    /**
     * First looks for a file named after the first two "_"-separated parts of the stored firmware
     * version; for example "X1_2_3" leads to a file named "X1_2". A version with fewer than two
     * parts skips that step. If no exact match exists, the most recently modified file in the
     * directory is used. An empty or unreadable directory gives null.
     */
    private fun resolveOtaFile(context: Context): File? {
        val updateDir = FileUtils.getFirmwareUpdate(context)
        if (!updateDir.exists()) {
            updateDir.mkdirs()
        }
        val shortVersion = MmkvSettingsUtils.getFirmwareVersion()
            .split("_")
            .takeIf { it.size >= 2 }
            ?.take(2)
            ?.joinToString("_")
        if (!shortVersion.isNullOrEmpty()) {
            val expectedFile = File(updateDir, shortVersion)
            if (expectedFile.exists() && expectedFile.isFile) {
                return expectedFile
            }
        }
        return updateDir
            .listFiles()
            ?.filter { it.isFile }
            ?.maxByOrNull { it.lastModified() }
    }

    /**
     * Prefers the app-specific Pictures directory and falls back to the cache directory when
     * getExternalFilesDir returns null. Either way the folder is created if missing, and the
     * result of mkdirs is not checked.
     */
    fun albumLocalDir(context: Context): File {
        val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val directory = if (picturesDir != null) File(picturesDir, "Album") else File(context.cacheDir, "Album")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }

    /**
     * Returns an empty string when the Wi-Fi service is unavailable or the system reports an
     * unknown SSID (matched case-insensitively). Otherwise it strips the surrounding double quotes
     * from the SSID.
     */
    fun getConnectedSSID(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return ""
        val info = wifiManager.connectionInfo
        val ssid = info.ssid
        if (ssid.isNullOrEmpty() || ssid.contains("unknown ssid", true)) return ""
        return ssid.trim('"')
    }
}
