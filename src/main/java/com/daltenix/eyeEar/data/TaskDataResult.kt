/*
 * Holds two nullable strings that TaskResult exposes as transcription and summarization URLs.
 */
package com.daltenix.eyeEar.data

data class TaskDataResult(
    val Transcription: String? = null,
    val Summarization: String? = null
)
