/*
 * Carries a single nullable task id, defaulting to null.
 */
package com.daltenix.eyeEar.data

data class TaskInfoBody(
    val taskId: String? = null
)
