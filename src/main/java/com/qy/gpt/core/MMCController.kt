/*
 * Facade over GPTCentral for the streaming multimodal voice session. It starts a push-to-talk or
 * continuous turn with a new random qid, feeds microphone audio, ends speech, stops the session,
 * and pages, edits or deletes cloud memory. Each start informs ChatController of the new turn and
 * stops any reply audio still playing.
 */
package com.qy.gpt.core

import com.daltenix.eyeEar.types.MGAudioInputMode
import com.qy.litepal.common.CapabilityType
import java.util.UUID

/**
 * 流式音频（多模态）会话控制
 */
object MMCController {
    private const val TAG = "MMCController"

    /**
     * 设置设备端VAD及静音触发时长
     */
    fun setVAD(enabled: Boolean, triggerMs: Int) {
        // Both values go straight to the SDK; they replace the 1500 ms silence trigger until the
        // next startIntention sets it again.
        GPTCentral.magic.setNeedDeviceVad(enabled)
        GPTCentral.magic.setSilenceTriggerDurationMs(triggerMs)
    }

    /**
     * 启动语音监听会话
     */
    fun startSession() {
        val newQid = UUID.randomUUID().toString()
        GPTCentral.startIntention(newQid)
        ChatController.onUserSpeech(newQid, CapabilityType.MULTIMODAL)
        // resetPcmPlayer runs after startIntention and also empties the unsent audio buffer, so
        // audio should be fed through inputAudio only after this returns.
        GPTCentral.resetPcmPlayer()
    }

    /**
     * 启动持续对话
     */
    fun startContinuousSession() {
        val newQid = UUID.randomUUID().toString()
        // Continuous mode lets inputAudio deliver audio whatever the GPT status is.
        GPTCentral.startIntention(newQid, MGAudioInputMode.MGAudioInputModeContinuous)
        ChatController.onUserSpeech(newQid, CapabilityType.MULTIMODAL)
        GPTCentral.resetPcmPlayer()
    }

    /**
     * 丢入音频数据
     */
    fun inputAudio(data: ByteArray) {
        GPTCentral.appendAudioChunk(data)
    }

    /**
     * 结束本次讲话
     */
    fun stopSpeech() {
        GPTCentral.finishStreaming()
    }

    /**
     * 停止监听会话
     */
    fun stopSession() {
        GPTCentral.stopIntention()
        GPTCentral.resetPcmPlayer()
    }

    /**
     * 获取记忆列表
     */
    fun fetchMemory(pageNum: Int = 0, pageSize: Int = 20) {
        // Page numbering starts at 0 by default; results arrive through
        // ChatController.onFetchMemoryResult.
        GPTCentral.fetchMemory(pageNum, pageSize)
    }

    /**
     * 编辑记忆
     */
    fun editMemory(memoryId: String, topic: String, content: String?) {
        GPTCentral.editeMemory(memoryId, topic, content)
    }

    /**
     * 删除记忆
     */
    fun deleteMemory(memoryId: String) {
        GPTCentral.deleteMemory(memoryId)
    }
}
