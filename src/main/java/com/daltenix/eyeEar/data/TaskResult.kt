/*
 * Outer wrapper whose getters walk the data.Data chain so callers skip null checks.
 */
package com.daltenix.eyeEar.data

data class TaskResult(
    val code: Int? = null,
    val data: TaskData? = null,
    val message: String? = null
) {
    val taskId: String?
        get() = data?.Data?.TaskId


    /**
     * Yields an empty string, not null, when any link in the chain is missing.
     */
    val transcriptionUrl: String
        get() = data?.Data?.Result?.Transcription ?: ""


    val summarizationUrl: String
        get() = data?.Data?.Result?.Summarization ?: ""


    /**
     * A missing status becomes an empty string, so this is false; "completed" also matches.
     */
    val isCompleted: Boolean
        get() = (data?.Data?.TaskStatus ?: "").equals("COMPLETED", ignoreCase = true)
}
