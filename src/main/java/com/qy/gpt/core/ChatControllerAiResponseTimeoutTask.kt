package com.qy.gpt.core

import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.commonutils.common.LogUtils
import java.util.TimerTask

/**
 * When the AI reply times out, this stops device audio and resets GPT state on the Timer's thread.
 */
class ChatControllerAiResponseTimeoutTask(private val qidNorm: String) : TimerTask() {
    override fun run() {
        LogUtils.e("ChatController ai response timeout qid=$qidNorm")
        BluetoothSendHub.makeDeviceStopAudio()
        GPTCentral.resetState()
    }
}
