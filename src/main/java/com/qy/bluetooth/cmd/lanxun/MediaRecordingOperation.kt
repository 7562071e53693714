/*
 * Codes for starting (1) or stopping (0) photo, audio or video capture.
 */
package com.qy.bluetooth.cmd.lanxun

/**
 * 照相、录音、录像的操作类型
 */
enum class MediaRecordingOperation(val value: Int) {
    START(1),
    STOP(0)
}
