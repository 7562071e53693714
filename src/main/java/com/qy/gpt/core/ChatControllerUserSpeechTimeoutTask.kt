package com.qy.gpt.core

import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.commonutils.common.LogUtils
import java.util.TimerTask

/**
 * Gives the same recovery as the AI timeout when the user speech timer expires.
 */
class ChatControllerUserSpeechTimeoutTask(private val qidNorm: String) : TimerTask() {
    override fun run() {
        LogUtils.e("ChatController user speech timeout qid=$qidNorm")
        BluetoothSendHub.makeDeviceStopAudio()
        GPTCentral.resetState()
    }
}
