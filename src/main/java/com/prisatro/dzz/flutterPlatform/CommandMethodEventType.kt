/*
 * Holds the method names for device commands sent over a method channel. They cover file transfer,
 * photo and recording triggers, AI image understanding, audio and video configuration, reboot and
 * factory reset, Opus recording and wear-detection mode. Only the string values cross the channel,
 * so renaming a constant is harmless but changing a value breaks the Dart side. The constants are
 * internal, so only this module can see them.
 */
package com.prisatro.dzz.flutterPlatform

/**
 * @name CommandMethodEventType
 * @descripttion 指令 methodChannel 事件类型定义
 */
object CommandMethodEventType {
    internal const val START_FILE_TRANSFER = "startFileTransfer" // 开始文件传输
    /**
     * The stop value ends in "State" while the start value does not, so the two are not a
     * symmetric pair.
     */
    internal const val STOP_FILE_TRANSFER_STATE = "stopFileTransferState" // 停止文件传输
    internal const val TAKE_PHOTO = "takePhoto" // 拍照
    internal const val START_AUDIO_RECORD = "startAudioRecord"// 开启音频录音
    internal const val STOP_AUDIO_RECORD = "stopAudioRecord"// 停止音频录音
    internal const val START_PHOTO_RECOGNIZE = "startPhotoAndRecognize"// 拍照并识别
    internal const val START_VIDEO_RECORD = "startVideoRecord" // 开始视频录制
    internal const val STOP_VIDEO_RECORD = "stopVideoRecord" // 停止视频录制
    internal const val START_AI_IMAGE_UNDERSTANDING = "startAiImageUnderstanding" // 开启AI图像理解
    internal const val SET_AUDIO_CONFIG = "setAudioConfig" // 设置音频配置
    internal const val SET_VIDEO_CONFIG = "setVideoConfig" // 设置视频配置
    internal const val REBOOT_DEVICE = "rebootDevice" // 重启设备
    internal const val RESET_FACTORY = "resetFactory" // 恢复出厂设置
    internal const val START_OPUS = "startOpus" // 开始录制音频
    internal const val STOP_OPUS = "stopOpus" // 停止录制音频
    internal const val SET_WEAR_DETECT_MODE = "setWearDetectMode" // 设置佩戴检测模式
    internal const val GET_WEAR_DETECT_MODE = "getWearDetectMode" // 获取佩戴检测模式


}
