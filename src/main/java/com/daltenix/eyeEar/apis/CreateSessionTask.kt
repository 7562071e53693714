/*
 * Refreshes the websocket token and saves it into the stored key result, then opens a speech
 * session; a failed refresh reports error 10088 to the caller's callback.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.cores.CoreManager
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.helpers.SpeechSessionClient
import com.daltenix.eyeEar.interfaces.IAbaseSmart

internal suspend fun createSessionTask(
    configModel: KeyResult,
    audioStreamId: String?,
    smartModelOptions: SmartOptionModel,
    paramsMap: Map<String, String>?,
    block: IAbaseSmart
) {
    // A null wsRefreshType is sent as 0.
    CoreManager.get().refreshToken(configModel.wsRefreshType ?: 0) {
        // Only a response code of 0 counts as success; a null response also fails.
        if (it?.code == 0) {
            // 先更新本地token数据，再创建连接
            AppConfig.get().saveKeyResult(
                configModel.copy(
                    wsToken = it.data?.wsToken,
                    wsExpriceTime = it.data?.wsExpriceTime
                )
            )
            // Returning here skips the failure report below.
            return@refreshToken SpeechSessionClient.get().createSession(
                audioStreamId,
                smartModelOptions,
                paramsMap,
                block
            )
        }
        block.onFailure(10088, "更新token失败，请重新初始化")
    }
}
