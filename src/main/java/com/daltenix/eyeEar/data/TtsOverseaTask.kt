package com.daltenix.eyeEar.data

/**
 * 海外TTS任务
 */
data class TtsOverseaTask(
    val language: String,
    val text: String,
    val qid: String,
    val initialIndex: Int,
    val onResultAudioBytes: (ByteArray, String, String, Int) -> Unit
)
