/*
 * Exposes a Flutter method channel that turns Dart method names into device commands, most of them
 * forwarded straight to BluetoothSendHub. Most handlers reply true as soon as the command is
 * issued, so the reply confirms dispatch rather than device completion; wear detection is also
 * persisted through MmkvSettingsUtils. AI image understanding is asynchronous: it brackets the
 * transfer with aiImageTransferState events, lets the hub write into an app directory, and answers
 * on the main thread with a result map. Starting a file transfer branches on the chip platform.
 * registerWith must run on an engine before Dart can call anything here.
 */
package com.prisatro.dzz.flutterPlatform.handler.method

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.cmd.lanxun.FilePipelineErrorCode
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.objects.BKWifiMode
import com.qy.bluetooth.objects.QYDeviceChipPlatform
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.core.ChatController
import com.qy.gpt.core.GPTCentral
import com.qy.gpt.core.MMCController
import com.prisatro.dzz.flutterPlatform.PlatformEventMediator
import com.prisatro.dzz.flutterPlatform.bridge.DeviceEventBridge
import com.prisatro.dzz.objects.QYBKNetworkTaskModel
import com.prisatro.dzz.utils.ModelStore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * 命令方法通道处理器 - 处理设备相关的命令方法
 */
object CommandMethodChannelHandler {
    /**
     * The Dart side must use exactly this name; any mismatch leaves every call unanswered by this
     * handler.
     */
    private const val CHANNEL_NAME = "com.prisatro.dzz/command_methods"

    /**
     * Creates a channel on the engine's messenger and installs one dispatcher; the context is
     * captured only for the AI image output directory.
     */
    fun registerWith(engine: FlutterEngine, context: Context) {
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)

        // Names not listed fall to notImplemented, which Dart receives as a
        // MissingPluginException.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "takePhoto" -> handleTakePhoto(call, result)
                "startVideoRecord" -> handleStartVideoRecord(call, result)
                "stopVideoRecord" -> handleStopVideoRecord(call, result)
                "startPhotoAndRecognize" -> handleStartPhotoAndRecognize(call, result)
                "setVideoConfig" -> handleSetVideoConfig(call, result)
                "startAudioRecord" -> handleStartAudioRecord(call, result)
                "stopAudioRecord" -> handleStopAudioRecord(call, result)
                "setAudioConfig" -> handleSetAudioConfig(call, result)
                "resetFactory" -> handleResetFactory(call, result)
                "rebootDevice" -> handleRebootDevice(call, result)
                "setWearDetectMode" -> handleSetWearDetect(call, result)
                "getWearDetectMode" -> handleGetWearDetect(call, result)
                "startOpus" -> handleStartOPUS(call, result)
                "stopOpus" -> handleStopOPUS(call, result)
                "startFileTransfer" -> handleStartFileTransfer(call, result)
                "stopFileTransferState" -> handleStopFileTransfer(call, result)
                "startAiImageUnderstanding" -> handleStartAiImageUnderstanding(call, context, result)

                else -> result.notImplemented()
            }
        }
    }

    private fun handleGetWearDetect(call: MethodCall, result: MethodChannel.Result) {
        // Reads the locally saved flag rather than querying the device.
        val enabled = MmkvSettingsUtils.getEnableWearingDetection()
        result.success(enabled)
    }

    private fun handleSetWearDetect(call: MethodCall, result: MethodChannel.Result) {
        val enable = call.argument<Boolean>("enable")
        if (enable == null) {
            result.error("INVALID_ARGUMENTS", "enable must be a Boolean", null)
            return
        }

        // The device is told before the setting is saved, so a throw from the hub leaves the
        // stored flag unchanged.
        BluetoothSendHub.setWearDetectMode(enable)
        MmkvSettingsUtils.saveEnableWearingDetection(enable)
        result.success(true)
    }

    private fun handleTakePhoto(call: MethodCall, result: MethodChannel.Result) {
        BluetoothSendHub.takePicture()
        result.success(true)
    }

    private fun handleStartVideoRecord(call: MethodCall, result: MethodChannel.Result) {
        // Duration is optional and read as Number because Dart integers may arrive as Integer or
        // Long; toInt truncates, and a missing key passes null to the hub.
        val duration = call.argument<Number?>("duration")?.toInt()

        BluetoothSendHub.startVideoRecord(duration)
        result.success(true)
    }

    private fun handleStopVideoRecord(call: MethodCall, result: MethodChannel.Result) {
        BluetoothSendHub.stopVideoRecord()
        result.success(true)
    }

    private fun handleSetVideoConfig(call: MethodCall, result: MethodChannel.Result) {
        // Unlike the start call, duration is required here; a missing or null value yields
        // INVALID_ARGUMENTS and no config is sent, while 30.7 would be sent as 30.
        val duration = call.argument<Number>("duration")?.toInt()
        if (duration== null) {
            result.error("INVALID_ARGUMENTS", "duration must be an Int", null)
            return
        }
        BluetoothSendHub.setVideoConfig(duration)

        result.success(true)
    }

    private fun handleStartAudioRecord(call: MethodCall, result: MethodChannel.Result) {
        val duration = call.argument<Number?>("duration")?.toInt()
        BluetoothSendHub.startAudioRecord(duration)
        result.success(true)
    }

    private fun handleStopAudioRecord(call: MethodCall, result: MethodChannel.Result) {
        BluetoothSendHub.stopAudioRecord()
        result.success(true)
    }

    private fun handleSetAudioConfig(call: MethodCall, result: MethodChannel.Result) {
        val duration = call.argument<Number>("duration")?.toInt()
        if (duration == null) {
            result.error("INVALID_ARGUMENTS", "duration must be an Int", null)
            return
        }
        BluetoothSendHub.setAudioConfig(duration)
        result.success(true)
    }

    private fun handleStartPhotoAndRecognize(call: MethodCall, result: MethodChannel.Result) {
        BluetoothSendHub.startPhotoAndRecognize()
        result.success(true)
    }

    private fun handleResetFactory(call: MethodCall, result: MethodChannel.Result) {
        // Replies with whatever resetFactory returns instead of a fixed true; rebootDevice below
        // does the same.
        result.success(BluetoothSendHub.resetFactory())
    }

    private fun handleRebootDevice(call: MethodCall, result: MethodChannel.Result) {
        result.success(BluetoothSendHub.rebootDevice())
    }

    private fun handleStartAiImageUnderstanding(
        call: MethodCall,
        context: Context,
        result: MethodChannel.Result,
    ) {
        LogUtils.d("CommandMethodChannelHandler", "handleStartAiImageUnderstanding width=${call.argument<Any>("width")} height=${call.argument<Any>("height")}")
        // Recognition is triggered before the arguments are read and before the image transfer
        // starts.
        GPTCentral.photoRecognition()
        // Width and height may be null and are passed to the hub unchanged.
        val width = call.argument<Int?>("width")
        val height = call.argument<Int?>("height")
        // Default 20s, clamped to 5s..60s
        val timeoutMs = (call.argument<Number?>("timeoutMs")?.toLong() ?: 20000L)
            .coerceIn(5000L, 60000L)
        // Hub callbacks may arrive off the main thread, and a MethodChannel result must be
        // answered on the platform thread, so both replies post to the main looper.
        val mainHandler = Handler(Looper.getMainLooper())
        val replyOk: (File) -> Unit = {
            file ->
            LogUtils.d("CommandMethodChannelHandler", "replyOk file=${file.absolutePath} size=${file.length()}")
            mainHandler.post {
                // Success and failure both go through result.success with the same keys, so Dart
                // checks "success" and "errorCode" instead of catching a PlatformException;
                // errorCode 0 marks success.
                result.success(
                    mapOf(
                        "success" to true,
                        "filePath" to file.absolutePath,
                        "errorCode" to 0,
                    )
                )
            }
        }
        // Failure replies carry an empty filePath and the error's numeric value.
        val replyFail: (FilePipelineErrorCode) -> Unit = {
            err ->
            LogUtils.e("CommandMethodChannelHandler", "replyFail error=$err code=${err.value}")
            mainHandler.post {
                result.success(
                    mapOf(
                        "success" to false,
                        "filePath" to "",
                        "errorCode" to err.value,
                    )
                )
            }
        }

        try {
            // Marks the transfer as started; the result callback, the error callback and the catch
            // block below each send transferring false to close it.
            DeviceEventBridge.sendEvent(
                "aiImageTransferState",
                mapOf("transferring" to true),
            )
            // The file provider prefers the app's external Pictures directory and falls back to
            // internal filesDir when getExternalFilesDir returns null. A null or blank suggested
            // name becomes ai_<millis>.jpg, and slashes are replaced, so "a/b.jpg" becomes
            // "a_b.jpg" and cannot open a subdirectory.
            BluetoothSendHub.startAiImageUnderstanding(
                width = width,
                height = height,
                timeoutMs = timeoutMs,
                outputFileProvider = { suggestedName ->
                    val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        ?.let { File(it, "ai_images") }
                        ?: File(context.filesDir, "ai_images")
                    if (!dir.exists()) {
                        // The return value of mkdirs is ignored.
                        dir.mkdirs()
                    }
                    val filename = suggestedName?.takeIf { it.isNotBlank() }
                        ?: "ai_${System.currentTimeMillis()}.jpg"
                    File(dir, filename.replace("/", "_"))
                },
                onResult = { file ->
                    ChatController.onMultimodalBluetoothPhotoSaved(file.absolutePath)
                    DeviceEventBridge.sendEvent(
                        "aiImageTransferState",
                        mapOf("transferring" to false),
                    )
                    replyOk(file)
                },
                onError = { err ->
                    DeviceEventBridge.sendEvent(
                        "aiImageTransferState",
                        mapOf("transferring" to false),
                    )
                    replyFail(err)
                },
            )
        } catch (e: Exception) {
            // Reached only if starting the transfer throws synchronously; the state is reset and a
            // generic Error code is sent, so the Dart caller still gets a reply.
            DeviceEventBridge.sendEvent(
                "aiImageTransferState",
                mapOf("transferring" to false),
            )
            // Errors raised later inside the hub arrive through onError instead of this block.
            replyFail(FilePipelineErrorCode.Error)
        }
    }

    private fun handleStartFileTransfer(call: MethodCall, result: MethodChannel.Result)
    {
        LogUtils.d("CommandMethodChannelHandler", "handleStartFileTransfer 我到这了")
        // Only BK and Lanxun have a branch; any other platform still replies true without doing
        // anything.
        if (BluetoothSendHub.currentPlatform == QYDeviceChipPlatform.BK) {
            // For BK, the device hotspot is switched on and the pending work is recorded as flags
            // on the stored network task model.
            BluetoothSendHub.controlWiFi(BKWifiMode.Hotspot,true)
            // Reuses the stored model when there is one, so its other fields survive; otherwise a
            // default model is created.
            val tasks =
                ModelStore.get(QYBKNetworkTaskModel::class) ?: QYBKNetworkTaskModel()
            tasks.dialogConnectSsid = true
            tasks.isSyncAlbum = true
            tasks.isOTA = false
            // The model is written back to the store because the flags changed on the instance.
            ModelStore.set(tasks, QYBKNetworkTaskModel::class)
        }
        else if (BluetoothSendHub.currentPlatform == QYDeviceChipPlatform.Lanxun) {
            // Lanxun runs its whole transfer flow through the mediator.
            PlatformEventMediator.instance.startFileTransferFlow()
        }
        result.success(true)
    }
    private fun handleStopFileTransfer(call: MethodCall, result: MethodChannel.Result)
    {
        // Stopping does not check the platform and always goes through the mediator, even though a
        // BK start does not call the mediator.
        PlatformEventMediator.instance.stopFileTransferFlow()
        result.success(true)
    }

    private  fun handleStartOPUS(call: MethodCall, result: MethodChannel.Result)
    {
        // The continuous session is started before the device begins OPUS streaming.
        MMCController.startContinuousSession()
        BluetoothSendHub.startOPUS()
        result.success(true)
    }
    private  fun handleStopOPUS(call: MethodCall, result: MethodChannel.Result)
    {
       // Only device streaming is stopped here; nothing in this handler ends the continuous
       // session.
       BluetoothSendHub.stopOPUS()
        result.success(true)
    }
}
