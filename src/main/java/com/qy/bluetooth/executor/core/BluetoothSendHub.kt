/*
 * Routes device commands to either the BK sender or the Lanxun sender, based on a platform value
 * held in this singleton. The platform starts as Unknown. It is set either by setCurrentPlatform
 * or from the stored bound-device platform by restorePlatformFromUserDefaults. Every dispatch
 * method reads it at call time, so it must be set before commands are sent. When a method has no
 * branch for the current platform, it only logs a warning, and methods that return something
 * report false, null or an error callback instead. The AI image flow is the one stateful path: on
 * BK, startAiImageUnderstanding parks a callback in bkImageWaiter, deliverBkIntentImage later
 * hands it the saved file, and a main-looper timeout races that delivery.
 */
package com.qy.bluetooth.executor.core

import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.cmd.lanxun.FileCommand
import com.qy.bluetooth.cmd.lanxun.FilePipelineContentType
import com.qy.bluetooth.cmd.lanxun.FilePipelineErrorCode
import com.qy.bluetooth.cmd.lanxun.LanguageType
import com.qy.bluetooth.cmd.lanxun.WifiMode
import com.qy.bluetooth.executor.beken.BKBluetoothSend
import com.qy.bluetooth.executor.lanxun.LXBluetoothSend
import com.qy.bluetooth.executor.lanxun.LXFileTransferManager
import com.qy.bluetooth.objects.BKAIRequestResp
import com.qy.bluetooth.objects.BKMediaTaskType
import com.qy.bluetooth.objects.BKVadType
import com.qy.bluetooth.objects.BKWifiMode
import com.qy.bluetooth.objects.QYDeviceChipPlatform
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.UserDefaults
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 按当前芯片平台将指令分发到 BK 或 蓝讯(LX) 发送类
 */

object BluetoothSendHub {
    private val TAG = "BluetoothSendHub"

    /**
     * Holds Unknown until one of the two setters runs, so every dispatch before that falls into
     * the warning branch.
     */
    private var platform: QYDeviceChipPlatform = QYDeviceChipPlatform.Unknown
    /**
     * Holds at most one pending BK image callback. A second startAiImageUnderstanding call
     * replaces the first, so the earlier request can then only finish through its own timeout.
     */
    private var bkImageWaiter: ((File) -> Unit)? = null
    val currentPlatform: QYDeviceChipPlatform
        get() = platform

    /**
     * Returns the singleton itself, so callers using current() and direct object access reach the
     * same platform state.
     */
    fun current(): BluetoothSendHub { return this }

    fun setCurrentPlatform(platform: QYDeviceChipPlatform) {
        this.platform = platform
        QYLogger.d(TAG, "setCurrentPlatform: $platform")
    }

    /**
     * Overwrites any platform set earlier and, unlike setCurrentPlatform, writes no log line.
     */
    fun restorePlatformFromUserDefaults() {
        this.platform = UserDefaults.bindDevicePlatform()
    }

// region ====== 平台选择帮助函数 ======
    /**
     * 发送微信 payload
     */
    fun sendWxPayload( payload: ByteArray) {
        // Only BK sends anything; Lanxun and Unknown both reach the warning branch.
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.sendWxPayload(payload)
            }
            else -> {
                QYLogger.w(TAG, "sendWxPayload: 未知平台 $currentPlatform")
            }
        }
    }
    /**
     * True only means the command was handed to a platform sender; false means the current
     * platform had no branch.
     */
    fun resetFactory(): Boolean {
        return when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.bk_restoreFactory()
                true
            }
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.resetFactory()
                true
            }
            else -> {
                QYLogger.w(TAG, "resetFactory: 未知平台 $currentPlatform")
                false
            }
        }
    }
    /**
     * Only BK has a reboot command here, so a Lanxun device gets false.
     */
    fun rebootDevice(): Boolean {
        return when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.bk_reboot()
                true
            }
            else -> {
                QYLogger.w(TAG, "rebootDevice: 非 BK 平台 $currentPlatform")
                false
            }
        }
    }

    /**
     * Lanxun only, and the volume goes to the sender unchanged with no range check at this level.
     */
    fun setMediaVolume(volume: Int) {
        when (currentPlatform) {
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.setMediaVolume(volume)
            }
            else -> {
                QYLogger.w(TAG, "setMediaVolume: 未知平台 $currentPlatform")
            }
        }
    }

    fun setWearDetectMode(enable: Boolean) {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.bk_setWearingDetection(enable)
            }
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.setWearDetectMode(enable)
            }
            else -> {
                QYLogger.w(TAG, "setWearDetectMode: 未知平台 $currentPlatform")
            }
        }
    }

    // 拍照
    fun takePicture(width: Int? = null, height: Int? = null) {
        // On BK, width and height are dropped and only the Photo trigger is switched on; on
        // Lanxun, nulls are passed through as they are.
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.bk_setMediaTrigger(BKMediaTaskType.Photo, true)
            }
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.takePicture(width, height)
            }
            else -> {
                QYLogger.w(TAG, "takePicture: 未知平台 $currentPlatform")
            }
        }
    }

    /**
     * On BK, duration, width and height are all dropped; the only BK duration control in this
     * object is setVideoConfig.
     */
    fun startVideoRecord(duration: Int? = null, width: Int? = null, height: Int? = null) {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.bk_setMediaTrigger(BKMediaTaskType.Video, true)
            }
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.startVideoRecord(duration, width, height)
            }
            else -> {
                QYLogger.w(TAG, "startVideoRecord: 未知平台 $currentPlatform")
            }
        }
    }
    /**
     * Stopping on BK sends the same Video trigger as starting, with false instead of true.
     */
    fun stopVideoRecord() {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.bk_setMediaTrigger(BKMediaTaskType.Video, false)
            }
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.stopVideoRecord()
            }
            else -> {
                QYLogger.w(TAG, "stopVideoRecord: 未知平台 $currentPlatform")
            }
        }
    }
    /**
     * On BK, duration is ignored; setAudioConfig is the BK route for audio length.
     */
    fun startAudioRecord(duration: Int? = null) {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.bk_setMediaTrigger(BKMediaTaskType.Audio, true)
            }
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.startAudioRecord(duration)
            }
            else -> {
                QYLogger.w(TAG, "startAudioRecord: 未知平台 $currentPlatform")
            }
        }
    }
    fun stopAudioRecord() {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.bk_setMediaTrigger(BKMediaTaskType.Audio, false)
            }
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.stopAudioRecord()
            }
            else -> {
                QYLogger.w(TAG, "stopAudioRecord: 未知平台 $currentPlatform")
            }
        }
    }
    /**
     * Sends the same BK Recognize trigger as startAiImageUnderstanding but registers no waiter, so
     * a later deliverBkIntentImage for the returned image finds none and returns false.
     */
    fun startPhotoAndRecognize(width: Int? = null, height: Int? = null) {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                BKBluetoothSend.bk_setMediaTrigger(BKMediaTaskType.Recognize, true)
            }
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.startPhotoAndRecognize(width, height)
            }
            else -> {
                QYLogger.w(TAG, "startPhotoAndRecognize: 未知平台 $currentPlatform")
            }
        }
    }
    fun deleteFileByFilePath(filePath: String) {
        when (currentPlatform) {
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.deleteFileByFilePath(filePath)
            }
            else -> {
                QYLogger.w(TAG, "deleteFileByFilePath: 未知平台 $currentPlatform")
            }
        }
    }
    /** 查询文件传输状态。 */
    fun queryFileTransferState() {
        // Only sends the query; any state the device reports comes back elsewhere, since this
        // method returns nothing.
        when (currentPlatform) {
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.getFileTransferState()
            }
            else -> {
                QYLogger.w(TAG, "queryFileTransferState: 未知平台 $currentPlatform")
            }
        }
    }

    /**
     * 启动无线传输（mode 默认 WifiMode.P2P）。
     * - `QYDeviceChipPlatform.Lanxun` 走 [LXBluetoothSend]；
     * - 其他平台仅日志无操作。
     */
    fun startFileTransfer(mode: WifiMode = WifiMode.P2P) {
        when (currentPlatform) {
            QYDeviceChipPlatform.Lanxun -> {
                LXBluetoothSend.startFileTransfer(mode)
            }
            else -> {
                QYLogger.w(TAG, "startFileTransfer: 未知平台 $currentPlatform")
            }
        }
    }

    /** 便捷方法：等价于 startFileTransfer(WifiMode.P2P)。 */
    fun startP2PFileTransfer() = startFileTransfer(WifiMode.P2P)

    /** 停止无线传输。Lanxun 已实现；其它平台仅日志。 */
    fun stopFileTransfer() {
        when (currentPlatform) {
            QYDeviceChipPlatform.Lanxun -> LXBluetoothSend.stopFileTransfer()
            else -> QYLogger.w(TAG, "stopFileTransfer: 未知平台 $currentPlatform")
        }
    }

    /** 上传文件到设备（仅 Lanxun 平台），其它平台返回 null */
    @Throws(IOException::class)
    fun uploadFileToDevice(
        file: File,
        contentType: FilePipelineContentType,
        fileName: String = file.name
    ): Int? {
        // Passes through the upload result and any IOException from
        // LXFileTransferManager.uploadFile; null also stands for a non-Lanxun platform.
        return when (currentPlatform) {
            QYDeviceChipPlatform.Lanxun -> {
                LXFileTransferManager.uploadFile(file, contentType, fileName)
            }
            else -> {
                QYLogger.w(TAG, "uploadFileToDevice: 未知平台 $currentPlatform")
                null
            }
        }
    }

    /** 让设备开始 OPUS 操作 */
    fun startOPUS() {
        when (currentPlatform) {
            QYDeviceChipPlatform.Lanxun -> LXBluetoothSend.startOPUS()
            else -> QYLogger.w(TAG, "startOPUS: 未知平台 $currentPlatform")
        }
    }

    /** 让设备停止 OPUS 操作 */
    fun stopOPUS() {
        when (currentPlatform) {
            QYDeviceChipPlatform.Lanxun -> LXBluetoothSend.stopOPUS()
            else -> QYLogger.w(TAG, "stopOPUS: 未知平台 $currentPlatform")
        }
    }

    /** 设置语言 */
    fun setLanguage(languageCode: String) {
        when (currentPlatform) {
            QYDeviceChipPlatform.Lanxun -> {
                // Any code beginning with zh in either case, such as "zh-CN" or "ZH_tw", selects
                // Chinese; everything else, such as "en-US" or "ja", selects English.
                if (languageCode.startsWith("zh", ignoreCase = true)) {
                    LXBluetoothSend.setLanguage(LanguageType.Chinese)
                } else {
                    LXBluetoothSend.setLanguage(LanguageType.English)
                }
            }
            else -> QYLogger.w(TAG, "setLanguage: 未知平台 $currentPlatform")
        }
    }

    /** 便捷方法：触发拍照识别，并等待设备回传结果图 */
    fun startAiImageUnderstanding(
        width: Int? = 640,
        height: Int? = 480,
        timeoutMs: Long = 20_000L,
        outputFileProvider: (String?) -> File,
        onResult: (File) -> Unit,
        onError: (FilePipelineErrorCode) -> Unit
    ) {
        // On each supported path, exactly one of onResult or onError is meant to fire, guarded by
        // a per-call done flag.
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> {
                //  ai理解：设备回传的图片（BKIntentImageData）保存后经 deliverBkIntentImage 交回，超时报 Timeout
                val done = AtomicBoolean(false)
                // The waiter only forwards a file if it sets done first, so a file that arrives
                // after the timeout has fired is dropped.
                val waiter: (File) -> Unit = { file -> if (done.compareAndSet(false, true)) onResult(file) }
                bkImageWaiter = waiter
                // The timeout runs on the main thread after timeoutMs and is never cancelled.
                // After a successful delivery it simply finds done already set. It clears
                // bkImageWaiter only if the field still holds this call's waiter, so a newer
                // request stays registered.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (done.compareAndSet(false, true)) {
                        if (bkImageWaiter === waiter) bkImageWaiter = null
                        onError(FilePipelineErrorCode.Timeout)
                    }
                }, timeoutMs)
                // The trigger goes out only after the waiter is stored, so a fast reply passed to
                // deliverBkIntentImage is not lost.
                BKBluetoothSend.bk_setMediaTrigger(BKMediaTaskType.Recognize, true)
            }
            QYDeviceChipPlatform.Lanxun -> {
                // One done flag is shared by both Lanxun waiters, so whichever channel reports
                // first decides the outcome.
                val done = AtomicBoolean(false)
                val safeResult: (File) -> Unit = { file ->
                    if (done.compareAndSet(false, true)) {
                        // On success, both one-shot waiters are cancelled so the other channel
                        // does not keep waiting or write a second file.
                        LXFileTransferManager.cancelPendingOneShotWaiter(FileCommand.AIRecognizePhoto)
                        LXFileTransferManager.cancelPendingOneShotWaiter(FileCommand.FileReceive)
                        onResult(file)
                    }
                }
                // On error, nothing is cancelled; the other waiter stays registered until its own
                // timeout, and its later callbacks are ignored by done.
                val safeError: (FilePipelineErrorCode) -> Unit = { err ->
                    if (done.compareAndSet(false, true)) {
                        onError(err)
                    }
                }
                // 同时注册 AIRecognizePhoto / FileReceive 两路 waiter；只有首个结果或错误会被回调，
                // 首个结果到达时取消两路 waiter。
                LXFileTransferManager.awaitIncomingFileOnce(
                    command = FileCommand.AIRecognizePhoto,
                    contentType = FilePipelineContentType.Image,
                    timeoutMs = timeoutMs,
                    fileProvider = outputFileProvider,
                    onCompleted = safeResult,
                    onFailed = safeError
                )
                // Registering FileReceive as well as AIRecognizePhoto means the image is accepted
                // whichever command the device sends it under.
                LXFileTransferManager.awaitIncomingFileOnce(
                    command = FileCommand.FileReceive,
                    contentType = FilePipelineContentType.Image,
                    timeoutMs = timeoutMs,
                    fileProvider = outputFileProvider,
                    onCompleted = safeResult,
                    onFailed = safeError
                )
                // The capture is triggered only after both waiters exist, so a quick response
                // cannot arrive before anyone is listening.
                LXBluetoothSend.startPhotoAndRecognize(width, height)
            }
            else -> {
                QYLogger.w(TAG, "startAiImageUnderstanding: 未知平台 $currentPlatform")
                // For an unsupported platform, onError is called synchronously with Error before
                // this method returns.
                onError(FilePipelineErrorCode.Error)
            }
        }
    }

    /** BK：把保存好的识图图片交给等待中的 startAiImageUnderstanding；无人等待时返回 false */
    fun deliverBkIntentImage(file: File): Boolean {
        // Clears the field before calling the waiter, so one stored waiter is run at most once
        // through this route. If the timeout already fired for the same waiter, the field is null
        // and this returns false.
        val waiter = bkImageWaiter ?: return false
        bkImageWaiter = null
        waiter(file)
        return true
    }

    /** 告知设备离线授权结果 - 仅用于 BK 设备 */
    fun tellOfflineASResult() {
        // This and the following BK-only commands only send a request; none returns a device
        // answer to the caller, and other platforms just log.
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_tellOfflineASResult()
            else -> QYLogger.w(TAG, "tellOfflineASResult: 未知平台 $currentPlatform")
        }
    }

    /**
     * 设置离线模式
     */
    fun setOfflineEnabled(enabled: Boolean) {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_setOfflineEnabled(enabled)
            else -> QYLogger.w(TAG, "setOfflineEnabled: 未知平台 $currentPlatform")
        }
    }

    /** 获得离线ASR授权状态 */
    fun getOfflineASAuthState() {
        // The authorization state is not returned here; this only asks the BK device for it.
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_getOfflineASAuthState()
            else -> QYLogger.w(TAG, "getOfflineASAuthState: 未知平台 $currentPlatform")
        }
    }

    // APP 告诉设备，我已初始化完成。
    fun tellDeviceInitialized() {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_tellDeviceInitialized()
            else -> QYLogger.w(TAG, "tellDeviceInitialized: 未知平台 $currentPlatform")
        }
    }

    // 主动询问 AI
    fun activeAsk() {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_activeAsk()
            else -> QYLogger.w(TAG, "activeAsk: 未知平台 $currentPlatform")
        }
    }

    // 控制WiFi
    fun controlWiFi(mode: BKWifiMode, enabled: Boolean) {
        // Both mode and enabled are passed to the BK sender as they are; no other platform has a
        // Wi-Fi control here.
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_controlWiFi(mode, enabled)
            else -> QYLogger.w(TAG, "controlWiFi: 未知平台 $currentPlatform")
        }
    }

    // 控制FTP
    fun controlFTP(enabled: Boolean) {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_controlFTP(enabled)
            else -> QYLogger.w(TAG, "controlFTP: 未知平台 $currentPlatform")
        }
    }

    // 获取设备网络状态
    fun getNetworkStatus() {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_getNetworkStatus()
            else -> QYLogger.w(TAG, "getNetworkStatus: 未知平台 $currentPlatform")
        }
    }

    /** 更新硬件 */
    fun makeDeviceUpgrade() {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_makeDeviceUpgrade()
            else -> QYLogger.w(TAG, "makeDeviceUpgrade: 未知平台 $currentPlatform")
        }
    }

    // 回复 AI 请求并设置 VAD。
    fun respAIRequest(resp: BKAIRequestResp, vad: BKVadType) {
        // Sends the AI request response and the VAD setting together in one BK call.
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_respAIRequest(resp, vad)
            else -> QYLogger.w(TAG, "respAIRequest: 未知平台 $currentPlatform")
        }
    }

    // 让设备停止音频播放。
    fun makeDeviceStopAudio() {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_makeDeviceStopAudio()
            else -> QYLogger.w(TAG, "makeDeviceStopAudio: 未知平台 $currentPlatform")
        }
    }

    // 让设备恢复音频播放
    fun makeDeviceResumeAudio() {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_makeDeviceResumeAudio()
            else -> QYLogger.w(TAG, "makeDeviceResumeAudio: 未知平台 $currentPlatform")
        }
    }

    //通知设备说话结束。
    fun serverVad() {
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_serverVad()
            else -> QYLogger.w(TAG, "serverVad: 未知平台 $currentPlatform")
        }
    }

    /** 设置视频长度 */
    fun setVideoConfig(duration: Int) {
        // Sets the BK video length that BK startVideoRecord cannot take, since that path drops its
        // duration argument.
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_setVideoConfig(duration)
            else -> QYLogger.w(TAG, "setVideoConfig: 未知平台 $currentPlatform")
        }
    }
    /** 设置音频长度 */
    fun setAudioConfig(duration: Int) {
        // Sets the BK audio length that BK startAudioRecord cannot take, since that path drops its
        // duration argument.
        when (currentPlatform) {
            QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_setAudioConfig(duration)
            else -> QYLogger.w(TAG, "setAudioConfig: 未知平台 $currentPlatform")
        }
    }

// endregion
}
