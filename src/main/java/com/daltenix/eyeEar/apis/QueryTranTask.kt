/*
 * Looks up cloud task info through CloudTaskManager and hands it to onBlock.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.helpers.CloudTaskManager

internal suspend fun queryTranTask(body: TaskInfoBody, onBlock: (String) -> Unit) {
    // A null lookup is delivered as an empty string.
    onBlock(CloudTaskManager.get().queryTaskInfo(body) ?: "")
}
