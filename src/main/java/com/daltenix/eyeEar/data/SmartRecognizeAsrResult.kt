/*
 * Holds one speech-recognition result: its text, status, language and index.
 */
package com.daltenix.eyeEar.data

data class SmartRecognizeAsrResult(
    val text: String,
    val status: String,
    val language: String,   // 内容语言
    val index: Int,
)
