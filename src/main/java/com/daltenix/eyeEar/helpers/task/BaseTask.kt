package com.daltenix.eyeEar.helpers.task

import com.daltenix.eyeEar.helpers.MsSdkInterpreter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A task MsSdkInterpreter keeps under taskId until the task tells it, by onClosed, that it is done.
 */
open class BaseTask(val taskId: String) {
    val taskScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Frees what the task holds and reports what it used. */
    open fun release() {}

    fun onClosed() {
        MsSdkInterpreter.get().remove(taskId, this)
    }
}
