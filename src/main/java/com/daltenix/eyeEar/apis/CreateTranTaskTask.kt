/*
 * Submits the task body for translation and passes the result to the callback, with null becoming
 * an empty string.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.helpers.CloudTaskManager

internal suspend fun createTranTaskTask(
    body: TaskBody,
    onBlock: (String) -> Unit
) {
    val data = CloudTaskManager.get().submitTranslation(body)
    onBlock.invoke(data ?: "")
}
