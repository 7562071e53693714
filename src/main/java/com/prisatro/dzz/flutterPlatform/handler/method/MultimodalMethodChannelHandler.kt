/*
 * Connects a Flutter method channel to the native multimodal chat layer. Each incoming method name
 * is routed to one private handler. That handler calls MMCController, ChatController, GPTCentral,
 * the shared AudioRecorderManager recorder or the message tables, then answers Dart through the
 * result callback. The recording handlers all share one recorder: starting attaches callbacks that
 * stream audio into MMCController, while stopping, cancelling and destroying detach them.
 */
package com.prisatro.dzz.flutterPlatform.handler.method

import android.content.Context
import com.qy.commonutils.common.LogUtils
import com.qy.gpt.core.ChatController
import com.qy.gpt.core.GPTCentral
import com.qy.gpt.core.MMCController
import com.qy.gpt.core.StorageMode
import com.qy.gpt.utils.AudioRecorderManager
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageDB
import com.qy.litepal.db.AIChatMessageItemDB
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * 多模态会话 Method Channel Handler
 *
 * 提供多模态会话相关的 Method Channel 方法，包括创建会话、发送文本消息、开始/结束录音、记忆管理、消息收藏点赞、销毁会话等功能。
 *
 */
object MultimodalMethodChannelHandler {
    private const val TAG = "MultimodalMethodChannelHandler"
    /**
     * The Dart side must open its MethodChannel with this exact string, or its calls never reach
     * this handler.
     */
    private const val CHANNEL_NAME = "com.prisatro.dzz/multimodal_methods"

    /**
     * 注册 Method Channel 处理器
     *
     * @param engine Flutter 引擎
     * @param context Android Context
     */
    fun registerWith(engine: FlutterEngine, context: Context) {
        // The channel is bound to this engine's messenger, so calling registerWith again for the
        // same engine replaces the previous handler.
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "result" -> {
                    handleResult(result)
                }

                "startRecording" -> {
                    // A missing isHeadphones argument defaults to false, which selects the
                    // single-session branch instead of the continuous one.
                    val isHeadphones = call.argument<Boolean>("isHeadphones") ?: false
                    handleStartRecording(isHeadphones, result)
                }

                "stopRecording" -> {
                    handleStopRecording(result)
                }

                "cancelRecorder" -> {
                    handleCancelRecorder(result)
                }

                "stopRecorder" -> {
                    handleStopRecorder(result)
                }

                "startRecorder" -> {
                    val isHeadphones = call.argument<Boolean>("isHeadphones") ?: false
                    handleStartRecorder(isHeadphones, result)
                }

                "sendText" -> {
                    // A missing text argument becomes an empty string and is still forwarded, not
                    // rejected.
                    val text = call.argument<String>("text") ?: ""
                    handleSendText(text, result)
                }

                "createMultimodalSession" -> {
                    handleCreateMultimodalSession(call, result)
                }

                "fetchMemory" -> {
                    handleFetchMemory(result)
                }

                "editMemory" -> {
                    handleEditMemory(call, result)
                }

                "deleteMemory" -> {
                    handleDeleteMemory(call, result)
                }

                "updateMessagePreference" -> {
                    handleUpdateMessagePreference(call, result)
                }

                "destroy" -> {
                    handleDestroy(result)
                }

                "workStatus" -> {
                    handleGetWorkStatus(result)
                }

                else -> {
                    // Unknown method names reply notImplemented, which Dart receives as a
                    // MissingPluginException.
                    result.notImplemented()
                }
            }
        }
    }

    /**
     * 获取当前工作状态
     * @param result Flutter MethodChannel 结果回调
     */
    private fun handleGetWorkStatus(result: MethodChannel.Result) {
        // The GPT status in lower case: idle, recording, recognizing, thinking or speeching.
        result.success(GPTCentral.getStatus().name.lowercase())
    }

    /**
     * 启动录音（与 startRecording 行为一致）
     * @param isHeadphones 是否使用耳机模式
     * @param result Flutter MethodChannel 结果回调
     */
    private fun handleStartRecorder(isHeadphones: Boolean, result: MethodChannel.Result) {
        LogUtils.d(":handler :MMC handleStartRecorder isHeadphones: ${isHeadphones}")
        try {
            val recorder = AudioRecorderManager.recorder
            // Without a recorder the call fails with RECORDER_NOT_INIT before any session is
            // started.
            if (recorder == null) {
                result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
                return
            }
            // 启动会话
            if (isHeadphones) {
                com.qy.gpt.core.MMCController.startContinuousSession()
            } else {
                com.qy.gpt.core.MMCController.startSession()
            }
            // The callbacks are assigned before recorder.start, so chunks delivered once recording
            // begins already have a handler that forwards them to MMCController.inputAudio.
            recorder.onAudioData = { data ->
                LogUtils.d("收到音频数据: ${data.size} bytes")
                com.qy.gpt.core.MMCController.inputAudio(data)
            }
            recorder.onError = { e ->
                LogUtils.e("录音出错: ${e.message}", e)
            }
            // Focus loss is only logged; the session and callbacks stay in place.
            recorder.onFocusLost = {
                LogUtils.w("录音因焦点丢失而暂停")
            }
            recorder.start(isHeadphones)
            // True means the session and recorder start calls returned without throwing, not that
            // audio has arrived.
            result.success(true)
        } catch (e: Exception) {
            LogUtils.e("启动录音失败", e)
            result.error("START_RECORDING_ERROR", e.message, null)
        }
    }

    /**
     * 结束录音（与 stopRecording 行为一致）
     * @param result Flutter MethodChannel 结果回调
     */
    private fun handleStopRecorder(result: MethodChannel.Result) {
        LogUtils.d(":handler :MMC handleStopRecorder")
        try {
            val recorder = AudioRecorderManager.recorder
            // A null recorder is tolerated; stopSpeech below still runs and the reply is true.
            // onFocusLost is left attached; only handleDestroy clears it.
            recorder?.stop()
            recorder?.onAudioData = null
            recorder?.onError = null
            LogUtils.d("结束录音")
            // 停止语音处理
            com.qy.gpt.core.MMCController.stopSpeech()
            result.success(true)
        } catch (e: Exception) {
            result.error("STOP_RECORDING_ERROR", e.message, null)
        }
    }

    /**
     * 取消录音
     * @param result Flutter MethodChannel 结果回调
     */
    private fun handleCancelRecorder(result: MethodChannel.Result) {
        LogUtils.d(":handler :MMC handleCancelRecorder 结束录音")
        // Teardown matches the stop handlers, but the pending turn is handled by GPTCentral rather
        // than MMCController.
        val recorder = AudioRecorderManager.recorder
        recorder?.stop()
        recorder?.onAudioData = null
        recorder?.onError = null
        // Unlike stop, the turn is dropped rather than answered.
        GPTCentral.cancelIntention()
        result.success(true)
    }

    // 辅助方法：启动录音
    private fun handleStartRecording(isHeadphones: Boolean, result: MethodChannel.Result) {
        LogUtils.d(":handler :MMC handleStartRecording isHeadphones: ${isHeadphones}")
        try {
            // 启动录音
            val recorder = AudioRecorderManager.recorder
            if (recorder == null) {
                result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
                return
            }
            // 启动会话
            if (isHeadphones) {
                com.qy.gpt.core.MMCController.startContinuousSession()
            } else {
                com.qy.gpt.core.MMCController.startSession()
            }
            recorder.onAudioData = { data ->
                LogUtils.d("收到音频数据: ${data.size} bytes")
                com.qy.gpt.core.MMCController.inputAudio(data)
            }
            recorder.onError = { e ->
                LogUtils.e("录音出错: ${e.message}", e)
            }
            recorder.onFocusLost = {
                LogUtils.w("录音因焦点丢失而暂停")
            }
            recorder.start(isHeadphones)
            result.success(true)
        } catch (e: Exception) {
            LogUtils.e("启动录音失败", e)
            result.error("START_RECORDING_ERROR", e.message, null)
        }
    }

    // 辅助方法：停止录音
    private fun handleStopRecording(result: MethodChannel.Result) {
        // Same steps as handleStopRecorder, minus its entry log line.
        try {
            val recorder = AudioRecorderManager.recorder
            recorder?.stop()
            recorder?.onAudioData = null
            recorder?.onError = null
            LogUtils.d("结束录音")
            // 停止语音处理
            com.qy.gpt.core.MMCController.stopSpeech()
            result.success(true)
        } catch (e: Exception) {
            result.error("STOP_RECORDING_ERROR", e.message, null)
        }
    }

    // 辅助方法：发送文本
    private fun handleSendText(text: String, result: MethodChannel.Result) {
        try {
            // A fresh random qid is made per call, so sending the same text twice produces two
            // distinct inputs.
            val qid = UUID.randomUUID().toString()
            // The input is tagged MULTIMODAL, so it belongs to the multimodal conversation instead
            // of another capability.
            ChatController.onUserInput(qid, text, CapabilityType.MULTIMODAL)
            result.success(true)
        } catch (e: Exception) {
            result.error("SEND_TEXT_ERROR", e.message, null)
        }
    }

    // 辅助方法：结果
    private fun handleResult(result: MethodChannel.Result) {
        // The "result" method only prepares the multimodal conversation list and replies true; no
        // list data is returned over the channel.
        ChatController.prepareConversationList(CapabilityType.MULTIMODAL)
        result.success(true)
    }

    // 辅助方法：获取记忆
    private fun handleFetchMemory(result: MethodChannel.Result) {
        try {
            // The reply only confirms the fetch was started; no memory data is carried in it.
            MMCController.fetchMemory()
            result.success(true)
        } catch (e: Exception) {
            result.error("FETCH_MEMORY_ERROR", e.message, null)
        }
    }

    // 辅助方法：修改记忆
    private fun handleEditMemory(call: MethodCall, result: MethodChannel.Result) {
        try {
            // orEmpty turns a missing id or topic into an empty string, so the isBlank check below
            // rejects missing, empty and whitespace-only values alike. Content may stay null and
            // is passed through as is.
            val memoryId = call.argument<String>("memoryId").orEmpty()
            val topic = call.argument<String>("topic").orEmpty()
            val content = call.argument<String>("content")

            if (memoryId.isBlank() || topic.isBlank()) {
                result.error("INVALID_ARGS", "memoryId/topic 不能为空", null)
                return
            }

            MMCController.editMemory(memoryId, topic, content)
            result.success(true)
        } catch (e: Exception) {
            result.error("EDIT_MEMORY_ERROR", e.message, null)
        }
    }

    // 辅助方法：删除记忆
    private fun handleDeleteMemory(call: MethodCall, result: MethodChannel.Result) {
        try {
            val ids = call.argument<List<String>>("memoryIds")
            val single = call.argument<String>("memoryId")
            // The list argument takes priority. For example, memoryIds = [" "] with memoryId = "a"
            // filters to an empty list and fails with INVALID_ARGS, because memoryId is ignored
            // once memoryIds is present.
            val memoryIds = when {
                ids != null -> ids.filter { it.isNotBlank() }
                !single.isNullOrBlank() -> listOf(single)
                else -> emptyList()
            }
            if (memoryIds.isEmpty()) {
                result.error("INVALID_ARGS", "memoryIds 不能为空", null)
                return
            }
            // Deletions run one at a time. If one throws, the earlier ones have already happened
            // and the reply is DELETE_MEMORY_ERROR.
            memoryIds.forEach { MMCController.deleteMemory(it) }
            result.success(true)
        } catch (e: Exception) {
            result.error("DELETE_MEMORY_ERROR", e.message, null)
        }
    }

    /**
     * 更新消息收藏/点赞状态
     * @param call Flutter MethodCall，包含 messageId, isFavorite, likeStatus
     * @param result Flutter MethodChannel 结果回调
     */
    private fun handleUpdateMessagePreference(call: MethodCall, result: MethodChannel.Result) {
        try {
            // The id is read as a Number because the standard codec delivers Dart ints as Integer
            // or Long depending on size. A missing id becomes 0 and is rejected by the check
            // below.
            val messageId = call.argument<Number>("messageId")?.toLong() ?: 0L
            if (messageId <= 0L) {
                result.error("INVALID_ARGS", "messageId 非法", null)
                return
            }
            // Either preference may be null and is passed to the update as null.
            val isFavorite = call.argument<Boolean>("isFavorite")
            val likeStatus = call.argument<Number>("likeStatus")?.toInt()
            // The storage mode decides which table the id is looked up in: TIMELINE uses the item
            // table, and every other mode uses the message table.
            val changed = when (GPTCentral.getStorageMode()) {
                StorageMode.TIMELINE ->
                    AIChatMessageItemDB.updateFavoriteLikeById(messageId, isFavorite, likeStatus)

                else ->
                    AIChatMessageDB.updateFavoriteLikeById(messageId, isFavorite, likeStatus)
            }
            // An id that matches no row returns false, not an error.
            result.success(changed > 0)
        } catch (e: Exception) {
            result.error("UPDATE_MESSAGE_PREFERENCE_ERROR", e.message, null)
        }
    }

    // 辅助方法：创建多模态会话
    private fun handleCreateMultimodalSession(call: MethodCall, result: MethodChannel.Result) {
        // The language is trimmed, and a missing or blank value fails with INVALID_ARGUMENT. This
        // differs from the INVALID_ARGS code the other handlers use.
        val language = call.argument<String>("language")?.trim().orEmpty()
        if (language.isEmpty()) {
            result.error("INVALID_ARGUMENT", "Missing 'language'", null)
            return
        }
        // A missing or blank voice is passed as a null speaker.
        val speaker = call.argument<String>("voice")?.trim()?.takeIf { it.isNotEmpty() }

        GPTCentral.createMultimodalSession(language, speaker)
        result.success(true)
    }

    // 辅助方法：销毁多模态会话
    private fun handleDestroy(result: MethodChannel.Result) {
        // Recorder teardown has its own try block, so a failure there is only logged and
        // stopSession still runs. Unlike stop and cancel, this also clears onFocusLost.
        try {
            val recorder = AudioRecorderManager.recorder
            recorder?.stop()
            recorder?.onAudioData = null
            recorder?.onError = null
            recorder?.onFocusLost = null
        } catch (e: Exception) {
            LogUtils.e("销毁时停止录音失败", e)
        }
        com.qy.gpt.core.MMCController.stopSession()
        // Destroy always answers true once stopSession returns, even if the recorder teardown
        // failed.
        result.success(true)
    }
}
