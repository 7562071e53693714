/*
 * Builds an analysis record from a caller's action and trace id, plus the device id and MAC held
 * in the shared app configuration and this app's package name.
 */
package com.daltenix.eyeEar.exts

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.AnalysisModel
import com.blankj.utilcode.util.AppUtils

object AnalysisModelFactory {
    fun createAnalysisModel(action: String, tid: String): AnalysisModel {
        return AnalysisModel(
            deviceId = AppConfig.get().keyResult.deviceId,
            deviceMac = AppConfig.get().keyResult.mac,
            action = action,
            appId = AppUtils.getAppPackageName(),
            traceId = tid,
        )
    }
}
