/*
 * Connects a Flutter method channel to the native live-translation recorder, the segment store and
 * the meeting-summary service. Dart calls are dispatched by name to handlers that reply once
 * through MethodChannel.Result. Live segments and summaries arrive later through callbacks and are
 * pushed to Dart as events on ListeningTranslationEventBridge and MeetingMinutesEventBridge. Each
 * live segment is also kept in an in-memory list, so that saveResult can persist it by id.
 * startRecording has to run before stopRecording, and destroy undoes what startRecording and
 * summary set up.
 */
package com.prisatro.dzz.flutterPlatform.handler.method

import android.content.Context
import android.util.Log

import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.FileUtils
import com.qy.commonutils.common.LanguageUtil
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.core.GPTCentral
import com.qy.gpt.core.MSController
import com.qy.gpt.core.SIController
import com.qy.gpt.utils.AudioRecorderManager
import com.qy.litepal.bean.MeetingMinutesItemBean
import com.qy.litepal.bean.SimultaneousInterpretationBean
import com.qy.litepal.db.SimultaneousInterpretationDB
import com.prisatro.dzz.flutterPlatform.bridge.ListeningTranslationEventBridge
import com.prisatro.dzz.flutterPlatform.bridge.MeetingMinutesEventBridge

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * As a Kotlin object it is one shared instance per process, so the segment cache and callback
 * registrations are shared by every engine that calls registerWith.
 */
object ListeningTranslationMethodChannelHandler : MSController.MeetingMinutesCallback {
    private const val CHANNEL_NAME = "com.prisatro.dzz/listening_translation_methods"
    private const val TAG = "ListeningTranslationMethodChannelHandler"

    // 缓存实时语音识别结果
    private var cacheSimultaneousInterpretationModels: MutableList<SimultaneousInterpretationBean> =
        mutableListOf<SimultaneousInterpretationBean>()

    /**
     * Runs once, on the first access to the object, so the interpretation callback is installed
     * before any channel call can reach startRecording.
     */
    init {
        SIController.setCallback(object : SIController.SimultaneousInterpretationCallback {
            override fun onSimultaneousInterpretationBean(bean: SimultaneousInterpretationBean) {
                // The bean is cached before the event is sent, so a saveResult call made in reply
                // to this event can always find it. The event exposes sessionId under the key
                // segmentId, and that is the value Dart must later pass back as qid.
                cacheSimultaneousInterpretationModels.add(bean)
                // 处理同声传译结果
                ListeningTranslationEventBridge.sendEvent(
                    type = "result",
                    data = mapOf(
                        "segmentId" to bean.sessionId,
                        "segmentIndex" to bean.segmentIndex,
                        "sourceText" to bean.sourceText,
                        "targetText" to bean.targetText,
                        "timestamp" to bean.timestamp,
                        "taskID" to bean.taskID.orEmpty(),
                        "paragraphSummary" to bean.paragraphSummary,
                        "htmlPath" to "",
                        "languageCode" to bean.languageCode
                    ),
                )
            }

            // Batch deliveries are ignored, so only beans delivered one at a time reach Flutter or
            // the cache.
            override fun onSimultaneousInterpretationList(list: List<SimultaneousInterpretationBean>) {
            }
        });
    }

    /**
     * Each call creates a new channel on the given engine's messenger. Calling it for several
     * engines installs several handlers that all share this object's state.
     */
    fun registerWith(engine: FlutterEngine, context: Context) {
        val messenger = engine.dartExecutor.binaryMessenger
        val channel = MethodChannel(messenger, CHANNEL_NAME)

        // Unknown method names get notImplemented. "result" is only acknowledged with true and
        // does no work.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getLanguageConfig" -> {
                    handleGetLanguageConfig(result)
                }

                "setLanguageConfig" -> {
                    handleSetLanguageConfig(call, result)
                }

                "startRecording" -> {
                    handleStartRecording(result)
                }

                "stopRecording" -> {
                    handleStopRecording(result)
                }

                "saveResult" -> {
                    handleSaveResult(call, result)
                }

                "deleteResult" -> {
                    handleDeleteResult(call, result)
                }

                "taskResult" -> {
                    handleTaskResult(result)
                }

                "result" -> result.success(true)

                "taskDetails" -> {
                    handleTaskDetails(call, result)
                }

                "summary" -> {
                    handleSummary(call, result)
                }

                "playAudio" -> {
                    handlePlayAudio(call, result)
                }

                "destroy" -> {
                    handleDestroy(result)
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * first() throws NoSuchElementException when the stored code is not in the supported list, and
     * that exception leaves this handler without a reply being sent.
     */
    private fun handleGetLanguageConfig(result: MethodChannel.Result) {
        // 源语言：用于实时语音识别的源语言
        val transcriberFromLanguage =
            LanguageUtil.supportTranslateLanguages().first { it.code == MmkvSettingsUtils.getTranscriptionFromLanguage() }

        //目标语言：实时语音识别, 翻译的目标语言
        val transcriberToLanguage =
            LanguageUtil.supportTranslateLanguages()
                .first { it.code == MmkvSettingsUtils.getTranscriptionToLanguage() }

        // 支持翻译的语言列表: (源语言和目标语言都支持, 才可进行翻译)
        val supportTranslateLanguages = LanguageUtil.supportTranslateLanguages().map { type ->
            mapOf(
                "name" to type.languageTitle,
                "native" to type.title,
                "code" to type.code
            )
        }

        // The reply keys say translator, but both values come from the transcription language
        // settings that setLanguageConfig writes.
        result.success(
            mapOf(
                "translatorFromLanguage" to mapOf(
                    "name" to transcriberFromLanguage.languageTitle,
                    "native" to transcriberFromLanguage.title,
                    "code" to transcriberFromLanguage.code
                ),
                "translatorToLanguage" to mapOf(
                    "name" to transcriberToLanguage.languageTitle,
                    "native" to transcriberToLanguage.title,
                    "code" to transcriberToLanguage.code
                ),
                "supportTranslateLanguages" to supportTranslateLanguages
            )
        )
    }

    private fun handleSetLanguageConfig(call: MethodCall, result: MethodChannel.Result) {
        // Returns null when the map is absent or its "code" entry is missing or not a String.
        fun getCodeFromLanguage(languageMap: Map<String, Any?>?): String? {
            return (languageMap?.get("code") as? String)
        }

        // 从 map 中提取 code
        val fromLanguageCode =
            getCodeFromLanguage(call.argument<Map<String, Any?>>("translatorFromLanguage"))
                ?: return result.error(
                    "MISSING_LANGUAGE_CODE",
                    "Missing 'code' in from/to language",
                    null
                )

        // A missing source code and a missing target code give the same error, so Dart cannot tell
        // which one failed.
        val toLanguageCode =
            getCodeFromLanguage(call.argument<Map<String, Any?>>("translatorToLanguage"))
                ?: return result.error(
                    "MISSING_LANGUAGE_CODE",
                    "Missing 'code' in from/to language",
                    null
                )

        // 检查是否支持
        val supportedCodes =
            LanguageUtil.supportTranslateLanguages().map { it.code }
        // Both codes must be in the supported list. For example, if the source code is supported
        // and the target is not, isValid is false and neither setting is saved.
        val isValid =
            fromLanguageCode in supportedCodes && toLanguageCode in supportedCodes

        // The two settings are written only together, so a rejected request leaves the earlier
        // pair intact.
        if (isValid) {
            MmkvSettingsUtils.saveTranscriptionFromLanguage(fromLanguageCode)
            MmkvSettingsUtils.saveTranscriptionToLanguage(toLanguageCode)
            result.success(true)
        } else {
            result.error(
                "UNSUPPORTED_LANGUAGE",
                "One or both languages are not supported",
                null
            )
        }
    }

    /**
     * Each start assigns the recorder callbacks again, replacing those set by the previous start.
     */
    private fun handleStartRecording(result: MethodChannel.Result) {
        val recorder = AudioRecorderManager.recorder
        // With no recorder, the interpretation session is not started either, so nothing needs
        // undoing.
        if (recorder == null) {
            result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
            return
        }

        // 启动同声传译API
        SIController.startSimultaneousInterpretation()

        // 设置数据回调：实时推送 PCM
        recorder.onAudioData = { pcm ->
            SIController.writeSimultaneousInterpretation(pcm, false)
        }

        // 设置错误回调：错误
        recorder.onError = { t ->
            LogUtils.e("录音出错: ${t.message}", t)
        }

        // 设置录音被暂停监听
        recorder.onFocusLost = {
            LogUtils.w("录音因焦点丢失而暂停")
        }

        // 开始录音
        recorder.start()
        // Success means only that start() returned. Later recording errors or focus loss are only
        // logged and never reported to Flutter.
        result.success(true)
    }

    /**
     * The order matters: the recorder stops first so no more PCM is written after the
     * end-of-stream marker. Then the empty final chunk closes the stream, and only then is the
     * session stopped.
     */
    private fun handleStopRecording(result: MethodChannel.Result) {
        val recorder = AudioRecorderManager.recorder
        // No end marker is written and no session is stopped when the recorder is missing.
        if (recorder == null) {
            result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
            return
        }

        recorder.stop()

        // 结束音轨
        SIController.writeSimultaneousInterpretation(byteArrayOf(), true)

        // 停止接口 API
        SIController.stopSimultaneousInterpretation()
        result.success(true)
    }

    private fun handleSaveResult(call: MethodCall, result: MethodChannel.Result) {
        // A missing or non-String qid is reported as an error, not as false.
        val qid = call.argument<String>("qid") ?: return (result.error(
            "INVALID_ARGUMENTS",
            "qid must be a String",
            null
        ))

        // The cache is searched by sessionId. If several cached beans share that id, find returns
        // the first one and only that one is saved.
        val model = cacheSimultaneousInterpretationModels.find { it.sessionId == qid }
        if (model == null) {
            Log.e(TAG, "save failed. model not found. qid=$qid")
            // An unknown id is answered with false rather than an error, so Dart can tell a bad
            // argument apart from a segment that is not cached.
            result.success(false)
            return
        }

        // 保存数据
        model.save()
        result.success(true)
    }

    private fun handleDeleteResult(call: MethodCall, result: MethodChannel.Result) {
        val qid = call.argument<String>("qid") ?: return (result.error(
            "INVALID_ARGUMENTS",
            "qid must be a String",
            null
        ))

        // Removes the stored rows for this qid. The in-memory cache is left as is, so a later
        // saveResult with the same qid can still find the bean there.
        SimultaneousInterpretationDB.deleteByQid(qid)
        result.success(true)
    }

    private fun handleTaskResult(result: MethodChannel.Result) {
        // Reads every stored task. Unlike live events, segmentId here is the stored segmentId
        // field, languageCode is toLang, and htmlPath is the file resolved from each bean's
        // htmlQid.
        val models = SimultaneousInterpretationDB.queryAllSimultaneousInterpretationTask()
        if (models.isNotEmpty()) {
            val data = models.map { bean ->
                mapOf(
                    "segmentId" to bean.segmentId,
                    "segmentIndex" to bean.segmentIndex,
                    "sourceText" to bean.sourceText,
                    "targetText" to bean.targetText,
                    "timestamp" to bean.timestamp,
                    "taskID" to bean.taskID,
                    "paragraphSummary" to bean.paragraphSummary,
                    "htmlPath" to FileUtils.getMeetingHtmlFile(
                        ContextHolder.context,
                        bean.htmlQid
                    ).absolutePath,
                    "languageCode" to bean.toLang
                )
            }

            result.success(data)
        } else {
            // An empty list is returned instead of null, so Dart can always iterate the reply.
            result.success(emptyList<Map<String, Any>>())
        }
    }

    private fun handleTaskDetails(call: MethodCall, result: MethodChannel.Result) {
        val taskID = call.argument<String>("taskID") ?: return (result.error(
            "INVALID_ARGUMENTS",
            "taskID must be a String",
            null
        ))

        // Uses the same mapping as taskResult except that htmlPath is always empty.
        val models =
            SimultaneousInterpretationDB.queryAllSimultaneousInterpretationByTaskId(taskID)
        if (models.isNotEmpty()) {
            val data = models.map { bean ->
                mapOf(
                    "segmentId" to bean.segmentId,
                    "segmentIndex" to bean.segmentIndex,
                    "sourceText" to bean.sourceText,
                    "targetText" to bean.targetText,
                    "timestamp" to bean.timestamp,
                    "taskID" to bean.taskID,
                    "paragraphSummary" to bean.paragraphSummary,
                    "htmlPath" to "",
                    "languageCode" to bean.toLang
                )
            }

            result.success(data)
        } else {
            result.success(emptyList<Map<String, Any>>())
        }
    }

    private fun handleSummary(call: MethodCall, result: MethodChannel.Result) {
        // Registers this object only if no listener is set yet, so an existing listener is never
        // replaced. destroy later clears the slot only if it still holds this object.
        if (MSController.callback == null) {
            MSController.callback = this
        }

        // Arguments are read as a raw map here rather than through call.argument.
        val args = call.arguments as? Map<*, *>
            ?: return result.error("INVALID_ARGUMENTS", "Arguments must be a map", null)

        val taskID = args["taskID"] as? String
        val content = args["content"] as? String
        // The Flutter standard codec sends a Dart int as Integer when it fits in 32 bits and as
        // Long otherwise. A Long fails this cast, becomes null and leads to MISSING_VALUE.
        val templateId = args["templateId"] as? Int
        val language = args["language"] as? String

        // All four values are required. Success means only that the request was sent, and the
        // summary text arrives later through onMeetingSummaryResponse.
        if (taskID != null && content != null && templateId != null && language != null) {
            // 发送总结请求
            MSController.makeMeetingSummary(
                taskID = taskID,
                content = content,
                templateId = templateId,
                language = language
            )
            result.success(true)
        } else {
            result.error(
                "MISSING_VALUE", "Missing value", null
            )
        }
    }

    private fun handlePlayAudio(call: MethodCall, result: MethodChannel.Result) {
        val segmentId = call.argument<String>("segmentId") ?: return (result.error(
            "INVALID_ARGUMENTS",
            "segmentId must be a String",
            null
        ))

        // segmentIndex must arrive as an Int. The segmentId and index are passed straight to
        // SIController.playAudio.
        val segmentIndex = call.argument<Int>("segmentIndex") ?: return (result.error(
            "INVALID_ARGUMENTS",
            "segmentIndex must be a Int",
            null
        ))

        // 播放指定索引的音频
        SIController.playAudio(segmentId, segmentIndex)
        result.success(true)
    }

    /**
     * Teardown stops the session, resets the PCM player and stops the recorder if one exists. It
     * does not clear the segment cache or the interpretation callback set in init.
     */
    private fun handleDestroy(result: MethodChannel.Result) {
        // 停止 API 通道的绑定
        SIController.stopSimultaneousInterpretation()

        // 释放声音播放资源
        GPTCentral.resetSimultaneousInterpretationPcmPlayer()

        // 关闭录音器
        AudioRecorderManager.recorder?.stop()

        // 释放回调
        if (MSController.callback === this) {
            // Cleared only when this object is still the registered listener, so a listener
            // registered by other code stays in place.
            MSController.callback = null
        }
        result.success(true)
    }

    /**
     * Each partial meeting result is forwarded unchanged as a "result" event on the
     * meeting-minutes bridge.
     */
    override fun onMeetingUpdateResult(result: MeetingMinutesItemBean) {
        MeetingMinutesEventBridge.sendEvent(
            type = "result",
            data = mapOf(
                "qid" to result.qid,
                "part" to result.part,
                "result" to result.result,
                "offset" to result.offset,
                "duration" to result.duration
            ),
        )
    }

    /**
     * A failed summary sends no event, so Flutter gets no notice of the failure through this
     * handler.
     */
    override fun onMeetingSummaryFailed(qid: String) {
    }

    override fun onMeetingSummaryResponse(
        qid: String,
        resultTxt: String,
        lang: String
    ) {
        // The summary is stored through SIController before the event is sent. The qid is reported
        // as taskID, timestamp is the time of sending, and htmlPath is the meeting HTML file
        // resolved from the qid.
        SIController.updateSummary(qid, resultTxt, lang)
        MeetingMinutesEventBridge.sendEvent(
            "summaryResult", data = mapOf(
                "taskID" to qid,
                "titleText" to "",
                "paragraphSummary" to resultTxt,
                "address" to "",
                "timestamp" to System.currentTimeMillis(),
                "duration" to 0,
                "htmlPath" to FileUtils.getMeetingHtmlFile(
                    ContextHolder.context,
                    qid
                ).absolutePath,
                "languageCode" to lang
            )
        )
    }
}
