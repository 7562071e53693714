/*
 * A singleton receives callbacks from the chat controller, the Bluetooth command layer and the
 * file pipeline. It turns them into Flutter events on the Device, Platform, ChatAI and Multimodal
 * bridges, or into replies sent back through BluetoothSendHub. initContext must run first: it
 * stores the context and makes this object the delegate of ChatController, QYBluetoothCentral and
 * WxPayAuthenticator. The largest part is the glasses file import, kept in one
 * FileTransferRuntime: query the state, ask the device to start P2P (or AP), join that network,
 * wait for the device's HTTP service notice, fetch the file list and download each file. Two
 * main-thread watchdogs and one AP fallback per run bound the waits, and ending paths go through
 * stopFileTransferFlow or resetFileTransferRuntime.
 */
package com.prisatro.dzz.flutterPlatform

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.cmd.lanxun.BatteryInfo
import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.cmd.lanxun.DeviceInfoTLVResponse
import com.qy.bluetooth.cmd.lanxun.FileCommand
import com.qy.bluetooth.cmd.lanxun.FilePipelineContentType
import com.qy.bluetooth.cmd.lanxun.FilePipelineErrorCode
import com.qy.bluetooth.cmd.lanxun.FileTransferControlResponse
import com.qy.bluetooth.cmd.lanxun.FileTransferStatus
import com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType
import com.qy.bluetooth.cmd.lanxun.ServiceInfo
import com.qy.bluetooth.cmd.lanxun.WifiMode
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.interfaces.QYCommandDelegate
import com.qy.bluetooth.interfaces.QYCommandError
import com.qy.bluetooth.interfaces.QYFileTransferDelegate
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.bluetooth.models.QYBKAIModels
import com.qy.bluetooth.models.QYBKAudioInfoModel
import com.qy.bluetooth.models.QYBKFirmwareInfoModel
import com.qy.bluetooth.models.QYBKMediaFileChangeModel
import com.qy.bluetooth.models.QYBKMediaTriggerModel
import com.qy.bluetooth.models.QYBKVideoInfoModel
import com.qy.bluetooth.models.QYBKWifiModel
import com.qy.bluetooth.models.QYBatteryModel
import com.qy.bluetooth.models.QYPaymentAuthStateModel
import com.qy.bluetooth.objects.BKAIIntentType
import com.qy.bluetooth.objects.BKAIRequestResp
import com.qy.bluetooth.objects.BKMediaTaskStatus
import com.qy.bluetooth.objects.BKMediaTaskType
import com.qy.bluetooth.objects.BKVadType
import com.qy.bluetooth.objects.BKWifiMode
import com.qy.bluetooth.objects.QYAudioRecorderStatus
import com.qy.bluetooth.objects.QYDeviceChipPlatform
import com.qy.commonutils.common.ApGlassesDownloader
import com.qy.commonutils.common.ByteUtils
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.common.P2PGlassesDownloader
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.core.AIAuthState
import com.qy.gpt.core.ChatController
import com.qy.gpt.core.ChatControllerDelegate
import com.qy.gpt.core.ECMemoryResult
import com.qy.gpt.core.GPTCentral
import com.qy.gpt.core.GPTStatus
import com.qy.gpt.core.MMCController
import com.qy.gpt.model.ConversationModel
import com.qy.gpt.utils.PcmPlayer
import com.qy.jieliaudiocodec.QYOpusCodec
import com.qy.litepal.bean.BKFunctionListBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.BKFunctionListDB
import com.qy.wxpayauthenticator.WxAuthDelegate
import com.qy.wxpayauthenticator.WxPayAuthenticator
import com.prisatro.dzz.flutterPlatform.bridge.ChatAIEventBridge
import com.prisatro.dzz.flutterPlatform.bridge.DeviceEventBridge
import com.prisatro.dzz.flutterPlatform.bridge.MultimodalEventBridge
import com.prisatro.dzz.flutterPlatform.bridge.PlatformEventBridge
import com.prisatro.dzz.flutterPlatform.handler.method.DeviceMethodChannelHandler
import com.prisatro.dzz.objects.QYBKNetworkTaskModel
import com.prisatro.dzz.utils.ApModeSyncManager
import com.prisatro.dzz.utils.BluetoothHeartbeatManager
import com.prisatro.dzz.utils.ModelStore
import java.io.File
import java.lang.ref.WeakReference
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.LazyThreadSafetyMode

/**
 * The private constructor makes the companion's instance the only way to get one. All delegate
 * registrations, downloaders and import state therefore live in a single object.
 */
class PlatformEventMediator private constructor() :
    ChatControllerDelegate,
    QYCommandDelegate,
    QYFileTransferDelegate {


    /**
     * 权限回调接口
     */
    interface PermissionCallback {
        /**
         * Implemented by the host screen. It is reached from checkAndRequestPermissionIfNeeded,
         * from the P2P downloader's onRequestPermission and from
         * requestNearbyOrLocationPermission.
         */
        fun requestNearbyDevicesPermission()
    }
    private val TAG = "PlatformEventMediator"
    /**
     * Set only by initContext. Some methods guard with isInitialized, but getContext and the
     * downloader setup read it unguarded, so initContext must come before any import or photo
     * flow.
     */
    private lateinit var applicationContext: Context
    /**
     * Weak so that the singleton does not keep a closed Activity alive. getContext and the
     * BKControlFTP branch also reject an Activity that is finishing.
     */
    private var activityRef: WeakReference<Activity>? = null

    private var permissionCallback: PermissionCallback? = null

    // P2P 相关实例
    private var glassesDownloader: P2PGlassesDownloader? = null

    /** AP 模式下载器 */
    private var apGlassesDownloader: ApGlassesDownloader? = null

    /** 标记当前是否为"仅查询通知"请求（不触发下载） */
    private var queryForNotificationOnly: Boolean = false

    /**
     * 设置权限回调
     */
    fun setPermissionCallback(callback: PermissionCallback?) {
        this.permissionCallback = callback
    }

    /**
     * 请求附近设备或定位权限
     * 可以直接调用此方法来请求权限
     */
    fun requestNearbyOrLocationPermission() {
        // Does nothing when no callback has been set.
        permissionCallback?.requestNearbyDevicesPermission()
    }

    /**
     * Both watchdog runnables are posted to and removed from this main-looper handler, so they run
     * on the main thread and removeCallbacks can find them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Receives the AI audio chunks from onConversationAudioResponse, with endFlag passed through
     * unchanged.
     */
    private val pcmPlayer = PcmPlayer(16000)

    /**
     * Normalized copy of the device's HTTP service notice. Only buildServiceSnapshot creates it,
     * so host and path are non-blank and port is positive.
     */
    private data class FileTransferServiceSnapshot(
        val protocol: String,
        val host: String,
        val port: Int,
        val path: String,
        val fileListName: String
    )

    /**
     * Mutable state for one import run. Start and reset replace the whole object, so no flag
     * carries over into the next run. startCommandSent, connectRequested and fileListRequested
     * each guard a step, so that repeated device notifications do not repeat it.
     * requestedStartMode is the mode the app asked for, and wifiMode is the mode the device last
     * reported.
     */
    private data class FileTransferRuntime(
        var active: Boolean = false,
        var startCommandSent: Boolean = false,
        var connectRequested: Boolean = false,
        var p2pConnected: Boolean = false,
        var apConnected: Boolean = false,
        var fileListRequested: Boolean = false,
        var totalFiles: Int = 0,
        var completedFiles: Int = 0,
        var requestedStartMode: WifiMode = WifiMode.P2P,
        var fallbackToApTried: Boolean = false,
        var wifiMode: WifiMode = WifiMode.P2P,
        var apInfo: ApGlassesDownloader.GlassesApInfo? = null,
        var p2pInfo: P2PGlassesDownloader.GlassesP2PInfo? = null,
        var serviceInfo: FileTransferServiceSnapshot? = null
    )

    /**
     * This property is replaced, not mutated, on start and reset. The watchdog runnables and
     * downloader listeners read it when they run, so they always see the current run's object.
     */
    private var fileTransferRuntime = FileTransferRuntime()

    /**
     * Fires 18 s after a Transferring reply and acts only if the run is still active with no
     * network joined and no list requested. In P2P mode it first tries the one-time AP fallback.
     * If that returns false (already tried, no AP credentials, or run inactive), the run is
     * reported failed and stopped, which also sends the chip's stop command.
     */
    private val wifiConnectTimeoutRunnable = Runnable {
        if (fileTransferRuntime.active && !fileTransferRuntime.p2pConnected && !fileTransferRuntime.apConnected && !fileTransferRuntime.fileListRequested) {
            // 如果是 P2P 超时，先尝试 AP fallback
            if (fileTransferRuntime.wifiMode == WifiMode.P2P) {
                val fallbackStarted = maybeFallbackToAp(
                    reason = "等待建立 P2P 网络超时",
                    fromStep = "P2P 网络连接"
                )
                if (fallbackStarted) return@Runnable
            }
            emitFileTransferStatus(
                stage = "failed",
                message = "${fileTransferRuntime.wifiMode.name} 连接超时",
                error = "等待网络连接建立超时"
            )
            stopFileTransferFlow()
        }
    }

    /**
     * Fires 15 s after a P2P or AP link comes up and acts only while the link is up and no service
     * snapshot exists. If a snapshot exists but the list is not yet requested, for example because
     * HTTP is not ready, it does nothing and the run keeps waiting.
     */
    private val deviceNotifyTimeoutRunnable = Runnable {
        if (fileTransferRuntime.active && !fileTransferRuntime.fileListRequested) {
            val hasNetworkConnected = fileTransferRuntime.p2pConnected || fileTransferRuntime.apConnected
            if (hasNetworkConnected && fileTransferRuntime.serviceInfo == null) {
                LogUtils.e(
                    TAG,
                    "设备未在超时内通知 HTTP 服务信息，尝试切换 AP"
                )
                // P2P 模式超时，先尝试 AP fallback
                if (fileTransferRuntime.wifiMode == WifiMode.P2P) {
                    val fallbackStarted = maybeFallbackToAp(
                        reason = "设备未通知服务地址，超时",
                        fromStep = "等待设备服务信息"
                    )
                    if (fallbackStarted) return@Runnable
                }
                emitFileTransferStatus(
                    stage = "failed",
                    message = "等待设备服务信息超时",
                    error = "设备未在超时内返回 HTTP 服务地址"
                )
                stopFileTransferFlow()
            }
        }
    }

    /**
     * 初始化上下文，并注册各模块的回调
     */
    fun initContext(applicationContext: Context, currentActivity: Activity?) {
        this.applicationContext = applicationContext
        this.activityRef = currentActivity?.let { WeakReference(it) }
        // ChatController delivers conversation, audio, photo and memory callbacks to this object
        // from now on.
        ChatController.delegate = this
        // The Bluetooth central gets weak references, but the companion's lazy instance keeps this
        // object strongly reachable, so the references stay valid.
        QYBluetoothCentral.sharedInstance.setCommandDelegate(WeakReference(this))
        QYBluetoothCentral.sharedInstance.setFileTransferDelegate(WeakReference(this))
        // Offline-voice auth delegate. On start it shows a loading dialog. On finish it applies
        // the stored offline switch to the device. On failure it reports the result to the device.
        // On idle it dismisses the dialog, tells the device it is initialized and starts the
        // heartbeat, the same two device steps the firmware branch takes when offline voice is
        // unsupported.
        WxPayAuthenticator.setDelegate(object : WxAuthDelegate {
            override fun wxPayDidStartAuth() {
                LogUtils.d(TAG, "wxPayDidStartAuth:离线语音认证开始")
                PlatformEventBridge.sendEvent("dialogLoading", mapOf("status" to "同步中.."))
            }

            override fun wxPayDidFinishAuth() {
                LogUtils.d(TAG, "wxPayDidStartAuth:离线语音认证结束")
                BluetoothSendHub.setOfflineEnabled(enabled = MmkvSettingsUtils.getEnableOfflineAS())
            }

            override fun wxPayDidAuthFailed() {
                LogUtils.d(TAG, "wxPayDidStartAuth:离线语音认证失败")
                BluetoothSendHub.tellOfflineASResult()
            }

            override fun wxPayDidBecomeIdle() {
                PlatformEventBridge.sendEvent("dialogDismiss")
                BluetoothSendHub.tellDeviceInitialized()
                BluetoothHeartbeatManager.startHeartbeat()
            }
        })
        // Auth payloads go out over Bluetooth through BluetoothWxPayloadWriter.
        WxPayAuthenticator.setWriteProvider(BluetoothWxPayloadWriter())
    }

    /**
     * 获取有效的 Activity 上下文，否则回退到 application context
     */
    private fun getContext(): Context? {
        val activity = activityRef?.get()
        // A finishing Activity counts as missing, so P2P, AP and auth work falls back to the
        // application context instead of a closing screen.
        return if (activity != null && !activity.isFinishing) {
            activity
        } else {
            LogUtils.w(TAG, "No valid Activity context for P2P, fallback to application context")
            applicationContext
        }
    }

    /**
     * 开始文件导入流程：查询状态 -> 建立网络 -> 文件列表 -> 下载。
     */
    fun startFileTransferFlow() {
        // Without initContext, nothing is sent and no status is emitted, so Flutter gets no
        // response at all to this call.
        if (!::applicationContext.isInitialized) {
            LogUtils.e(TAG, "PlatformEventMediator context not initialized")
            return
        }

        // 走完整下载流程
        queryForNotificationOnly = false

        // The previous run is torn down first: both downloaders are disconnected and dropped and
        // pending watchdogs are removed. A new active runtime is installed only after that,
        // because the reset leaves an inactive one behind. The notify-only flag is cleared above,
        // so the device's reply to the query below enters the full flow.
        resetFileTransferRuntime(disconnectP2P = true)
        fileTransferRuntime = FileTransferRuntime(active = true)

        emitFileTransferStatus(
            stage = "querying",
            message = "正在查询眼镜文件传输状态"
        )
        // The device answers with a FileTransferController response in onReceiveLXCommand.
        // handleFileTransferResponse turns that reply into the start command.
        BluetoothSendHub.queryFileTransferState()
    }

    /**
     * 查询眼镜是否有未导入的文件（仅通知，不下载）
     */
    fun queryFileUpdateAvailability() {
        // Returns silently without a context. fileTransferRuntime is left untouched, but the flag
        // set below makes handleFileTransferResponse use the very next FileTransferController
        // reply for this check only.
        if (!::applicationContext.isInitialized) return

        // 标记为"仅查询通知"，收到回复后不触发下载
        queryForNotificationOnly = true
        LogUtils.d(TAG, "queryFileUpdateAvailability: 仅查询，不下载")
        BluetoothSendHub.queryFileTransferState()
    }

    /**
     * 停止文件导入流程。
     */
    fun stopFileTransferFlow(sendStopCommand: Boolean = true) {
        // The stop command depends on the chip: BK turns its hotspot off, Lanxun ends the
        // transfer, and other platforms get nothing. Callers pass false when the Bluetooth link or
        // the transfer command itself has already failed.
        if (sendStopCommand) {
            when (BluetoothSendHub.currentPlatform) {
                QYDeviceChipPlatform.BK -> {
                    BluetoothSendHub.controlWiFi(BKWifiMode.Hotspot, false)
                }
                QYDeviceChipPlatform.Lanxun -> {
                    BluetoothSendHub.stopFileTransfer()
                }
                else -> Unit
            }
        }
        // The stopped stage is emitted before the reset and whether or not a run was active, so
        // every call produces one stopped event.
        emitFileTransferStatus(
            stage = "stopped",
            message = "文件导入已停止"
        )
        resetFileTransferRuntime(disconnectP2P = true)
    }

    /**
     * Every lost link resets the offline-voice auth (queried again on the next connection) and
     * stops the heartbeat. During an import the state is reset without a stop command, since the
     * Bluetooth link is gone.
     */
    fun onDeviceDisconnected() {
        WxPayAuthenticator.onConnectionLost()
        BluetoothHeartbeatManager.stopHeartbeat()
        if (!fileTransferRuntime.active) {
            return
        }
        LogUtils.e(TAG, "BLE disconnected while file transfer active, aborting")
        // The error value ble_disconnected is a fixed code, while the Wi-Fi and download failures
        // carry free-text messages in the same field.
        emitFileTransferStatus(
            stage = "failed",
            message = "蓝牙已断开，传输终止",
            error = "ble_disconnected"
        )
        resetFileTransferRuntime(disconnectP2P = true)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray
    ) {
        // Only request code 1001 is forwarded, and only to the P2P downloader. If no P2P
        // downloader exists, the result is dropped.
        if (requestCode == 1001) {
            glassesDownloader?.onRequestPermissionsResult(requestCode, grantResults)
        }
    }

    override fun onConversationUpdate(
        conversations: List<ConversationModel>,
        resetAutoScroll: Boolean
    ) {
        val userName = "Le-Echo"

        // Every conversation is converted regardless of capabilityType, so both bridges below
        // receive the same complete list.
        val messages = ArrayList<Map<String, Any?>>()
        for (conversation in conversations) {
            val item = LinkedHashMap<String, Any?>()
            // role is 0 for the user and 1 for the AI; gender is always sent as 0.
            item["role"] = if (conversation.role.isUser()) 0 else 1
            item["roleName"] = if (conversation.role.isUser()) userName else "AI"
            item["gender"] = 0
            item["message"] = conversation.message
            item["timestamp"] = conversation.date.time

            // An image entry is recognized by a qid or a non-blank local path. With only a qid,
            // the trimmed message text is used as the path.
            if (conversation.imageQid != null || !conversation.imageLocalPath.isNullOrBlank()) {
                val rawPath = conversation.imageLocalPath ?: conversation.message.trim()
                val normalizedImagePath = when {
                    rawPath.isBlank() -> ""
                    rawPath.startsWith("/") -> rawPath
                    rawPath.startsWith("file://") -> rawPath.removePrefix("file://")
                    else -> {
                        val dir = File(
                            applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                ?: applicationContext.filesDir,
                            "ai_images"
                        )
                        File(dir, rawPath).absolutePath
                    }
                }
                if (normalizedImagePath.isNotEmpty()) {
                    item["imageLocalPath"] = normalizedImagePath
                }
            }

            val audioItem = conversation.audioItem
            if (audioItem != null) {
                // Missing music fields are sent as empty strings and a missing duration as 0L, so
                // musicInfo never contains nulls.
                item["musicInfo"] = mapOf(
                    "singer" to (audioItem.singer ?: ""),
                    "songName" to (audioItem.song ?: ""),
                    "album" to (audioItem.album ?: ""),
                    "coverUrl" to (audioItem.coverUrl ?: ""),
                    "duration" to (audioItem.duration ?: 0L)
                )
            }

            item["isWaiting"] = conversation.isWaiting
            // id is the only key added conditionally; every other key is always present, even when
            // its value is null.
            conversation.id?.let { item["id"] = it }
            item["status"] = conversation.status
            item["isFavorite"] = conversation.isFavorite
            item["likeStatus"] = conversation.likeStatus
            messages.add(item.toMap())
        }

        // 仅在存在对应类型的消息时发送
        val chatCount = conversations.count { it.capabilityType == CapabilityType.CHAT }
        val mmCount = conversations.count { it.capabilityType == CapabilityType.MULTIMODAL }
        LogUtils.d("GPT/TL onConversationUpdate total=${conversations.size} chat=$chatCount mm=$mmCount reset=$resetAutoScroll")
        if (chatCount > 0) {
            ChatAIEventBridge.sendEvent("result", messages)
        }
        if (mmCount > 0) {
            MultimodalEventBridge.sendEvent("result", messages)
        }
    }

    override fun onConversationAudioResponseCreated() {
        LogUtils.d("call onConversationAudioResponseCreated")
    }

    override fun onConversationOpusWorkingStatusStop() {
        LogUtils.d("call onConversationOpusWorkingStatusStop")
        // MultimodalEventBridge remembers this as the latest opusWorkingStatus, so a listener that
        // attaches later still receives stop.
        MultimodalEventBridge.sendEvent("opusWorkingStatus", mapOf("recorderStatus" to "stop"))
    }

    override fun onConversationAudioResponse(audioData: ByteArray, endFlag: Boolean) {
        LogUtils.d("call onConversationAudioResponse audio.len=${audioData.size} endFlag=$endFlag")
        // Each chunk goes straight to the PCM player, with no buffering in this class.
        pcmPlayer.writePCMData(audioData, endFlag)
    }

    override fun onConversationIntentionAction() {
        LogUtils.d("call onConversationIntentionAction")
    }

    /**
     * 请求眼镜拍照并回传图片用于识图
     */
    override fun onConversationPhotoRecognition(prompt: String) {
        LogUtils.d("call onConversationPhotoRecognition prompt:$prompt")

        // The output file provider below writes under applicationContext, so without it the
        // request is not started at all.
        if (!::applicationContext.isInitialized) {
            LogUtils.e(TAG, "onConversationPhotoRecognition: context not initialized")
            return
        }

        // Order: stop the device's current audio, show the transfer indicator, then request the
        // photo. The result, error and thrown-exception paths each hide the indicator again.
        try {
            // 先停止设备当前的音频输入
            BluetoothSendHub.makeDeviceStopAudio()

            // 上传中状态
            DeviceEventBridge.sendEvent("aiImageTransferState", mapOf("transferring" to true))

            // Waits up to 20 s. The provider creates ai_images if needed and names the file: a
            // null or blank suggestion becomes ai_<millis>.jpg and slashes become underscores
            // ('a/b.jpg' becomes 'a_b.jpg'), so the file stays inside ai_images. On result the
            // file goes to ChatController together with the prompt. On error only the indicator is
            // cleared.
            BluetoothSendHub.startAiImageUnderstanding(
                null,
                null,
                timeoutMs = 20_000L,
                outputFileProvider = { suggestedName: String? ->
                    val dir = File(
                        applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            ?: applicationContext.filesDir,
                        "ai_images"
                    )
                    if (!dir.exists()) dir.mkdirs()
                    val safeName = (suggestedName?.takeIf { it.isNotBlank() } ?: "ai_${System.currentTimeMillis()}.jpg")
                        .replace("/", "_")
                    File(dir, safeName)
                },
                onResult = { file: File ->
                    LogUtils.d(TAG, "onConversationPhotoRecognition onResult file=${file.absolutePath} size=${file.length()}")

                    // 完成图片传输
                    DeviceEventBridge.sendEvent("aiImageTransferState", mapOf("transferring" to false))

                    ChatController.onMultimodalBluetoothPhotoSaved(
                        localImagePath = file.absolutePath,
                        prompt = prompt
                    )
                },
                onError = { err ->
                    LogUtils.e(TAG, "onConversationPhotoRecognition onError err=$err code=${err.value}")
                    // 完成图片传输
                    DeviceEventBridge.sendEvent("aiImageTransferState", mapOf("transferring" to false))
                }
            )
        } catch (t: Throwable) {
            // 失败时也隐藏指示器
            DeviceEventBridge.sendEvent("aiImageTransferState", mapOf("transferring" to false))
            // Any throwable from the two calls above is logged here after the indicator is hidden.
            // It is not rethrown, so the chat controller gets no result for this prompt.
            LogUtils.e("onConversationPhotoRecognition startAiImageUnderstanding failed", t)
        }
    }

    override fun onCancelConversation() {
        LogUtils.d("call onCancelConversation")
    }

    // region 拍照文件存储

    /**
     * 设备主动推送识图照片时，决定文件落地位置
     */
    override fun onIncomingFileOffer(
        sessionId: Int,
        command: FileCommand,
        contentType: FilePipelineContentType,
        fileName: String?,
        fileSize: Long?,
        fileHashHex: String?,
        crc32: Long?
    ): File? {
        // Without a context, every offer is answered with null.
        if (!::applicationContext.isInitialized) {
            LogUtils.e(TAG, "onIncomingFileOffer: context not initialized")
            return null
        }

        // Only AI recognition images get a file. Any other command or content type returns null.
        if (command == FileCommand.AIRecognizePhoto && contentType == FilePipelineContentType.Image) {
            val dir = File(
                applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    ?: applicationContext.filesDir,
                "ai_images"
            )
            if (!dir.exists()) dir.mkdirs()

            val safeName = (fileName?.takeIf { it.isNotBlank() } ?: "ai.jpg")
                .replace("/", "_")
            // A timestamp and six UUID characters are inserted before the extension, so each
            // accepted push gets its own file. Example: 'photo.jpg' becomes 'photo_<millis>_<6
            // chars>.jpg'. A name with no dot, or only a leading dot such as '.tmp', keeps all of
            // it as the base and gains '.jpg'.
            val dot = safeName.lastIndexOf('.')
            val base = if (dot > 0) safeName.substring(0, dot) else safeName
            val ext = if (dot > 0) safeName.substring(dot) else ".jpg"
            val ts = "${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(6)}"
            val finalName = "${base}_$ts$ext"

            val file = File(dir, finalName)
            LogUtils.d(
                TAG,
                "onIncomingFileOffer: accept unsolicited AIRecognizePhoto sid=$sessionId file=${file.absolutePath} fileSize=$fileSize"
            )

            // 通知 Flutter 录音状态为开始
            MultimodalEventBridge.sendEvent("opusWorkingStatus", mapOf("recorderStatus" to "start"))

            // 显示图片传输指示器
            DeviceEventBridge.sendEvent("aiImageTransferState", mapOf("transferring" to true))
            // Before the file is returned, Flutter is told that recording started and the
            // indicator is shown. onFileTransferCompleted or onFileTransferFailed hides the
            // indicator again.
            return file
        }

        return null
    }

    override fun onFileTransferProgress(
        sessionId: Int,
        command: FileCommand,
        transferredBytes: Long,
        totalBytes: Long?
    ) {
        // Progress is only logged, and only for AI recognition photos; Flutter gets no progress
        // event.
        if (command == FileCommand.AIRecognizePhoto) {
            LogUtils.d(TAG, "onFileTransferProgress: sid=$sessionId transferred=$transferredBytes total=$totalBytes")
        }
    }

    override fun onFileTransferCompleted(sessionId: Int, command: FileCommand, file: File?) {
        if (file == null) return
        if (command == FileCommand.AIRecognizePhoto) {
            LogUtils.d(
                TAG,
                "onFileTransferCompleted: sid=$sessionId file=${file.absolutePath} size=${file.length()}"
            )

            // 完成图片传输
            DeviceEventBridge.sendEvent("aiImageTransferState", mapOf("transferring" to false))

            // This device-pushed image reaches ChatController without a prompt, unlike the
            // requested photo in onConversationPhotoRecognition.
            ChatController.onMultimodalBluetoothPhotoSaved(file.absolutePath)

            return
        }
    }

    override fun onFileTransferFailed(sessionId: Int, command: FileCommand, error: FilePipelineErrorCode) {
        // Failures of other commands are ignored. For photos the indicator is cleared and nothing
        // is retried.
        if (command != FileCommand.AIRecognizePhoto) return

        LogUtils.e(
            TAG,
            "onFileTransferFailed: sid=$sessionId error=$error code=${error.value}"
        )

        // 完成图片传输
        DeviceEventBridge.sendEvent("aiImageTransferState", mapOf("transferring" to false))
    }

    // endregion 拍照文件存储

    override fun onFetchMemoryResult(list: List<ECMemoryResult>) {

        val result = ArrayList<Map<String, Any>>()

        list.forEach {
            // A null topic or null display content is sent as an empty string.
            val topic = it.topic ?: ""

            val displayContent = it.displayContent ?: ""

            // gmtCreate is converted to epoch milliseconds using its own offset. Any parse failure
            // falls back to the current time, so every entry still has a numeric timestamp.
            val gmtCreate = try {
                // gmtCreate 携带时区，这里统一转为时间戳（毫秒）
                OffsetDateTime.parse(it.gmtCreate, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli()
            } catch (e: Exception) {
                System.currentTimeMillis()
            }

            // memoryId is sent as a string under the key qid.
            val data: Map<String, Any> = mutableMapOf(
                "qid" to it.memoryId.toString(),
                "title" to topic,
                "content" to displayContent,
                "timestamp" to gmtCreate
            ).toMap()

            result.add(data)
        }

        MultimodalEventBridge.sendEvent("fetchMemory", result)
    }

    override fun onConversationTakePicture() {
        LogUtils.d(TAG, "    override fun onConversationTakePicture() : ")
        // The controller's take-picture intent is forwarded straight to the device.
        BluetoothSendHub.takePicture()
    }

    override fun onConversationStartVideo() {
        // Video and audio recording requests are not sent to the device here. They go to Flutter
        // as request events with an empty payload.
        ChatAIEventBridge.sendEvent("requestStartVideoRecord", emptyMap<String, Any>())
    }

    override fun onConversationStartRecordVoice() {
        ChatAIEventBridge.sendEvent("requestStartAudioRecord", emptyMap<String, Any>())
    }

    override fun onConversationSetSchedule(task: String, time: String, timestamp: Int, remark: String) {
        super.onConversationSetSchedule(task, time, timestamp, remark)
    }

    override fun onConversationAdjustVolume(delta: Int) {
        super.onConversationAdjustVolume(delta)
    }

    override fun onPcmPlayCompleted() {
        super.onPcmPlayCompleted()
    }

    override fun onVadStateChanged(state: Int) {
        super.onVadStateChanged(state)
    }

    override fun onReceiveBKCommand(commandType: BKCommandType, response: Any) {
        when (commandType) {
            // batteryState 2 maps to charging and 1 to full; any other value reports both as
            // false. A response of another type sends nothing.
            BKCommandType.BKGetBatteryInfo -> {
                // 处理电池信息
                val batteryModel = response as? QYBatteryModel

                if (batteryModel != null) {
                    DeviceEventBridge.sendEvent("battery", mapOf(
                        "isCharging" to (batteryModel.batteryState == 2),
                        "isFull" to (batteryModel.batteryState == 1),
                        "level" to batteryModel.batteryLevel
                    ))
                }
            }
            BKCommandType.BKGetFirmwareInfo -> {
                if (response is QYBKFirmwareInfoModel) {
                    // This reply drives device setup in order: the OTA result check, function-list
                    // storage, the wearing and offline-voice settings, then the firmware version.
                    // The version read in the OTA check is still the one from the previous reply,
                    // because the new one is saved only at the end of this branch.
                    LogUtils.d("BKGetFirmwareInfo firmwareVersion:" + response.firmwareVersion + " functionData:" + ByteUtils.byteToString2(response.functionData))

                    // 判断是否是选择了升级的那台设备
                    if (MmkvSettingsUtils.getSelectedUpgrade() && MmkvSettingsUtils.getUpgradeMacAddress() == MmkvSettingsUtils.getMacAddress()) {
                        // 判断固件版本是否一致
                        if (response.firmwareVersion == MmkvSettingsUtils.getFirmwareVersion()) {
                            // An unchanged version reports status false and a changed one true.
                            // Example: stored 1.0.2 and reply 1.0.3 give otaStatus true.
                            DeviceEventBridge.sendEvent("otaStatus", mapOf(
                                "status" to false
                            ))
                        } else {
                            DeviceEventBridge.sendEvent("otaStatus", mapOf(
                                "status" to true
                            ))
                        }
                        // Clearing the selection flag keeps this check from running on the next
                        // firmware reply. The stored upgrade address is also overwritten with a
                        // fixed value.
                        MmkvSettingsUtils.saveSelectedUpgrade(false)
                        MmkvSettingsUtils.saveUpgradeMacAddress("FF:FF:FF:FF:FF:FF")
                    }

                    // 确保当前有设备的地址
                    val macAddress = MmkvSettingsUtils.getMacAddress()
                    // An empty MAC returns from the whole handler. The database row, the wearing
                    // and offline-voice steps, and the firmware version save and event are all
                    // skipped for this reply.
                    if (macAddress.isEmpty()) {
                        LogUtils.d("MAC address is empty, cannot update function list")
                        return
                    }

                    // 尝试从数据库获取现有实体
                    val storedModel = BKFunctionListDB.getFunctionList(macAddress)
                    // The stored row for this address is reused, or a new bean is started. The
                    // updateAll-or-save choice below follows whether a row was found.
                    val existingModel = storedModel ?: BKFunctionListBean().apply {
                        address = macAddress
                    }

                    // The function data is stored as hex text. The same string is sent to Flutter
                    // as functionSupport when it is not empty.
                    existingModel.functionDataHexString = ByteUtils.byteToString2(response.functionData)

                    if (storedModel != null) {
                        // 更新现有记录
                        existingModel.updateAll("address = ?", macAddress)
                    } else {
                        // 保存新记录
                        existingModel.save()
                    }

                    // 安全地解包 functionDataHexString 并发送事件
                    existingModel.functionDataHexString?.let { hexString ->
                        if (hexString.isNotEmpty()) {
                            DeviceEventBridge.sendEvent("functionSupport", mapOf(
                                "functionSupport" to hexString
                            ))
                        }
                    } ?: run {
                        LogUtils.d("Function data is empty, skip sending event.")
                    }
                    // 保存佩戴检测开关状态
                    val functionList = BKFunctionListDB.getFunctionList(MmkvSettingsUtils.getMacAddress())
                    // The list is read back from the database after saving. Only when wearing
                    // detection is supported is its switch value copied into settings.
                    functionList?.let {
                        if (it.isSupportWearingDetection()) { // 判断是否支持佩戴检测
                            val jsonValue = it.enableWearingDetection()
                            LogUtils.d("佩戴检测开关:" + jsonValue)
                            MmkvSettingsUtils.saveEnableWearingDetection(jsonValue)

                        }
                    }

                    val functionList1 = BKFunctionListDB.getFunctionList(MmkvSettingsUtils.getMacAddress())
                    functionList1?.let {
                        // Supported: the switch is stored and sent to Flutter, and the auth state
                        // is queried if needed; the reply arrives as BKQueryOfflineAuthState. Not
                        // supported: the device is told it is initialized and the heartbeat starts
                        // here directly, as wxPayDidBecomeIdle does after auth.
                        if (it.isSupportOfflineAS()) { // 判断是否支持离线语音
                            LogUtils.d("支持离线")
                            val jsonValue = it.enableOfflineAS()
                            MmkvSettingsUtils.saveEnableOfflineAS(jsonValue)
                            // The event reads the switch back from settings, so Flutter receives
                            // the value just saved from the function list.
                            DeviceEventBridge.sendEvent("offlineAS", mapOf(
                                "enableOfflineAS" to MmkvSettingsUtils.getEnableOfflineAS()
                            ))

                            // When no query is needed, nothing more is sent from this branch for
                            // offline voice.
                            if (WxPayAuthenticator.needsQueryState()) { // 判断是否需要查询离线语音授权状态
                                LogUtils.d("需要查询授权状态")
                                BluetoothSendHub.getOfflineASAuthState() // 查询离线语音授权状态
                            } else {
                                LogUtils.d("无需查询授权状态")
                            }
                        } else {
                            // 不支持离线语音：关闭本地开关并直接告知设备已初始化
                            WxPayAuthenticator.onNotSupportWx()
                            MmkvSettingsUtils.saveEnableOfflineAS(false)
                            LogUtils.d("不支持离线语音告知设备已初始化")
                            LogUtils.d("deviceInitialized")
                            BluetoothSendHub.tellDeviceInitialized()
                            BluetoothHeartbeatManager.startHeartbeat()
                        }
                    }
                    //保存设备当前固件版本
                    MmkvSettingsUtils.saveFirmwareVersion(response.firmwareVersion)
                    // The version is read back from settings, so Flutter receives the value saved
                    // just above.
                    DeviceEventBridge.sendEvent("firmwareVersion", mapOf(
                        "firmwareVersion" to MmkvSettingsUtils.getFirmwareVersion()
                    ))
                }
            }

            BKCommandType.BKGetNetworkStatus -> {
                // A response of another type ends the handler without saving anything.
                val networkStatusModel = response as? QYBKWifiModel.QYBKNetworkStatusModel ?: return

                if (networkStatusModel.wifi.ssid.isNotEmpty()) {
                    MmkvSettingsUtils.saveSSID(networkStatusModel.wifi.ssid)
                }
                if (networkStatusModel.wifi.password.isNotEmpty()) {
                    MmkvSettingsUtils.saveSSIDPassword(networkStatusModel.wifi.password)
                }
                if (networkStatusModel.lan.ipAddress != "0.0.0.0") {
                    MmkvSettingsUtils.saveFTPIPAddress(networkStatusModel.lan.ipAddress)
                }
                MmkvSettingsUtils.saveFTPPort(networkStatusModel.ftp.port)
                MmkvSettingsUtils.saveFTPUser(networkStatusModel.ftp.user)
                MmkvSettingsUtils.saveFTPPassword(networkStatusModel.ftp.password)
                LogUtils.d("BKNetworkStatusEvent ssid:" + networkStatusModel.wifi.ssid)
                LogUtils.d("BKNetworkStatusEvent ssidPassword:***")
                LogUtils.d("BKNetworkStatusEvent ipAddress:" + networkStatusModel.lan.ipAddress)
                LogUtils.d("BKNetworkStatusEvent port:" + networkStatusModel.ftp.port)
                LogUtils.d("BKNetworkStatusEvent user:" + networkStatusModel.ftp.user)
                LogUtils.d("BKNetworkStatusEvent password:***")
                LogUtils.d("BKNetworkStatusEvent status:" + networkStatusModel.status)
                LogUtils.d("BKNetworkStatusEvent wifiMode:" + networkStatusModel.wifiMode)

                // Hotspot handling below runs only when a network task model has been stored in
                // ModelStore.
                val networkTaskModel = ModelStore.get(QYBKNetworkTaskModel::class)
                if (networkTaskModel != null) {
                    LogUtils.d("BKNetworkStatusEvent isSyncAlbum:" + networkTaskModel.isSyncAlbum)
                    LogUtils.d("BKNetworkStatusEvent isOTA:" + networkTaskModel.isOTA)
                    // 网络异常：通知失败并关闭热点
                    if (networkStatusModel.status > 1) {
                        // A status above 1 is handled as a failure: Flutter gets the status and a
                        // sync failure event, both task flags are cleared and stored, and the
                        // hotspot is turned off.
                        DeviceEventBridge.sendEvent("networkStatus", mapOf("networkStatus" to networkStatusModel.status))
                        DeviceEventBridge.sendEvent("exportLocalMediaFilesFailed", mapOf("isSyncFailed" to false))
                        networkTaskModel.isSyncAlbum = false
                        networkTaskModel.isOTA = false
                        ModelStore.set(networkTaskModel, QYBKNetworkTaskModel::class)
                        BluetoothSendHub.controlWiFi(BKWifiMode.Hotspot, false)
                        return
                    }
                    // Status 1 in Hotspot mode: without a pending album sync or OTA, only the SSID
                    // dialog may be shown, and the two flags it carries are false here. With
                    // either task pending, the phone joins the hotspot through ApModeSyncManager.
                    if (networkStatusModel.wifiMode == BKWifiMode.Hotspot && networkStatusModel.status == 1) {
                        if (!networkTaskModel.isSyncAlbum && !networkTaskModel.isOTA) {
                            if (networkTaskModel.dialogConnectSsid) {
                                PlatformEventBridge.sendEvent("dialogConnectSsid", mapOf(
                                    "ssid" to networkStatusModel.wifi.ssid,
                                    "isSyncAlbum" to networkTaskModel.isSyncAlbum,
                                    "isOTA" to networkTaskModel.isOTA
                                ))
                            }
                        } else {
                            val context = getContext() ?: applicationContext
                            ApModeSyncManager.connectHotspot(context)
                        }
                    }
                }
            }
            BKCommandType.BKControlWifi -> {

            }
            // Album sync and OTA upload each start only with a live, non-finishing Activity. Both
            // can start from one reply when both flags are set.
            BKCommandType.BKControlFTP -> {
                val networkTaskModel = ModelStore.get(QYBKNetworkTaskModel::class) ?: return

                if (networkTaskModel.isSyncAlbum) {
                    val activity = activityRef?.get()
                    if (activity != null && !activity.isFinishing) {
                        ApModeSyncManager.ftpSyncAlbum(activity)
                    } else {
                        LogUtils.w(TAG, "BKControlFTP ignored: no valid Activity for ftpSyncAlbum")
                    }
                }

                if (networkTaskModel.isOTA) {
                    LogUtils.e("开始上传OTA文件到设备")
                    val activity = activityRef?.get()
                    if (activity != null && !activity.isFinishing) {
                        ApModeSyncManager.uploadOTAFileToFTP(activity)
                    } else {
                        LogUtils.w(TAG, "BKControlFTP ignored: no valid Activity for uploadOTAFileToFTP")
                    }
                }

            }

            BKCommandType.BKGetVideoConfig -> {
                val videoInfoModel = response as? QYBKVideoInfoModel ?: return

                // The model is cached before Flutter gets the current duration and, for each
                // option, its duration and power flag.
                ModelStore.set(videoInfoModel, QYBKVideoInfoModel::class)

                // 发送视频录制配置数据
                val durationListData = videoInfoModel.durationList.map { duration ->
                    mapOf(
                        "duration" to duration.duration,
                        "isHighPower" to duration.isHighPower
                    )
                }

                val eventData = mapOf(
                    "currentDuration" to videoInfoModel.currentDuration,
                    "durationList" to durationListData
                )
                DeviceEventBridge.sendEvent("videoRecordingConfig", eventData)
            }

            BKCommandType.BKGetAudioConfig -> {
                val audioInfoModel = response as? QYBKAudioInfoModel ?: return

                // Same handling as the video config: cache the model, then send the current
                // duration and the option list.
                ModelStore.set(audioInfoModel, QYBKAudioInfoModel::class)

                // 发送录音配置数据
                val durationListData = audioInfoModel.durationList.map { duration ->
                    mapOf(
                        "duration" to duration.duration,
                        "isHighPower" to duration.isHighPower
                    )
                }

                val eventData = mapOf(
                    "currentDuration" to audioInfoModel.currentDuration,
                    "durationList" to durationListData
                )
                DeviceEventBridge.sendEvent("audioRecordingConfig", eventData)
            }

            BKCommandType.BKQueryOfflineAuthState -> {
                val paymentAuthStateModel = response as? QYPaymentAuthStateModel ?: return
                // 0 代表设备已认证或无需认证，非 0 代表设备需要认证
                if (paymentAuthStateModel.offlineAuthState == 0) {
                    LogUtils.d("离线语音 设备已认证或无须认证")
                    // 更新 WxPayAuthenticator 的状态
                    WxPayAuthenticator.onAuthStateChanged(requiresAuth = false)
                    BluetoothSendHub.setOfflineEnabled(enabled = MmkvSettingsUtils.getEnableOfflineAS())
                    LogUtils.d("告知设备已初始化")
                } else {
                    LogUtils.d("离线语音 设备需要认证: " + MmkvSettingsUtils.getMacAddress())
                    // 更新 WxPayAuthenticator 的状态
                    WxPayAuthenticator.onAuthStateChanged(requiresAuth = true)
                }

                // Auth starts when the authenticator reports that it is required, read after the
                // update above, with the Activity as context when one is available.
                val context = getContext() ?: applicationContext
                if (WxPayAuthenticator.requiresAuth()) {
                    WxPayAuthenticator.startWxAuth(context = context, mac = MmkvSettingsUtils.getMacAddress())
                }
            }

            BKCommandType.BKGetOfflineASStatus -> {
                // Any non-zero Int means enabled. A response that is not an Int ends the handler
                // without saving.
                val offlineASEnabled = (response as? Int ?: return) != 0
                LogUtils.d("获取离线语音功能开关:" + offlineASEnabled)

                // 保存离线语音功能开关状态
                MmkvSettingsUtils.saveEnableOfflineAS(offlineASEnabled)
            }

            BKCommandType.BKRequestAI -> {
                LogUtils.d("开启AI对话处理")
                val requestResp = response as? BKAIRequestResp ?: return

                // Every reply below carries the VAD mode chosen by the remote-VAD setting.
                val vadType = if (MmkvSettingsUtils.getEnableRemoteVad()) BKVadType.Remote else BKVadType.Local

                // An Allow request gets one of three replies: BTRequired when the link is down or
                // not ready, Allow when AI auth succeeded, ServiceNotLaunch otherwise. Any other
                // device response cancels the pending intention and reports recording stopped.
                if (requestResp == BKAIRequestResp.Allow) {
                    // 蓝牙不可用时直接回复设备
                    if (!QYBluetoothCentral.sharedInstance.isConnected() || !QYBluetoothCentral.sharedInstance.isReady) {
                        BluetoothSendHub.respAIRequest(resp = BKAIRequestResp.BTRequired, vad = vadType)
                        return
                    }

                    when (GPTCentral.getAuthState()) {
                        AIAuthState.Succeed -> {
                            try {
                                // A pending photo recognition is cancelled and the recorder status
                                // reset before Allow is sent. If any of these throws, only a
                                // network error dialog is shown and no further reply is sent.
                                GPTCentral.cancelPhotoRecognition()
                                QYBluetoothCentral.sharedInstance.resetAudioRecoderStatus()
                                BluetoothSendHub.respAIRequest(resp = BKAIRequestResp.Allow, vad = vadType)
                            } catch (e: Exception) {
                                PlatformEventBridge.sendEvent("dialogInfo", mapOf("Info" to "网络异常"))
                            }
                        }

                        else -> {
                            LogUtils.d("AI授权失败")
                            BluetoothSendHub.respAIRequest(resp = BKAIRequestResp.ServiceNotLaunch, vad = vadType)
                            PlatformEventBridge.sendEvent("dialogInfo", mapOf("Info" to "网络异常"))
                        }
                    }

                } else {
                    // 设备拒绝：取消意图并通知录音停止
                    GPTCentral.cancelIntention()
                    MultimodalEventBridge.sendEvent("opusWorkingStatus", mapOf("recorderStatus" to "stop"))
                }
            }

            BKCommandType.BKAIIntent -> {
                val intentType = response as? BKAIIntentType ?: return
                // Only photo recognition is handled; a running recognition is cancelled before the
                // new one starts.
                if (intentType == BKAIIntentType.PhotoRecognition) {
                    GPTCentral.cancelPhotoRecognition()
                    GPTCentral.photoRecognition()
                }
            }

            BKCommandType.BKIntentImageData -> {
                val imageModel = response as? QYBKAIModels.QYBKIntentImageModel ?: return
                // intentOperation 0 is ignored and nothing is saved.
                if (imageModel.intentOperation == 0) {
                    return
                }

                val savedFile =
                    saveBkIntentImageToLocal(imageModel.imageBody, imageModel.imageFormat)
                // A save failure is only logged, so neither a waiting request nor ChatController
                // gets an image.
                if (savedFile == null) {
                    LogUtils.e(
                        TAG,
                        "BKIntentImageData save failed format=${imageModel.imageFormat} size=${imageModel.imageBody.size}"
                    )
                } else {
                    LogUtils.d(TAG, "BKIntentImageData saved file=${savedFile.absolutePath} size=${savedFile.length()}")
                    // A waiting startAiImageUnderstanding takes the file (its onResult passes it on).
                    if (!BluetoothSendHub.deliverBkIntentImage(savedFile)) {
                        ChatController.onMultimodalBluetoothPhotoSaved(localImagePath = savedFile.absolutePath)
                    }
                }
            }

            BKCommandType.BKGetMediaTrigger -> {
                val triggerModel = response as? QYBKMediaTriggerModel ?: return
                // The previous model is read before the new one is stored, so handleBkMediaTrigger
                // can compare the two.
                val previousTriggerModel = ModelStore.get(QYBKMediaTriggerModel::class)
                ModelStore.set(triggerModel, QYBKMediaTriggerModel::class)
                handleBkMediaTrigger(previousTriggerModel, triggerModel)

                // A busy AI task also cancels the pending intention and stops device audio, the
                // same two steps as an interruption request.
                if (triggerModel.taskType == BKMediaTaskType.AI && triggerModel.taskStatus == BKMediaTaskStatus.Busy) {
                    GPTCentral.cancelIntention()
                    BluetoothSendHub.makeDeviceStopAudio()
                }
            }

            BKCommandType.BKMediaInterruptionRequest -> {
                GPTCentral.cancelIntention()
                BluetoothSendHub.makeDeviceStopAudio()
            }

            BKCommandType.BKMediaChanges -> {
                val mediaFileChangeModel = response as? QYBKMediaFileChangeModel
                if (mediaFileChangeModel != null) {
                    LogUtils.w(
                        TAG,
                        "BKMediaChanges photos:${mediaFileChangeModel.photos} videos:${mediaFileChangeModel.videos} records:${mediaFileChangeModel.records}"
                    )

                    // Example: 2 photos, 1 video and 0 records give 3, sent as syncFileQuantity
                    // and as fileUpdateAvailable with hasUpdate true. A total of 0 sends hasUpdate
                    // false.
                    val totalChange = mediaFileChangeModel.photos + mediaFileChangeModel.videos + mediaFileChangeModel.records
                    DeviceEventBridge.sendEvent("syncFileQuantity", mapOf("syncFileQuantity" to totalChange))
                    DeviceEventBridge.sendEvent("fileUpdateAvailable", mapOf("hasUpdate" to (totalChange > 0), "quantity" to totalChange))
                }
            }

            else -> {
                // Unhandled BK commands are only logged.
                LogUtils.d("未处理的命令: $commandType")
            }
        }
    }

    override fun onReceiveLXCommand(commandType: Command, response: Any) {
        when (commandType) {

            // A reply to a basic-info request and an unsolicited notify are handled the same way.
            // Only the properties listed in updateProperties produce events.
            Command.GetDeviceBasicInfo, Command.NotifyDeviceInfo -> {
                LogUtils.d("GetDeviceBasicInfo response:$response")
                val tlvResponse = response as? DeviceInfoTLVResponse ?: return
                for (property in tlvResponse.updateProperties) {
                    when (property) {
                        GetDeviceInfoType.BatteryLevel -> {
                            // Only the left battery is reported, and full means level 100
                            // regardless of charging status.
                            DeviceEventBridge.sendEvent("battery", mapOf(
                                "isCharging" to (tlvResponse.leftBattery.status == BatteryInfo.Status.Charging),
                                "isFull" to (tlvResponse.leftBattery.level == 100),
                                "level" to tlvResponse.leftBattery.level
                            ))
                        }
                        GetDeviceInfoType.WearingState -> {
                            // wearingState 1 means detection is on. It is saved and sent as a
                            // boolean.
                            MmkvSettingsUtils.saveEnableWearingDetection(tlvResponse.wearingState == 1)
                            DeviceEventBridge.sendEvent("getWearDetectMode", mapOf("wearingState" to (tlvResponse.wearingState == 1)))
                        }
                        GetDeviceInfoType.VideoRecordingState -> {
                            LogUtils.d("videoRecordingState:" + tlvResponse.videoRecordingState)
                            DeviceEventBridge.sendEvent("videoRecordingState", mapOf("videoRecordingState" to tlvResponse.videoRecordingState))
                        }
                        GetDeviceInfoType.AudioRecordingState -> {
                            LogUtils.d("audioRecordingState:" + tlvResponse.audioRecordingState)
                            DeviceEventBridge.sendEvent("audioRecordingState", mapOf("audioRecordingState" to tlvResponse.audioRecordingState))
                        }
                        GetDeviceInfoType.PhotoAndRecognizeState -> {
                            LogUtils.d("photoAndRecognizeState:" + tlvResponse.photoAndRecognizeState)
                            DeviceEventBridge.sendEvent("photoAndRecognizeState", mapOf("photoAndRecognizeState" to tlvResponse.photoAndRecognizeState))
                        }
                        GetDeviceInfoType.FirmwareVersion -> {
                            MmkvSettingsUtils.saveFirmwareVersion(tlvResponse.firmwareVersion.mcuVersion)
                            DeviceEventBridge.sendEvent("firmwareVersion", mapOf("firmwareVersion" to tlvResponse.firmwareVersion.mcuVersion))
                        }
                        GetDeviceInfoType.SyncFileQuantity -> {
                            LogUtils.d("syncFileQuantity:" + tlvResponse.syncFileQuantity.allQuantity)
                            DeviceEventBridge.sendEvent("syncFileQuantity", mapOf("syncFileQuantity" to tlvResponse.syncFileQuantity.allQuantity))
                        }
                        GetDeviceInfoType.AIControl -> {
                            LogUtils.d("AIControl:" +tlvResponse.aiControlState)
                            DeviceEventBridge.sendEvent("aiControl", mapOf("aiControl" to tlvResponse.aiControlState))
                        }
                        else -> {}
                    }
                }
            }

            Command.FileTransferController -> {
                // Other response types for this command are ignored.
                if (response is FileTransferControlResponse) {
                    handleFileTransferResponse(response)
                }
            }

            else -> {

            }
        }
    }

    override fun onFailedCommand(commandType: BKCommandType, error: QYCommandError) {

    }

    override fun onFailedLXCommand(commandType: Command, error: QYCommandError) {
        if (commandType == Command.FileTransferController) {
            LogUtils.e(TAG, "FileTransferController failed: $error")
            // 如果是 P2P 启动失败，尝试回退到 AP
            if (fileTransferRuntime.active && fileTransferRuntime.requestedStartMode == WifiMode.P2P) {
                val fallbackStarted = maybeFallbackToAp(
                    reason = "蓝牙文件传输命令失败: $error",
                    fromStep = "P2P 启动"
                )
                if (fallbackStarted) return
            }
            stopFileTransferFlow(sendStopCommand = false)
        }
    }

    override fun onRecordStatusChanged(status: QYAudioRecorderStatus) {
        LogUtils.d("onRecordStatusChanged: " + status)
        if(status == QYAudioRecorderStatus.Start){
            LogUtils.d("录音开始:" + status)
            // On Start, a session is opened here only if GPT is not already recording: a single
            // session for BK chips, a continuous session for other platforms. Every status, Start
            // included, is then forwarded to Flutter.
            if (GPTCentral.getStatus() != GPTStatus.RECORDING) {
                when (BluetoothSendHub.currentPlatform) {
                    QYDeviceChipPlatform.BK -> {
                        LogUtils.d("onRecordStatusChanged: start session from native fallback for BK")
                        MMCController.startSession()
                    }
                    else -> {
                        LogUtils.d("onRecordStatusChanged: start continuous session from native fallback")
                        MMCController.startContinuousSession()
                    }
                }
            }
        }
        // 录音状态发送 MultimodalEventBridge
        MultimodalEventBridge.sendEvent("opusWorkingStatus", mapOf("recorderStatus" to status.toFlutterRecorderStatus()))
    }

    /**
     * Decoded PCM goes to MMCController as it arrives.
     */
    override fun onRecordDecodePCMData(audioData: ByteArray) {
        // 发送给MMC模块
        MMCController.inputAudio(audioData)
    }

    override fun onRecordDecodeComplete() {
        LogUtils.d("onRecordDecodeComplete: 你爹爹解码结束了")
    }

    /**
     * 接收负载数据
     */
    override fun onReceiveWxPayload(payload: ByteArray) {
        // Incoming auth payloads go to the authenticator. Outgoing ones leave through
        // BluetoothWxPayloadWriter, set in initContext.
        WxPayAuthenticator.onReceiveWxPayData(payload = payload)
    }

    /**
     * 获取P2P所需权限
     */
    private fun checkAndRequestPermissionIfNeeded(): Boolean {
        val ctx = getContext() ?: applicationContext

        // Returns true when the permission is already held. Otherwise it asks the host through the
        // callback, which does nothing when none is set, and returns false so the caller stops and
        // waits.
        return if (hasP2PRequiredPermission(ctx)) {
            true
        } else {
            permissionCallback?.requestNearbyDevicesPermission()
            false
        }
    }

    /**
     * Android 12+ 具备 NEARBY_WIFI_DEVICES 或定位权限之一即可启动 P2P 连接，低版本需要定位权限。
     */
    private fun hasP2PRequiredPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.NEARBY_WIFI_DEVICES
            ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Before Android 12, either fine or coarse location is enough.
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 处理设备返回的 FileTransferController 状态，并触发 P2P/AP 连接与列表拉取。
     */
    private fun handleFileTransferResponse(resp: FileTransferControlResponse) {
        val status = resp.status
        val controlType = resp.controlType
        val hasServiceInfoPayload = resp.hasServiceInfoPayload
        val isNotifyConnected = resp.isConnected

        LogUtils.d(
            TAG,
            "FileTransferController status=$status controlType=$controlType hasServiceInfo=$hasServiceInfoPayload isConnected=$isNotifyConnected"
        )

        // 【Notify调试】一旦 MCU 通过 notify 下发新的 serviceInfo，就打印出来
        if (resp.hasReadyServiceInfo()) {
            val svc = resp.serviceInfo
            val host = svc?.host
            val port = svc?.port
            val path = svc?.path
            LogUtils.i(
                TAG,
                "【Notify调试】收到 serviceInfo host=$host port=$port path=$path"
            )
        }

        // 查询模式：收到回复后判断是否有文件可导入，不触发下载流程
        if (queryForNotificationOnly) {
            // The flag is used up by this one response. A device counts as having files when the
            // reply carries a control payload, reports Transferring or has ready service info.
            // Without files no event is sent, so this path only ever sends hasUpdate true, and the
            // runtime is left untouched.
            queryForNotificationOnly = false
            val hasFiles = resp.hasControlPayload ||
                    resp.status == FileTransferStatus.Transferring ||
                    resp.hasReadyServiceInfo()
            if (hasFiles) {
                LogUtils.d(TAG, "queryFileUpdateAvailability: 有文件可更新，通知 Flutter")
                DeviceEventBridge.sendEvent(
                    "fileUpdateAvailable",
                    mapOf(
                        "hasUpdate" to true,
                        "message" to "您有文件未更新"
                    )
                )
            }
            return
        }

        // The device's reported mode is taken first, so the messages and the connect choice below
        // follow what the device says rather than what was requested.
        fileTransferRuntime.wifiMode = resp.wifiMode

        // The first Stopped reply with a control payload in an active run sends the start command
        // once. It uses P2P unless the AP fallback was already tried, then returns and waits for
        // the next reply. startCommandSent keeps later Stopped replies from sending it again.
        if (resp.hasControlPayload &&
            resp.status == FileTransferStatus.Stopped &&
            fileTransferRuntime.active &&
            !fileTransferRuntime.startCommandSent
        ) {
            fileTransferRuntime.startCommandSent = true

            // 优先使用 P2P，已回退过 AP 则使用 AP
            fileTransferRuntime.requestedStartMode = preferredStartMode()
            fileTransferRuntime.wifiMode = fileTransferRuntime.requestedStartMode

            emitFileTransferStatus(
                stage = "starting",
                message = "已获取设备状态，优先启动${fileTransferRuntime.requestedStartMode.name}导入",
                wifiMode = fileTransferRuntime.requestedStartMode.name
            )
            BluetoothSendHub.startFileTransfer(fileTransferRuntime.requestedStartMode)
            return
        }

        // P2P info needs a non-blank SSID, used as the device name. The service fields come from
        // the snapshot stored so far, or else default to http, port 80, /files and media.config.
        // This runs before the snapshot update below, so a reply carrying both uses the older
        // values here; maybeFetchRemoteFileList later pushes the current snapshot.
        resp.p2pInfo?.let { p2p ->
            val ssid = p2p.ssid?.takeIf { it.isNotBlank() }
            if (ssid != null) {
                // P2P 完整信息
                val svcSnapshot = fileTransferRuntime.serviceInfo
                fileTransferRuntime.p2pInfo = P2PGlassesDownloader.GlassesP2PInfo(
                    deviceName = ssid,
                    protocol = svcSnapshot?.protocol ?: "http",
                    port = svcSnapshot?.port ?: 80,
                    serviceHost = svcSnapshot?.host,
                    servicePath = svcSnapshot?.path ?: "/files",
                    fileListName = svcSnapshot?.fileListName ?: "media.config"
                )
            }
        }

        // 提取 AP 信息
        if (resp.apSsid.isNotBlank() && resp.apPassword.isNotBlank()) {
            // AP credentials are stored only when both SSID and password are non-blank. Without
            // them, maybeFallbackToAp returns false and maybeConnectAp does nothing.
            val svcSnapshot = fileTransferRuntime.serviceInfo
            fileTransferRuntime.apInfo = ApGlassesDownloader.GlassesApInfo(
                ssid = resp.apSsid,
                password = resp.apPassword,
                protocol = svcSnapshot?.protocol ?: "http",
                port = svcSnapshot?.port ?: 80,
                serviceHost = svcSnapshot?.host,
                servicePath = svcSnapshot?.path ?: "/files",
                fileListName = svcSnapshot?.fileListName ?: "media.config"
            )
        }

        if (resp.hasReadyServiceInfo()) {
            // A snapshot with a blank host or path is rejected and the previous one is kept. An
            // accepted snapshot is pushed to both downloaders, and the ensure calls create
            // whichever one is missing, even in the mode not in use.
            val snapshot = buildServiceSnapshot(resp.serviceInfo)
            if (snapshot != null) {
                LogUtils.i(TAG, "【Notify调试】已设置 serviceInfo，将推进 checkAndProceedToFetch")
                fileTransferRuntime.serviceInfo = snapshot
                // 同步 serviceInfo 到 P2P/AP downloader
                ensureDownloader()?.updateServiceInfo(
                    snapshot.protocol,
                    snapshot.host,
                    snapshot.port,
                    snapshot.path,
                    snapshot.fileListName
                )
                ensureApDownloader()?.updateServiceInfo(
                    snapshot.protocol,
                    snapshot.host,
                    snapshot.port,
                    snapshot.path,
                    snapshot.fileListName
                )
            }
        }

        // Each Transferring reply restarts the 18 s connect timer and tries to join in the current
        // mode. Once a link is up, the timer finds nothing to do, and connectRequested keeps the
        // join from being repeated.
        if (resp.status == FileTransferStatus.Transferring) {
            emitFileTransferStatus(
                stage = "connecting",
                message = if (fileTransferRuntime.requestedStartMode != resp.wifiMode) {
                    "设备切换为${fileTransferRuntime.wifiMode.name}模式，准备连接网络"
                } else {
                    "眼镜已进入${fileTransferRuntime.wifiMode.name}传输模式，准备连接网络"
                },
                wifiMode = fileTransferRuntime.wifiMode.name
            )
            scheduleWifiConnectWatchdog()
            maybeConnectCurrentWifi()
        }

        // Runs on every reply, so a service snapshot that arrives after the link is already up
        // starts the list fetch from here.
        checkAndProceedToFetch()
    }

    /**
     * The default arguments read the current runtime at call time, so callers pass only what
     * differs. Speed defaults to 0 and etaSec to -1.
     */
    private fun emitFileTransferStatus(
        stage: String,
        message: String,
        wifiMode: String = fileTransferRuntime.wifiMode.name,
        current: Int = fileTransferRuntime.completedFiles,
        total: Int = fileTransferRuntime.totalFiles,
        progress: Int = 0,
        fileName: String = "",
        error: String = "",
        bytesPerSec: Long = 0L,
        etaSec: Long = -1L
    ) {
        DeviceEventBridge.sendEvent(
            "fileTransferStatus",
            mapOf(
                "stage" to stage,
                "message" to message,
                "wifiMode" to wifiMode,
                "current" to current,
                "total" to total,
                "progress" to progress,
                "fileName" to fileName,
                "error" to error,
                "bytesPerSec" to bytesPerSec,
                "etaSec" to etaSec
            )
        )
    }

    private fun preferredStartMode(): WifiMode {
        // P2P unless fallbackToApTried is set. A new run resets that flag, so each run starts with
        // P2P again.
        return if (fileTransferRuntime.fallbackToApTried) WifiMode.AP else WifiMode.P2P
    }

    /**
     * 优先尝试 P2P；若 P2P 失败则回退一次 AP。
     */
    private fun maybeFallbackToAp(reason: String, fromStep: String): Boolean {
        // Returns false, leaving the caller to fail the run, when the run is inactive, the
        // fallback was already used, or no AP credentials were received. Otherwise it returns true
        // and the run continues in AP mode.
        if (!fileTransferRuntime.active) return false
        if (fileTransferRuntime.fallbackToApTried) return false

        val apInfo = fileTransferRuntime.apInfo ?: return false

        // The link and list flags are cleared so the AP attempt starts from scratch.
        // startCommandSent stays set, so a later Stopped reply does not send a second start.
        fileTransferRuntime.fallbackToApTried = true
        fileTransferRuntime.requestedStartMode = WifiMode.AP
        fileTransferRuntime.wifiMode = WifiMode.AP
        fileTransferRuntime.connectRequested = false
        fileTransferRuntime.fileListRequested = false
        fileTransferRuntime.p2pConnected = false
        fileTransferRuntime.apConnected = false

        // 清理旧的 P2P downloader 状态
        glassesDownloader?.disconnectP2P()
        // The P2P downloader is dropped entirely. A later service snapshot recreates one through
        // ensureDownloader.
        glassesDownloader = null

        // 确保 AP downloader 使用 AP 信息中的服务参数
        val downloader = ensureApDownloader()
        if (downloader != null) {
            // The AP downloader gets the service values captured in apInfo, which are still the
            // defaults if no snapshot had arrived when the AP credentials came in.
            downloader.updateServiceInfo(
                apInfo.protocol, apInfo.serviceHost, apInfo.port,
                apInfo.servicePath, apInfo.fileListName
            )
        }

        emitFileTransferStatus(
            stage = "starting",
            message = "${fromStep}失败，自动切换 AP 重试",
            wifiMode = "AP",
            error = reason
        )
        // 需要再次发送 startFileTransfer，这次请求 AP 模式
        BluetoothSendHub.startFileTransfer(WifiMode.AP)
        return true
    }

    /**
     * Creates the P2P downloader once and wires its listener to the shared runtime. Reset and the
     * AP fallback set the field to null, so the next call builds a fresh one.
     */
    private fun ensureDownloader(): P2PGlassesDownloader? {
        if (glassesDownloader != null) return glassesDownloader

        val p2pContext = getContext() ?: run {
            LogUtils.e(TAG, "No valid context for P2P connection")
            stopFileTransferFlow()
            return null
        }

        glassesDownloader = P2PGlassesDownloader(p2pContext).apply {
            listener = object : P2PGlassesDownloader.Listener {
                // Stops the join watchdog, marks the link as up, arms the 15 s notify watchdog and
                // tries to fetch at once, because the service snapshot may already be there.
                override fun onP2PConnected() {
                    LogUtils.d(TAG, "P2P link connected")
                    cancelWifiConnectWatchdog()
                    fileTransferRuntime.p2pConnected = true
                    scheduleDeviceNotifyWatchdog()
                    emitFileTransferStatus(
                        stage = "connecting",
                        message = if (fileTransferRuntime.serviceInfo != null) {
                            "P2P 已连接，准备获取文件列表"
                        } else {
                            "P2P 已连接，等待设备通知服务信息"
                        },
                        progress = 100
                    )
                    checkAndProceedToFetch()
                }

                // A P2P join failure uses the AP fallback when possible; otherwise the run fails
                // and stops.
                override fun onP2PConnectFailed(error: String) {
                    LogUtils.e(TAG, "P2P connect failed: $error")
                    cancelWifiConnectWatchdog()
                    // P2P 失败，尝试 AP fallback
                    if (maybeFallbackToAp(error, "P2P 连接")) return
                    emitFileTransferStatus("failed", "P2P 连接失败", error = error)
                    stopFileTransferFlow()
                }

                // The request code is not passed on; the host callback decides how to ask for the
                // permission.
                override fun onRequestPermission(requestCode: Int) {
                    // 触发权限请求
                    permissionCallback?.requestNearbyDevicesPermission()
                }

                // Sets the totals used by the progress events. An empty list is reported as
                // nothing to import and stops the run. Otherwise the files are saved to the album
                // directory given by ApModeSyncManager.
                override fun onFileListFetched(fileNames: List<String>) {
                    LogUtils.d(TAG, "【Fetch调试】onFileListFetched(P2P): 成功获取 ${fileNames.size} 个文件，开始下载")
                    fileTransferRuntime.totalFiles = fileNames.size
                    fileTransferRuntime.completedFiles = 0
                    emitFileTransferStatus(
                        stage = "downloading",
                        message = if (fileNames.isEmpty()) "没有可导入的文件" else "开始下载 ${fileNames.size} 个文件",
                        current = 0,
                        total = fileNames.size,
                        progress = 0
                    )
                    if (fileNames.isEmpty()) {
                        stopFileTransferFlow()
                        return
                    }
                    val saveDir = ApModeSyncManager.albumLocalDir(p2pContext)
                    downloadAllFiles(fileNames, saveDir, false)
                }

                // A list failure tries the AP fallback only in P2P mode; otherwise the run fails
                // and stops.
                override fun onFileListFetchFailed(error: String) {
                    LogUtils.e(TAG, "【Fetch调试】onFileListFetchFailed(P2P): $error")
                    // P2P 模式读文件列表失败，尝试 AP fallback
                    if (fileTransferRuntime.wifiMode == WifiMode.P2P &&
                        maybeFallbackToAp(error, "P2P 文件列表获取")
                    ) return
                    emitFileTransferStatus("failed", "文件列表获取失败", error = error)
                    stopFileTransferFlow()
                }

                override fun onDownloadProgress(
                    fileName: String,
                    progressPercent: Int,
                    bytesPerSec: Long,
                    etaSec: Long
                ) {
                    // current stays at the number of finished files while progress is the
                    // percentage for the file now downloading.
                    emitFileTransferStatus(
                        stage = "downloading",
                        message = "正在下载文件",
                        current = fileTransferRuntime.completedFiles,
                        total = fileTransferRuntime.totalFiles,
                        progress = progressPercent,
                        fileName = fileName,
                        bytesPerSec = bytesPerSec,
                        etaSec = etaSec
                    )
                }

                override fun onDownloadSuccess(fileName: String, url: String, savedPath: String) {
                    LogUtils.i(TAG, "Downloaded: $fileName -> $savedPath")
                    // Example: the third success out of 5 sends current 3, total 5, progress 100.
                    fileTransferRuntime.completedFiles += 1
                    emitFileTransferStatus(
                        stage = "downloading",
                        message = "文件下载完成",
                        current = fileTransferRuntime.completedFiles,
                        total = fileTransferRuntime.totalFiles,
                        progress = 100,
                        fileName = fileName
                    )

                    // For .opus files the media event waits for the WAV decode. The original file
                    // is deleted only when decoding returns a path; otherwise the .opus path is
                    // reported.
                    if (fileName.endsWith(".opus", ignoreCase = true)) {
                        // 将 OPUS 解码为 WAV，成功后删除原文件
                        QYOpusCodec.decodeOpusToWAV(savedPath) { wavPath ->
                            val finalPath = wavPath ?: savedPath
                            if (wavPath != null) {
                                File(savedPath).delete()
                            }
                            emitDownloadedMedia(finalPath)
                        }
                    } else {
                        emitDownloadedMedia(savedPath)
                    }

                    // The delete for fileName is sent through BluetoothSendHub at once, without
                    // waiting for the decode callback.
                    BluetoothSendHub.deleteFileByFilePath(fileName)
                }

                // One file failure emits a failed stage but does not stop the run. The downloads
                // continue until onAllDownloadsCompleted.
                override fun onDownloadFailed(fileName: String, error: String) {
                    LogUtils.e(TAG, "Download failed: $fileName - $error")
                    emitFileTransferStatus(
                        stage = "failed",
                        message = "文件下载失败",
                        current = fileTransferRuntime.completedFiles,
                        total = fileTransferRuntime.totalFiles,
                        fileName = fileName,
                        error = error
                    )
                }

                override fun onAllDownloadsCompleted(successCount: Int, failCount: Int) {
                    LogUtils.i(TAG, "All downloads done: $successCount success, $failCount failed")
                    // total is successCount plus failCount, so 4 and 1 give 4 of 5.
                    // stopFileTransferFlow below then emits stopped after completed and resets the
                    // run.
                    emitFileTransferStatus(
                        stage = "completed",
                        message = "导入完成：成功 $successCount 个，失败 $failCount 个",
                        current = successCount,
                        total = successCount + failCount,
                        progress = 100
                    )
                    DeviceEventBridge.sendEvent(
                        "localMediaFiles",
                        mapOf(
                            "completed" to true,
                            "successCount" to successCount,
                            "failCount" to failCount
                        )
                    )
                    stopFileTransferFlow()
                }
            }
        }
        return glassesDownloader
    }

    private fun emitDownloadedMedia(savedPath: String) {
        // Each saved file is offered for automatic export when the context exists. Its path is
        // sent to Flutter either way.
        if (::applicationContext.isInitialized) {
            DeviceMethodChannelHandler.tryAutoExportSyncedMedia(applicationContext, savedPath)
        }
        DeviceEventBridge.sendEvent("localMediaFiles", mapOf("savedPath" to savedPath))
    }

    private fun maybeConnectCurrentWifi() {
        // Joins at most once per attempt, because connectRequested is cleared only by a reset or
        // by the AP fallback. Any mode other than AP is handled as P2P.
        if (!fileTransferRuntime.active || fileTransferRuntime.connectRequested) return

        when (fileTransferRuntime.wifiMode) {
            WifiMode.AP -> maybeConnectAp()
            WifiMode.P2P -> maybeConnectP2P()
            else -> maybeConnectP2P()
        }
    }

    private fun maybeConnectP2P() {
        val info = fileTransferRuntime.p2pInfo
        // Without a P2P device name, the AP fallback is tried; otherwise the run fails and stops.
        if (info == null || info.deviceName.isBlank()) {
            // P2P 连接信息缺失，尝试 AP fallback
            if (maybeFallbackToAp("蓝牙未返回可用的 P2P 设备名", "P2P 参数准备")) return
            emitFileTransferStatus("failed", "缺少 P2P 连接参数", error = "deviceName 为空")
            stopFileTransferFlow()
            return
        }

        val downloader = ensureDownloader() ?: return
        val permissionReady = checkAndRequestPermissionIfNeeded()
        // A missing permission leaves connectRequested false, so a later Transferring reply can
        // join after the user grants it.
        if (!permissionReady) {
            emitFileTransferStatus("connecting", "等待 P2P 相关权限授权")
            return
        }
        fileTransferRuntime.connectRequested = true
        emitFileTransferStatus("connecting", "正在连接 P2P：${info.deviceName}", wifiMode = "P2P")
        downloader.connectP2P(info)
    }

    private fun maybeConnectAp() {
        // Without AP credentials this returns without joining or reporting. The 18 s watchdog
        // armed by the Transferring reply then fails the run.
        val info = fileTransferRuntime.apInfo ?: return
        val downloader = ensureApDownloader() ?: return
        fileTransferRuntime.connectRequested = true
        emitFileTransferStatus("connecting", "正在连接 AP：${info.ssid}", wifiMode = "AP")
        downloader.connectAp(info)
    }

    /**
     * Same pattern as ensureDownloader, but for AP. This listener has no fallback, so every AP
     * join or list failure ends the run.
     */
    private fun ensureApDownloader(): ApGlassesDownloader? {
        if (apGlassesDownloader != null) return apGlassesDownloader

        val ctx = getContext() ?: applicationContext

        apGlassesDownloader = ApGlassesDownloader(ctx).apply {
            listener = object : ApGlassesDownloader.Listener {
                override fun onApConnected() {
                    LogUtils.d(TAG, "AP connected")
                    cancelWifiConnectWatchdog()
                    fileTransferRuntime.apConnected = true
                    scheduleDeviceNotifyWatchdog()
                    emitFileTransferStatus(
                        stage = "connecting",
                        message = if (fileTransferRuntime.serviceInfo != null) {
                            "AP 已连接，准备获取文件列表"
                        } else {
                            "AP 已连接，等待设备通知服务信息"
                        },
                        progress = 100
                    )
                    checkAndProceedToFetch()
                }

                override fun onApConnectFailed(error: String) {
                    LogUtils.e(TAG, "AP connect failed: $error")
                    cancelWifiConnectWatchdog()
                    emitFileTransferStatus("failed", "AP 连接失败", error = error)
                    stopFileTransferFlow()
                }

                override fun onFileListFetched(fileNames: List<String>) {
                    LogUtils.d(TAG, "Got ${fileNames.size} files via AP, start downloading...")
                    fileTransferRuntime.totalFiles = fileNames.size
                    fileTransferRuntime.completedFiles = 0
                    emitFileTransferStatus(
                        stage = "downloading",
                        message = if (fileNames.isEmpty()) "没有可导入的文件" else "开始下载 ${fileNames.size} 个文件",
                        current = 0,
                        total = fileNames.size,
                        progress = 0
                    )
                    if (fileNames.isEmpty()) {
                        stopFileTransferFlow()
                        return
                    }
                    // Uses the context captured when the AP downloader was built, which may be an
                    // Activity.
                    val saveDir = ApModeSyncManager.albumLocalDir(ctx)
                    downloadAllFiles(fileNames, saveDir, false)
                }

                override fun onFileListFetchFailed(error: String) {
                    LogUtils.e(TAG, "AP fetch file list failed: $error")
                    emitFileTransferStatus("failed", "文件列表获取失败", error = error)
                    stopFileTransferFlow()
                }

                override fun onDownloadProgress(
                    fileName: String,
                    progressPercent: Int,
                    bytesPerSec: Long,
                    etaSec: Long
                ) {
                    emitFileTransferStatus(
                        stage = "downloading",
                        message = "正在下载文件",
                        current = fileTransferRuntime.completedFiles,
                        total = fileTransferRuntime.totalFiles,
                        progress = progressPercent,
                        fileName = fileName,
                        bytesPerSec = bytesPerSec,
                        etaSec = etaSec
                    )
                }

                // Same per-file handling as the P2P listener: count the file, decode .opus to WAV,
                // report the media and send the delete.
                override fun onDownloadSuccess(fileName: String, url: String, savedPath: String) {
                    LogUtils.i(TAG, "AP downloaded: $fileName -> $savedPath")
                    fileTransferRuntime.completedFiles += 1
                    emitFileTransferStatus(
                        stage = "downloading",
                        message = "文件下载完成",
                        current = fileTransferRuntime.completedFiles,
                        total = fileTransferRuntime.totalFiles,
                        progress = 100,
                        fileName = fileName
                    )

                    if (fileName.endsWith(".opus", ignoreCase = true)) {
                        // 将 OPUS 解码为 WAV，成功后删除原文件
                        QYOpusCodec.decodeOpusToWAV(savedPath) { wavPath ->
                            val finalPath = wavPath ?: savedPath
                            if (wavPath != null) {
                                File(savedPath).delete()
                            }
                            emitDownloadedMedia(finalPath)
                        }
                    } else {
                        emitDownloadedMedia(savedPath)
                    }

                    BluetoothSendHub.deleteFileByFilePath(fileName)
                }

                override fun onDownloadFailed(fileName: String, error: String) {
                    LogUtils.e(TAG, "AP download failed: $fileName - $error")
                    emitFileTransferStatus(
                        stage = "failed",
                        message = "文件下载失败",
                        current = fileTransferRuntime.completedFiles,
                        total = fileTransferRuntime.totalFiles,
                        fileName = fileName,
                        error = error
                    )
                }

                override fun onAllDownloadsCompleted(successCount: Int, failCount: Int) {
                    LogUtils.i(TAG, "AP all downloads done: $successCount success, $failCount failed")
                    emitFileTransferStatus(
                        stage = "completed",
                        message = "导入完成：成功 $successCount 个，失败 $failCount 个",
                        current = successCount,
                        total = successCount + failCount,
                        progress = 100
                    )
                    DeviceEventBridge.sendEvent(
                        "localMediaFiles",
                        mapOf(
                            "completed" to true,
                            "successCount" to successCount,
                            "failCount" to failCount
                        )
                    )
                    stopFileTransferFlow()
                }
            }
        }
        return apGlassesDownloader
    }

    /**
     * 检查两个条件是否都满足：网络（P2P 或 AP）已连接 + serviceInfo 已获取
     * 满足后进入文件列表拉取
     */
    private fun checkAndProceedToFetch() {
        val p2pCompleted = fileTransferRuntime.p2pConnected
        val networkConnected = p2pCompleted || fileTransferRuntime.apConnected
        val deviceReady = fileTransferRuntime.serviceInfo != null
        val p2pConnected = fileTransferRuntime.p2pConnected
        val apConnected = fileTransferRuntime.apConnected
        val serviceInfo = fileTransferRuntime.serviceInfo

        LogUtils.d(
            TAG,
            "【Fetch调试】checkAndProceedToFetch: networkConnected=$networkConnected deviceReady=$deviceReady p2pConnected=$p2pConnected apConnected=$apConnected serviceInfo=${
                serviceInfo?.let { "host=${it.host} port=${it.port} path=${it.path}" } ?: "null"
            }"
        )

        // If either condition is missing, this just returns. Link callbacks and later replies call
        // it again.
        if (!networkConnected || !deviceReady) {
            return
        }

        LogUtils.d(TAG, "【Fetch调试】checkAndProceedToFetch: 条件满足，进入 maybeFetchRemoteFileList")
        maybeFetchRemoteFileList()
    }

    private fun maybeFetchRemoteFileList() {
        // A snapshot must exist, the run must be active and the list must not have been requested
        // yet, so the fetch happens at most once per attempt.
        val snapshot = fileTransferRuntime.serviceInfo ?: run {
            LogUtils.d(TAG, "【Fetch调试】maybeFetchRemoteFileList: 跳过，serviceInfo=null")
            return
        }
        if (!fileTransferRuntime.active || fileTransferRuntime.fileListRequested) {
            LogUtils.d(
                TAG,
                "【Fetch调试】maybeFetchRemoteFileList: 跳过，active=${fileTransferRuntime.active} fileListRequested=${fileTransferRuntime.fileListRequested}"
            )
            return
        }

        // P2P is checked before AP, so the P2P downloader is chosen whenever p2pConnected is set.
        if (fileTransferRuntime.p2pConnected) {
            // P2P 模式
            val downloader = glassesDownloader ?: run {
                LogUtils.d(TAG, "【Fetch调试】maybeFetchRemoteFileList(P2P): 跳过，glassesDownloader=null")
                return
            }
            LogUtils.d(
                TAG,
                "【Fetch调试】maybeFetchRemoteFileList(P2P): 调用 updateServiceInfo host=${snapshot.host} path=${snapshot.path}"
            )
            // The current snapshot is pushed again before the readiness check, replacing the
            // values captured in p2pInfo.
            downloader.updateServiceInfo(
                snapshot.protocol,
                snapshot.host,
                snapshot.port,
                snapshot.path,
                snapshot.fileListName
            )
            // When HTTP is not ready, this returns without setting fileListRequested, so the next
            // call retries. The notify watchdog stays armed meanwhile.
            if (!downloader.isHttpReady()) {
                LogUtils.d(TAG, "【Fetch调试】maybeFetchRemoteFileList(P2P): 跳过，isHttpReady=false")
                return
            }
            LogUtils.d(TAG, "【Fetch调试】maybeFetchRemoteFileList(P2P): 调用 fetchFileList")
            // Setting fileListRequested also makes both watchdog runnables skip their work if they
            // fire later.
            cancelDeviceNotifyWatchdog()
            fileTransferRuntime.fileListRequested = true
            emitFileTransferStatus("fetching", "正在获取眼镜文件列表")
            downloader.fetchFileList()
        } else if (fileTransferRuntime.apConnected) {
            // AP 模式
            val downloader = apGlassesDownloader ?: run {
                LogUtils.d(TAG, "【Fetch调试】maybeFetchRemoteFileList(AP): 跳过，apGlassesDownloader=null")
                return
            }
            LogUtils.d(
                TAG,
                "【Fetch调试】maybeFetchRemoteFileList(AP): 调用 updateServiceInfo host=${snapshot.host} path=${snapshot.path}"
            )
            downloader.updateServiceInfo(
                snapshot.protocol,
                snapshot.host,
                snapshot.port,
                snapshot.path,
                snapshot.fileListName
            )
            // The AP path has the same retry rule: no HTTP yet means no flag set and a retry on
            // the next call.
            if (!downloader.isHttpReady()) {
                LogUtils.d(TAG, "【Fetch调试】maybeFetchRemoteFileList(AP): 跳过，isHttpReady=false")
                return
            }
            LogUtils.d(TAG, "【Fetch调试】maybeFetchRemoteFileList(AP): 调用 fetchFileList")
            cancelDeviceNotifyWatchdog()
            fileTransferRuntime.fileListRequested = true
            emitFileTransferStatus("fetching", "正在获取眼镜文件列表")
            downloader.fetchFileList()
        } else {
            LogUtils.d(
                TAG,
                "【Fetch调试】maybeFetchRemoteFileList: 跳过，p2pConnected=${fileTransferRuntime.p2pConnected} apConnected=${fileTransferRuntime.apConnected}"
            )
        }
    }

    private fun buildServiceSnapshot(serviceInfo: ServiceInfo?): FileTransferServiceSnapshot? {
        val info = serviceInfo ?: return null
        // Returns null for a blank host or path, so the caller keeps its previous snapshot.
        // Example: protocol 1, port 0 and a blank list name give http, port 80 and media.config;
        // protocol 0 gives https.
        if (info.host.isBlank() || info.path.isBlank()) return null
        return FileTransferServiceSnapshot(
            protocol = if (info.protocol == 1) "http" else "https",
            host = info.host,
            port = if (info.port > 0) info.port else 80,
            path = info.path,
            fileListName = info.fileListName.ifBlank { "media.config" }
        )
    }

    private fun scheduleWifiConnectWatchdog() {
        // Cancelling first keeps at most one pending connect timeout; the delay is 18 000 ms.
        cancelWifiConnectWatchdog()
        mainHandler.postDelayed(wifiConnectTimeoutRunnable, 18_000L)
    }

    private fun cancelWifiConnectWatchdog() {
        mainHandler.removeCallbacks(wifiConnectTimeoutRunnable)
    }

    private fun scheduleDeviceNotifyWatchdog() {
        // Cancelling first keeps at most one pending notify timeout; the delay is 15 000 ms.
        cancelDeviceNotifyWatchdog()
        mainHandler.postDelayed(deviceNotifyTimeoutRunnable, 15_000L)
    }

    private fun cancelDeviceNotifyWatchdog() {
        mainHandler.removeCallbacks(deviceNotifyTimeoutRunnable)
    }

    private fun resetFileTransferRuntime(disconnectP2P: Boolean) {
        // Both watchdogs are cancelled first, so no pending timeout can act on the next run's
        // runtime. The three callers that invoke this reset all pass true, so both downloaders are
        // disconnected and dropped each time.
        cancelWifiConnectWatchdog()
        cancelDeviceNotifyWatchdog()
        if (disconnectP2P) {
            glassesDownloader?.disconnectP2P()
            glassesDownloader = null
            apGlassesDownloader?.disconnect()
            apGlassesDownloader = null
        }
        fileTransferRuntime = FileTransferRuntime()
    }

    private fun handleBkMediaTrigger(previous: QYBKMediaTriggerModel?, current: QYBKMediaTriggerModel) {
        // Busy: a dialog names the working task (NONE shows nothing), and no state event is sent.
        if (current.taskStatus == BKMediaTaskStatus.Busy) {
            bkQuickActionDisplayName(current.taskType)?.let { taskName ->
                PlatformEventBridge.sendEvent("dialogInfo", mapOf("Info" to "${taskName}正在工作"))
            }
            return
        }

        if (current.taskStatus == BKMediaTaskStatus.Idle) {
            // Idle: the task that ended is taken from the previous model when that one was not
            // idle, otherwise from the current one. Example: previous Video working, current Idle
            // sends videoRecordingState 0.
            val inactiveTaskType = previous?.takeIf { it.taskStatus != BKMediaTaskStatus.Idle }?.taskType ?: current.taskType
            emitBkQuickActionState(inactiveTaskType, isActive = false)
            return
        }

        // Any other status marks the current task active only when nothing was running before or
        // it is the same task. Example: previous Audio working, current Video working sends
        // nothing.
        if (previous == null || previous.taskStatus == BKMediaTaskStatus.Idle || previous.taskType == current.taskType) {
            emitBkQuickActionState(current.taskType, isActive = true)
        }
    }

    private fun emitBkQuickActionState(taskType: BKMediaTaskType, isActive: Boolean) {
        // Only Video and Audio have state events, with 1 for active and 0 for inactive. Other task
        // types are ignored.
        when (taskType) {
            BKMediaTaskType.Video -> {
                DeviceEventBridge.sendEvent(
                    "videoRecordingState",
                    mapOf("videoRecordingState" to if (isActive) 1 else 0)
                )
            }
            BKMediaTaskType.Audio -> {
                DeviceEventBridge.sendEvent(
                    "audioRecordingState",
                    mapOf("audioRecordingState" to if (isActive) 1 else 0)
                )
            }
            else -> Unit
        }
    }

    private fun bkQuickActionDisplayName(taskType: BKMediaTaskType): String? {
        // These names appear in the busy dialog. NONE returns null, so no dialog is shown for it.
        return when (taskType) {
            BKMediaTaskType.Video -> "录像"
            BKMediaTaskType.Audio -> "录音"
            BKMediaTaskType.Recognize -> "识图"
            BKMediaTaskType.Photo -> "拍照"
            BKMediaTaskType.AI -> "AI"
            BKMediaTaskType.NONE -> null
        }
    }

    /**
     * 保存蓝牙图片文件
     */
    private fun saveBkIntentImageToLocal(imageBody: ByteArray, imageFormat: Int): File? {
        // Returns null without writing when the context is missing, the body is empty or the
        // directory cannot be created.
        if (!::applicationContext.isInitialized) {
            LogUtils.e(TAG, "saveBkIntentImageToLocal: context not initialized")
            return null
        }
        if (imageBody.isEmpty()) {
            LogUtils.e(TAG, "saveBkIntentImageToLocal: empty imageBody")
            return null
        }

        val dir = File(
            applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: applicationContext.filesDir,
            "ai_images"
        )
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtils.e(TAG, "saveBkIntentImageToLocal: mkdir failed dir=${dir.absolutePath}")
            return null
        }

        // 按文件头识别 JPEG / PNG，无法识别时参考 imageFormat
        val extension = when {
            // The header checks take precedence over imageFormat. Only when neither header matches
            // does imageFormat 1 choose .png; anything else is saved as .jpg.
            imageBody.size >= 3 && imageBody[0] == 0xFF.toByte() && imageBody[1] == 0xD8.toByte() && imageBody[2] == 0xFF.toByte() -> ".jpg"
            imageBody.size >= 8 &&
                imageBody[0] == 0x89.toByte() &&
                imageBody[1] == 0x50.toByte() &&
                imageBody[2] == 0x4E.toByte() &&
                imageBody[3] == 0x47.toByte() -> ".png"
            imageFormat == 1 -> ".png"
            else -> ".jpg"
        }

        // The file name is bk_ai_ followed by the current milliseconds and the chosen extension.
        val file = File(dir, "bk_ai_${System.currentTimeMillis()}$extension")
        // Write errors are logged and turned into null, so the caller only ever sees a file or
        // null.
        return runCatching {
            file.writeBytes(imageBody)
            file
        }.onFailure {
            LogUtils.e(
                TAG,
                "saveBkIntentImageToLocal failed path=${file.absolutePath} error=${it.message}"
            )
        }.getOrNull()
    }

    /**
     * 提供单例模式的 PlatformEventMediator 实例（线程安全的延迟初始化）
     */
    companion object {
        val instance: PlatformEventMediator by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PlatformEventMediator()
        }
    }
}

/**
 * Maps each recorder status to the lowercase string Flutter receives as recorderStatus in
 * opusWorkingStatus events. The when has no else branch, so every status must be listed here.
 */
private fun QYAudioRecorderStatus.toFlutterRecorderStatus(): String {
    return when (this) {
        QYAudioRecorderStatus.Idle -> "idle"
        QYAudioRecorderStatus.Start -> "start"
        QYAudioRecorderStatus.Stop -> "stop"
        QYAudioRecorderStatus.Recording -> "recording"
    }
}
