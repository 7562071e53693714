package com.daltenix.eyeEar.utils

import cn.hutool.crypto.digest.MD5
import com.blankj.utilcode.util.AppUtils
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.ReportData
import com.daltenix.eyeEar.helpers.EventReporter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Usage of the speech services: a session opens a record under a token, and each report sends the
 * record with the audio time, characters and tokens used so far to the service.
 */
object TranslationService {
    private val records = ConcurrentHashMap<String, ReportData>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Opens the record of one session; the token is signed with the speech key. */
    fun startTranslation(sessionId: String, type: String, config: KeyResult, deviceId: String, admin: String, provider: String): String? =
        open(sessionId, type, provider, config, deviceId, null, admin)

    fun buildAuthToken(sessionId: String, did: String, config: KeyResult, subChannel: String?, appKey: String, audioFieldId: String): String =
        open(sessionId, ClientUtils.StreamInterpretation.code(), IdProvider.Overseas.code(), config, did, subChannel, appKey, audioFieldId)

    private fun open(
        sessionId: String, type: String, provider: String, config: KeyResult, deviceId: String,
        subChannel: String?, key: String, extra: String = "",
    ): String {
        val token = MD5.create().digestHex("$sessionId$deviceId$key${System.nanoTime()}")
        val now = System.currentTimeMillis()
        records[token] = ReportData(
            deviceId.ifEmpty { config.deviceId ?: "" }, config.mac ?: "", config.devicceSN ?: "", sessionId, type,
            subChannel?.takeIf { it.isNotEmpty() } ?: config.channel ?: "", config.type ?: "", type, provider,
            AppUtils.getAppPackageName(), 0, 0, 0, 0, now, now, "", AppUtils.getAppPackageName(), extra,
        )
        return token
    }

    fun finishTranslation(taskId: String, durationMs: Int?, chars: Int?, inToken: Int?, outToken: Int?) {
        reportUsage(taskId, durationMs, chars, inToken, outToken)
        records.remove(taskId)
    }

    /** Sends what the session has used so far; a token not opened here is ignored. */
    fun reportUsage(token: String, audioMs: Int?, chars: Int?, inToken: Int?, outToken: Int?) {
        val record = records[token] ?: return
        synchronized(record) {
            audioMs?.let { record.timeLen = it }
            chars?.let { record.takeChar += it }
            inToken?.let { record.inToken += it }
            outToken?.let { record.outTokin += it }
            record.endTime = System.currentTimeMillis()
        }
        scope.launch {
            runCatching { EventReporter.get().reportUsage(record) }.onFailure { LogUtils2.log("usage report failed: $it") }
        }
    }
}
