/*
 * Pairs identifying strings, fixed once built, with var counts and Long start/end values that
 * holders can update in place.
 */
package com.daltenix.eyeEar.data

data class ReportData(
    val deviceId: String,
    val mac: String,
    val sn: String,
    val sessionId: String,
    val type: String,
    val channelId: String,
    val func: String,
    val serviceType: String,
    val modelType: String,
    val appId: String,
    var timeLen: Int,
    var takeChar: Int,
    var inToken: Int,
    var outTokin: Int,
    var startTime: Long,
    var endTime: Long,
    val appversion: String,
    val packName: String,
    val extHmData: String
)
