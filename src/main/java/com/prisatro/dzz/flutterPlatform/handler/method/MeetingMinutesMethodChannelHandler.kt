/*
 * Connects a Flutter method channel to meeting recording, speech recognition, the local meeting
 * history database and summary generation. Dart calls are routed by method name to handlers, and
 * each handler replies once through its channel result. Live recognition segments and finished
 * summaries travel back later through MeetingMinutesEventBridge, by way of the MSController
 * callback that this object implements. startRecording must run before stopRecording, because only
 * startRecording creates the meeting and registers the callback. destroy removes that registration
 * only if it still points here.
 */
package com.prisatro.dzz.flutterPlatform.handler.method

import android.content.Context
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.FileUtils
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.core.GPTCentral
import com.qy.gpt.core.MSController
import com.qy.gpt.utils.AudioRecorderManager
import com.qy.litepal.bean.MeetingMinutesItemBean
import com.qy.litepal.db.MeetingMinutesDB
import com.prisatro.dzz.flutterPlatform.bridge.MeetingMinutesEventBridge
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * This singleton keeps no fields of its own, so all recording and meeting state lives in
 * MSController and AudioRecorderManager.
 */
object MeetingMinutesMethodChannelHandler : MSController.MeetingMinutesCallback {

    private const val TAG = "MeetingMinutesMethodChannelHandler"
    /**
     * The Dart side must open its MethodChannel with this exact name, or its calls never reach
     * this handler.
     */
    private const val CHANNEL_NAME = "com.prisatro.dzz/meeting_minutes_methods"

    fun registerWith(engine: FlutterEngine, context: Context) {
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        // Any unknown method name is answered with notImplemented, which Dart reports as a
        // MissingPluginException.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "startRecording" -> handleStartRecording(result)
                "stopRecording" -> handleStopRecording(result)
                "historyResult" -> handleHistoryResult(result)
                "historyDetail" -> handleHistoryDetail(call, result)
                "summaryTemplateType" -> handleSummaryTemplateType(result)
                "summary" -> handleSummary(call, result)
                "setLanguageConfig" -> handleSetLanguageConfig(call, result)
                "getLanguageConfig" -> handleGetLanguageConfig(result)
                "destroy" -> handleDestroy(result)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * 获取语言配置
     */
    private fun handleGetLanguageConfig(result: MethodChannel.Result) {
        // 支持的语言
        val languageTypes = GPTCentral.getSupportLanguages()
        // The saved code must match one of the supported languages, because first throws when
        // nothing matches. handleSetLanguageConfig only saves codes that pass that check.
        val currentLanguage = languageTypes.first { it.code == MmkvSettingsUtils.getMeetingMinutesFromLanguage() }
        val languages = languageTypes.map { mapOf(
            "name" to it.languageTitle,
            "native" to it.title,
            "code" to it.code,
        ) }
        val currentLanguageMap = mapOf(
            "name" to currentLanguage.languageTitle,
            "native" to currentLanguage.title,
            "code" to currentLanguage.code,
        )
        // The reply holds the current language and the full supported list, both as
        // name/native/code maps. MSController is then set to the same language, so reading the
        // config also applies it.
        result.success(mapOf(
            "meetingMinutesFromLanguage" to currentLanguageMap,
            "supportMeetingMinutesLanguages" to languages,
        ))
        // 同时也初始化一下当前语言
        MSController.setLanguage(currentLanguage)
    }

    /**
     * 设置语言配置
     */
    private fun handleSetLanguageConfig(call: MethodCall, result: MethodChannel.Result) {
        // A missing language map and a missing code inside it both return the same
        // MISSING_LANGUAGE_CODE error.
        val fromLanguage = call.argument<Map<String, Any?>>("meetingMinutesFromLanguage") ?: run {
            result.error("MISSING_LANGUAGE_CODE", "Missing 'code' in from/to language", null)
            return
        }
        val fromCode = fromLanguage["code"] as? String ?: run {
            result.error("MISSING_LANGUAGE_CODE", "Missing 'code' in from/to language", null)
            return
        }
        // 校验支持
        val supported = GPTCentral.getSupportLanguages().map { it.code }
        // For example, a code such as "xx" that is not in the supported list is rejected here and
        // nothing is saved, which keeps the later first lookups from finding no match.
        if (fromCode !in supported) {
            result.error("UNSUPPORTED_LANGUAGE", "One or both languages are not supported", null)
            return
        }
        MmkvSettingsUtils.saveMeetingMinutesFromLanguage(fromCode)
        // The language is looked up again from the saved value rather than from fromCode, so
        // MSController gets exactly what storage now holds.
        val currentLanguage = GPTCentral.getSupportLanguages().first { it.code == MmkvSettingsUtils.getMeetingMinutesFromLanguage() }
        MSController.setLanguage(currentLanguage)
        result.success(true)
    }


    /**
     * 开始录音
     */
    private fun handleStartRecording(result: MethodChannel.Result) {
        // A meeting is created and this object registered only while no callback is set. Later
        // starts reuse that registration and do not create a new meeting until destroy clears the
        // callback.
        if (null == MSController.callback) {
            MSController.createMeetingMinutes()
            MSController.callback = this;
        }
        val recorder = AudioRecorderManager.recorder
        // The recorder comes from AudioRecorderManager. If it is missing, the error is returned
        // even though the meeting may already have been created above.
        if (recorder == null) {
            result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
            return
        }
        // 开始语音识别
        MSController.startInternalAsr()
        // Every captured audio chunk is fed to recognition with the final flag false. Only
        // stopRecording sends the final chunk.
        recorder.onAudioData = { audioBytes ->
            MSController.writeAsrInternalByBytes(audioBytes, false)
        }
        // 错误监听
        recorder.onError = { error ->
            LogUtils.e("录音出错: ${error.message}", error)
        }
        // 焦点丢失监听
        recorder.onFocusLost = {
            LogUtils.w("录音因焦点丢失而暂停")
        }
        // Recognition is started before the recorder, so the first chunks from onAudioData already
        // have a running recognition to go into.
        recorder.start()
        result.success(true)
    }

    /**
     * 停止录音并保存
     */
    private fun handleStopRecording(result: MethodChannel.Result) {
        val recorder = AudioRecorderManager.recorder
        if (recorder == null) {
            result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
            return
        }
        recorder.stop()
        // An empty chunk with the final flag true marks the end of the audio stream for
        // recognition.
        MSController.writeAsrInternalByBytes(ByteArray(0), true)
        // The task ID is read before saving and returned to Dart, which uses it as the key for
        // historyDetail and summary.
        val taskID = MSController.taskID
        MSController.saveMeetingMinutes()
        result.success(taskID)
    }

    /**
     * 获取历史记录列表
     */
    private fun handleHistoryResult(result: MethodChannel.Result) {
        // An empty database gives Dart an empty list, not null.
        val beanList = MeetingMinutesDB.queryAllMeetingMinutes()
        val items = mutableListOf<Map<String, Any?>>()
        if (beanList.isNotEmpty()) {
            for (bean in beanList) {
                // If paragraphSummary is empty, the preview uses the first segment's text, and an
                // empty string if there are no segments. For example, an empty summary with a
                // first segment "hello" gives "hello". htmlPath is built from htmlQid.
                items.add(mapOf(
                    "taskID" to bean.taskID,
                    "titleText" to bean.titleText,
                    "paragraphSummary" to bean.paragraphSummary.ifEmpty { bean.meetingMinutesItemModels.firstOrNull()?.result ?: "" },
                    "address" to bean.address,
                    "timestamp" to bean.timestamp,
                    "duration" to bean.duration,
                    "languageCode" to bean.languageCode,
                    "htmlPath" to FileUtils.getMeetingHtmlFile(ContextHolder.context, bean.htmlQid).absolutePath,
                ))
            }
        }
        result.success(items)
    }

    /**
     * 获取历史记录详情
     */
    private fun handleHistoryDetail(call: MethodCall, result: MethodChannel.Result) {
        // A missing taskID returns INVALID_ARGUMENTS before any database query runs.
        val taskID = call.argument<String>("taskID") ?: run {
            result.error("INVALID_ARGUMENTS", "taskID must be a String", null)
            return
        }
        // The segment maps use the same keys as the live "result" events, so Dart can read stored
        // and live segments the same way.
        val bean = MeetingMinutesDB.queryMeetingMinutesModel(taskID)
        if (null != bean) {
            val items = mutableListOf<Map<String, Any?>>()
            if (bean.meetingMinutesItemModels.isNotEmpty()) {
                for (item in bean.meetingMinutesItemModels) {
                    items.add(
                        mapOf(
                            "qid" to item.qid,
                            "segmentId" to item.segmentId,
                            "part" to item.part,
                            "result" to item.result,
                            "offset" to item.offset,
                            "duration" to item.duration
                        )
                    )
                }
            }
            result.success(
                mapOf(
                    "taskID" to bean.taskID,
                    "titleText" to bean.titleText,
                    "paragraphSummary" to bean.paragraphSummary,
                    "address" to bean.address,
                    "timestamp" to bean.timestamp,
                    "duration" to bean.duration,
                    "htmlPath" to FileUtils.getMeetingHtmlFile(ContextHolder.context, bean.htmlQid).absolutePath,
                    "languageCode" to bean.languageCode,
                    "meetingMinutesItemModels" to items,
                )
            )
        } else {
            // An unknown taskID returns success with null, not an error.
            result.success(null)
        }
    }

    /**
     * 摘要类型
     */
    private fun handleSummaryTemplateType(result: MethodChannel.Result) {
        // A null icon is sent as an empty string, while id and name are passed through as they
        // are.
        val typeList = GPTCentral.supportedSummaryTemplateTypes
        val items = mutableListOf<Map<String, Any?>>()
        for (type in typeList) {
            items.add(
                mapOf(
                    "icon" to (type.icon ?: ""),
                    "id" to type.id,
                    "name" to type.name,
                )
            )
        }
        result.success(items)
    }

    /**
     * 生成摘要
     */
    private fun handleSummary(call: MethodCall, result: MethodChannel.Result) {
        val taskID = call.argument<String>("taskID") ?: run {
            result.error("INVALID_ARGUMENTS", "taskID must be a String", null)
            return
        }
        val content = call.argument<String>("content") ?: run {
            result.error("INVALID_ARGUMENTS", "content must be a String", null)
            return
        }
        // templateId must arrive as an Int. All four arguments are checked before any request is
        // made.
        val templateId = call.argument<Int>("templateId") ?: run {
            result.error("INVALID_ARGUMENTS", "templateId must be a Int", null)
            return
        }
        val language = call.argument<String>("language") ?: run {
            result.error("INVALID_ARGUMENTS", "language must be a String", null)
            return
        }
        // Success here only means the request was issued. The summary text arrives later through
        // onMeetingSummaryResponse as a summaryResult event.
        MSController.makeMeetingSummary(taskID, content, templateId, language)
        result.success(true)
    }

    /**
     * 释放资源
     */
    private fun handleDestroy(result: MethodChannel.Result) {
        // onAudioData is replaced with an empty lambda, so audio delivered after this point is no
        // longer written to recognition.
        AudioRecorderManager.recorder?.let {
            it.stop()
            it.onAudioData = { }
        }
        MSController.terminateMeetingMinutes()
        // The identity check clears the callback only when this object owns it. Once cleared, the
        // next startRecording creates a fresh meeting.
        if (MSController.callback === this) MSController.callback = null
        result.success(true)
    }

    /**
     * 将数据传递给flutter侧
     */
    override fun onMeetingUpdateResult(result: MeetingMinutesItemBean) {
        // Each recognized segment is pushed to Dart as a "result" event with the same fields as
        // the historyDetail items.
        MeetingMinutesEventBridge.sendEvent(
            "result",
            mapOf(
                "qid" to result.qid,
                "segmentId" to result.segmentId,
                "part" to result.part,
                "result" to result.result,
                "offset" to result.offset,
                "duration" to result.duration
            )
        )
    }

    /**
     * 摘要生成失败
     */
    override fun onMeetingSummaryFailed(qid: String) {

    }

    /**
     * 摘要生成完成
     */
    override fun onMeetingSummaryResponse(qid: String, resultTxt: String, lang: String) {
        // The summary is stored through MSController before Dart is notified.
        MSController.updateSummary(qid, resultTxt, lang)
        // Fields this callback does not know are sent as empty strings, with duration 0 and the
        // current time as the timestamp. qid serves as the task ID and as the key for htmlPath.
        MeetingMinutesEventBridge.sendEvent(
            "summaryResult",
            mapOf(
                "taskID" to qid,
                "titleText" to "",
                "paragraphSummary" to resultTxt,
                "address" to "",
                "timestamp" to System.currentTimeMillis(),
                "duration" to (0),
                "htmlPath" to FileUtils.getMeetingHtmlFile(ContextHolder.context, qid).absolutePath,
                "languageCode" to lang
            )
        )
    }

}
