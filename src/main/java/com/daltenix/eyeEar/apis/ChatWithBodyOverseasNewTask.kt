/*
 * Routes a chat body to ChatHelper's search or plain chat call and passes the callback on
 * unchanged.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.helpers.ChatHelper
import com.daltenix.eyeEar.interfaces.IResultCallback

internal suspend fun chatWithBodyOverseasNewTask(
    newBody: NetChatBody,
    resultBack: IResultCallback
) {
    // A null enableSearch takes the plain chat path.
    if (newBody.param.enableSearch == true) {
        ChatHelper.get().chatWithSearch(newBody, resultBack)
    } else {
        ChatHelper.get().chat(newBody, resultBack)
    }
}
