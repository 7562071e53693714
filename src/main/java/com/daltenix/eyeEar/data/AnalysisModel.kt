package com.daltenix.eyeEar.data

/**
 * One analytics event: which device did what, in which app, for which request.
 */
data class AnalysisModel(
    val deviceId: String?,
    val deviceMac: String?,
    val action: String,
    val appId: String,
    val traceId: String,
)
