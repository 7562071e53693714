/*
 * Holds the method names used on the ChatAI method channel for recording, recorder control,
 * sending text, work status and teardown. Only the string values cross the channel, so they must
 * match the Dart side exactly.
 */
package com.prisatro.dzz.flutterPlatform

/**
 * @name ChatAIMethodEventType
 * @descripttion ChatAI methodChannel 事件类型定义
 */
object ChatAIMethodEventType {
    internal const val RESULT = "result"

    internal const val STOP_RECORDING = "stopRecording"
    internal const val START_RECORDING = "startRecording"

    internal const val REQUEST_START_AUDIO_RECORD = "requestStartAudioRecord"
    internal const val REQUEST_START_VIDEO_RECORD = "requestStartVideoRecord"

    internal const val WORK_STATUS = "workStatus"

    internal const val SEND_TEXT = "sendText"

    internal const val DESTROY = "destroy"

    internal const val STOP_RECORDER = "stopRecorder"
    internal const val START_RECORDER = "startRecorder"
    internal const val CANCEL_RECORDER = "cancelRecorder"

}
