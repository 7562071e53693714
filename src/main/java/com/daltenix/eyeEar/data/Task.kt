/*
 * Holds a task's id, status, key and nested result; every field defaults to null.
 */
package com.daltenix.eyeEar.data

data class Task(
    val TaskId: String? = null,
    val TaskStatus: String? = null,
    val TaskKey: String? = null,
    val Result: TaskDataResult? = null
)
