/*
 * Bridges a Flutter MethodChannel to the chat side of the GPT core: voice turns through the shared
 * AudioRecorderManager.recorder, typed turns, status queries and conversation-list preparation. A
 * voice turn goes start then stop. Start creates a fresh qid, announces it to ChatController,
 * opens a chat ASR session in the system language and streams each recorded chunk into it. Stop
 * detaches the callbacks and sends an empty final chunk to close recognition. Cancel and destroy
 * end the turn without that final chunk, and the recorder and recording method pairs run the same
 * flows.
 */
package com.prisatro.dzz.flutterPlatform.handler.method

import android.content.Context
import com.qy.commonutils.common.LanguageUtil
import com.qy.commonutils.common.LogUtils
import com.qy.gpt.core.AIController
import com.qy.gpt.core.ChatController
import com.qy.gpt.core.GPTCentral
import com.qy.gpt.core.GPTStatus
import com.qy.gpt.core.MidObjects
import com.qy.gpt.utils.AudioRecorderManager
import com.qy.gpt.utils.ByteAudioRecorder
import com.qy.litepal.common.CapabilityType
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * 处理用户发送音频请求
 */
object ChatAIMethodChannelHandler {
    private const val CHANNEL_NAME = "com.prisatro.dzz/chat_ai_methods"
    private const val TAG = "ChatAIMethodChannelHandler"
    private var recorder: ByteAudioRecorder? = null

    fun registerWith(engine: FlutterEngine, context: Context) {
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "startRecorder" -> handleStartRecorder(result)
                "stopRecorder" -> handleStopRecorder(result)
                "cancelRecorder"->handleCancelRecorder(result)
                "sendText"-> {
                    // A missing text argument becomes an empty string and is still sent as a turn.
                    val text = call.argument<String>("text") ?: ""
                    handleSendText(text, result)
                }
                "startRecording" -> handleStartRecording(result)
                "stopRecording"-> handleStopRecording(result)
                "result"->handleResult(result)
                "workStatus"->handleGetWorkStatus(result)
                "destroy"->handleDestroy(result)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Cancels as cancelRecorder does and also drops the focus-lost callback.
     */
    private fun handleDestroy(result: MethodChannel.Result) {
        AudioRecorderManager.recorder?.onFocusLost = null
        handleCancelRecorder(result)
    }

    /**
     * Replies the GPT status in lower case: idle, recording, recognizing, thinking or speeching.
     */
    private fun handleGetWorkStatus(result: MethodChannel.Result) {
        result.success(GPTCentral.getStatus().name.lowercase())
    }

    private fun handleStartRecorder(result: MethodChannel.Result) {
        LogUtils.d(":handler handleStartRecorder")
        try {
            val recorder = AudioRecorderManager.recorder
            if (recorder != null) {
                // A new random qid ties ChatController's turn and the ASR session to this one
                // recording, and cancellation later finds the turn by it.
                val qid = UUID.randomUUID().toString()
                ChatController.onUserSpeech(qid)
                AIController.startChatAsr(qid, LanguageUtil.systemLanguage().code)
                // Chunks go in with the final flag false; only the stop handlers send true.
                recorder.onAudioData = {data ->
                    AIController.inputAsrAudio(data, false)
                }

                recorder.onError = {error ->
                    LogUtils.e("录音出错: ${error.message}", error)
                }

                // This replaces any earlier focus-lost callback; stop and cancel leave it set, and
                // only destroy clears it.
                recorder.onFocusLost = {
                    LogUtils.w("录音因焦点丢失而暂停")
                }

                // The callbacks are attached before start, so the first recorded chunk already has
                // a handler.
                recorder.start()
                result.success(true)
            } else {
                // With no recorder, no qid or ASR session is created, because both happen only in
                // the non-null branch.
                result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
            }
        } catch (e: Exception) {
            LogUtils.e("启动录音失败", e)
            result.error("START_RECORDING_ERROR", e.message, null)
        }
    }

    private fun handleStopRecorder(result: MethodChannel.Result) {
        LogUtils.d(":handler handleStopRecorder")
        try {
            val recorder = AudioRecorderManager.recorder
            // The callbacks are cleared right after stop, so no late chunk follows the final
            // marker below.
            recorder?.stop()
            recorder?.onAudioData = null
            recorder?.onError = null
            LogUtils.d("结束录音")
            // An empty array with final true closes recognition, and it is sent even when the
            // recorder is null.
            AIController.inputAsrAudio(ByteArray(0), true)
            result.success(true)
        } catch (e: Exception) {
            result.error("STOP_RECORDING_ERROR", e.message, null)
        }
    }

    /**
     * Stops the recorder and the recognizer without the final chunk. The pending turn is cancelled
     * (and the status idle) first, so the final phrase the stopped recognizer delivers is not asked.
     */
    private fun handleCancelRecorder(result: MethodChannel.Result) {
        LogUtils.d(":handler handleCancelRecorder")
        val recorder = AudioRecorderManager.recorder
        recorder?.stop()
        recorder?.onAudioData = null
        recorder?.onError = null
        // Task state changes only if the last task is a chat task whose recognition is still
        // pending; otherwise only the recognizer below is stopped.
        GPTCentral.getLastTask()?.takeIf { it.usage == MidObjects.Task.Usage.chat && it.asr == MidObjects.Task.Status.pending }?.let {
            GPTCentral.setAsr(MidObjects.Task.Status.terminated, it.qid)
            ChatController.onCancelConversation(it.qid)
            GPTCentral.updateStatus(GPTStatus.IDLE)
        }
        // This runs on every cancel, whether or not a pending task was found.
        GPTCentral.stopInternalAsr()
        result.success(true)
    }

    /**
     * Same steps and replies as handleStartRecorder, without the entry log.
     */
    private fun handleStartRecording(result: MethodChannel.Result) {
        try {
            val recorder = AudioRecorderManager.recorder
            if (recorder != null) {
                val qid = UUID.randomUUID().toString()
                ChatController.onUserSpeech(qid)
                AIController.startChatAsr(qid, LanguageUtil.systemLanguage().code)
                recorder.onAudioData = {data ->
                    AIController.inputAsrAudio(data, false)
                }

                recorder.onError = {error ->
                    LogUtils.e("录音出错: ${error.message}", error)
                }

                recorder.onFocusLost = {
                    LogUtils.w("录音因焦点丢失而暂停")
                }

                recorder.start()
                result.success(true)
            } else {
                result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
            }
        } catch (e: Exception) {
            LogUtils.e("启动录音失败", e)
            result.error("START_RECORDING_ERROR", e.message, null)
        }
    }

    /**
     * Same steps and replies as handleStopRecorder, without the entry log.
     */
    private fun handleStopRecording(result: MethodChannel.Result) {
        try {
            val recorder = AudioRecorderManager.recorder
            recorder?.stop()
            recorder?.onAudioData = null
            recorder?.onError = null
            LogUtils.d("结束录音")
            AIController.inputAsrAudio(ByteArray(0), true)
            result.success(true)
        } catch (e: Exception) {
            result.error("STOP_RECORDING_ERROR", e.message, null)
        }
    }

    private fun handleSendText(text: String, result: MethodChannel.Result) {
        try {
            // Typed input also gets its own qid and goes straight to ChatController as a CHAT
            // turn, without the recorder or ASR.
            val qid = UUID.randomUUID().toString()
            ChatController.onUserInput(qid, text, CapabilityType.CHAT)
            result.success(true)
        } catch (e: Exception) {
            result.error("SEND_TEXT_ERROR", e.message, null)
        }
    }

    private fun handleResult(result: MethodChannel.Result) {
        // Replies true once this returns; nothing from the list is sent back over the channel.
        ChatController.prepareConversationList(CapabilityType.CHAT)
        result.success(true)
    }

}
