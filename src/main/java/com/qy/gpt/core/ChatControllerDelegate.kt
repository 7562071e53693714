/*
 * Declares the callbacks that an implementer receives for conversation list changes, memory
 * results, audio data and action requests. Methods that have bodies are optional no-ops, and
 * implementers must override all the others.
 */
package com.qy.gpt.core

import com.qy.gpt.model.ConversationModel

interface ChatControllerDelegate {
    fun onConversationUpdate(conversations: List<ConversationModel>, resetAutoScroll: Boolean)
    fun onFetchMemoryResult(list: List<ECMemoryResult>)
    fun onConversationAudioResponseCreated()
    /**
     * Audio comes in as raw byte arrays, one call per chunk, and endFlag tells the receiver
     * whether more chunks will follow.
     */
    fun onConversationAudioResponse(audioData: ByteArray, endFlag: Boolean)
    fun onConversationTakePicture()
    fun onConversationAdjustVolume(delta: Int) {}
    fun onConversationStartVideo()
    fun onConversationStartRecordVoice()

    fun onCancelConversation()

    fun onConversationIntentionAction()

    fun onConversationPhotoRecognition(prompt: String)

    /**
     * The default empty body lets implementers that don't handle scheduling skip this. The time
     * string and the Int timestamp both arrive unparsed.
     */
    fun onConversationSetSchedule(task: String, time: String, timestamp: Int, remark: String) {}

    fun onConversationOpusWorkingStatusStop() {}
    fun onVadStateChanged(state: Int) {}
    fun onPcmPlayCompleted() {}
}
