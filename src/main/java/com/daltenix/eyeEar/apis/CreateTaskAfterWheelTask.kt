/*
 * Passes the task body to CloudTaskManager and hands its returned string to the callback once that
 * call completes.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.helpers.CloudTaskManager

internal suspend fun createTaskAfterWheelTask(
    body: TaskBody,
    onBlock: (String) -> Unit
) {
    val data = CloudTaskManager.get().addPendingTaskAndRefresh(body)
    onBlock.invoke(data)
}
