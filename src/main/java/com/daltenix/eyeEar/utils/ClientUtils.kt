package com.daltenix.eyeEar.utils

import com.daltenix.eyeEar.config.AppConfig

/**
 * The speech services a usage report is for, and the device's identifiers in those reports.
 */
enum class ClientUtils(private val value: String) {
    StreamInterpretation("stream_interpretation"),
    SpeechRecognition("speech_recognition");

    fun code(): String = value

    companion object {
        /** The device's serial number, which keys its speech sessions. */
        fun sessionKey(): String = AppConfig.get().keyResult.devicceSN ?: ""

        fun deviceId(): String = AppConfig.get().keyResult.deviceId ?: ""
    }
}
