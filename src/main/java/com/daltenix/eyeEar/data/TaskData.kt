/*
 * Wraps a Task with a message, request id and numeric code, all nullable.
 */
package com.daltenix.eyeEar.data

data class TaskData(
    val Message: String? = null,
    val Data: Task? = null,
    val RequestId: String? = null,
    val Code: Int? = null
)
