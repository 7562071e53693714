package com.prisatro.dzz.flutterPlatform.handler.method

import android.content.Context
import android.util.Log
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.core.GPTCentral
import com.qy.gpt.core.TranslateController
import com.qy.gpt.utils.AudioRecorderManager
import com.qy.gpt.utils.ByteAudioRecorder
import com.qy.litepal.bean.TranslationBean
import com.qy.litepal.db.TranslationDB
import com.prisatro.dzz.flutterPlatform.bridge.TranslateEventBridge
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Being an object, this holds one recorder and one cache for the whole process, shared by every
 * engine passed to registerWith.
 */
object TranslateMethodChannelHandler {

    /**
     * Must match the channel name used on the Dart side, or calls never reach this handler.
     */
    private const val CHANNEL_NAME = "com.prisatro.dzz/translate_methods"

    private const val TAG = "TranslateMethodChannelHandler"

    /**
     * The recorder this handler last started, or null when none is running.
     */
    private var recorder: ByteAudioRecorder? = null

    /**
     * 缓存翻译记录模型列表
     */
    private val cacheTranslationRecordsModels: MutableList<TranslationBean> = mutableListOf()

    /**
     * Runs on first access to the object, so the translate callback is set before any channel call
     * is handled.
     */
    init {
        TranslateController.setCallback(object : TranslateController.TranslateCallback {

            override fun onTranslateList(
                list: List<TranslationBean>,
                resetAutoScroll: Boolean
            ) {
                cacheTranslationRecordsModels.clear()
                cacheTranslationRecordsModels.addAll(list)
            }

            override fun onTranslateBean(
                bean: TranslationBean,
                resetAutoScroll: Boolean
            ) {
                cacheTranslationRecordsModels.add(bean)
                val translateData = mapOf(
                    "taskID" to bean.taskID,
                    "qid" to bean.qid,
                    "role" to bean.role,
                    "timestamp" to bean.timestamp,
                    "originalText" to bean.fromContent,
                    "translationText" to bean.toContent
                )
                // Each bean goes to Flutter as a "result" event with the same keys as the rows
                // returned by the latestPerDaily handlers. fromContent becomes originalText and
                // toContent becomes translationText.
                TranslateEventBridge.sendEvent("result", translateData)
            }

            override fun onTranslateFail() {
            }
        })
    }

    fun registerWith(engine: FlutterEngine, context: Context) {
        MethodChannel(
            engine.dartExecutor.binaryMessenger,
            CHANNEL_NAME,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                // 录音控制
                "startRecording" -> handleStartRecording(call, result)
                "stopRecording" -> handleStopRecording(result)

                //录音控制
                "startRecorder" -> handleStartRecorder(call, result)
                "stopRecorder" -> handleStopRecorder(result)
                "cancelRecorder" -> handleCancelRecorder(result)

                // 保存翻译结果
                "saveResult" -> handleSaveResult(call, result)

                // 删除翻译结果
                "deleteResult" -> handleDeleteResult(call, result)

                // 语言配置
                "setLanguageConfig" -> handleSetLanguageConfig(call, result)
                "getLanguageConfig" -> handleGetLanguageConfig(result)

                // 获取最新翻译结果
                "latestPerDailyResult" -> handleLatestPerDailyResult(result)

                // 获取具体翻译结果
                "latestPerDailyDetails" -> handleLatestPerDailyDetails(call, result)

                "playAudio" -> handlePlayAudio(call, result)

                "destroy" -> handleDestroy(result)

                else -> result.notImplemented()
            }
        }
    }

    /**
     * 获取语言配置
     */
    private fun handleGetLanguageConfig(result: MethodChannel.Result) {
        // 获取翻译的语言配置
        val tmpMyLanguage =
            GPTCentral.getSupportLanguages().first { it.code == MmkvSettingsUtils.getTranslatorFromLanguage() }
        val myLanguage = mapOf(
            "name" to tmpMyLanguage.languageTitle,
            "native" to tmpMyLanguage.title,
            "code" to tmpMyLanguage.code
        )

        val tmpOtherLanguage =
            GPTCentral.getSupportLanguages().first { it.code == MmkvSettingsUtils.getTranslatorToLanguage() }
        val otherLanguage = mapOf(
            "name" to tmpOtherLanguage.languageTitle,
            "native" to tmpOtherLanguage.title,
            "code" to tmpOtherLanguage.code
        )

        // 获取所有支持的语言
        val supportLanguages = GPTCentral.getSupportLanguages().map { tmp ->
            mapOf(
                "name" to tmp.languageTitle,
                "native" to tmp.title,
                "code" to tmp.code
            )
        }

        val languageConfig = mapOf(
            "translatorFromLanguage" to myLanguage,
            "translatorToLanguage" to otherLanguage,
            "supportTranslateLanguages" to supportLanguages
        )

        result.success(languageConfig)
    }

    /**
     * 设置语言配置
     */
    private fun handleSetLanguageConfig(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // All four missing-value checks return the same code and message. A "code" that is present
        // but not a String counts as missing, because of the as? cast.
        val fromDict = call.argument<Map<String, Any>>("translatorFromLanguage")
        if (fromDict == null) {
            result.error("MISSING_LANGUAGE_CODE", "Missing 'code' in from/to language", null)
            return
        }
        val toDict = call.argument<Map<String, Any>>("translatorToLanguage")
        if (toDict == null) {
            result.error("MISSING_LANGUAGE_CODE", "Missing 'code' in from/to language", null)
            return
        }

        val fromLangCode = fromDict["code"] as? String
        if (fromLangCode == null) {
            result.error("MISSING_LANGUAGE_CODE", "Missing 'code' in from/to language", null)
            return
        }

        val toLangCode = toDict["code"] as? String
        if (toLangCode == null) {
            result.error("MISSING_LANGUAGE_CODE", "Missing 'code' in from/to language", null)
            return
        }

        // 检查语言是否支持
        val supportedLanguageCodes = GPTCentral.getSupportLanguages().map { it.code }
        // Both codes must be supported. Neither is saved unless both pass, so the stored pair
        // never ends up half updated. The same code for both sides is accepted.
        val isSupported =
            supportedLanguageCodes.contains(fromLangCode) && supportedLanguageCodes.contains(
                toLangCode
            )

        if (isSupported) {
            MmkvSettingsUtils.saveTranslatorFromLanguage(fromLangCode)
            MmkvSettingsUtils.saveTranslatorToLanguage(toLangCode)
            result.success(true)
        } else {
            result.error("UNSUPPORTED_LANGUAGE", "One or both languages are not supported", null)
        }
    }

    private fun handleStartRecorder(call: MethodCall, result: MethodChannel.Result) {
        val role = call.argument<Int>("role") ?: run {
            result.error("MISSING_ROLE", "role must be a Int", null)
            return
        }

        // first throws if the stored code is not in supportLanguages. This lookup runs before the
        // try, so that exception is not turned into START_RECORDING_ERROR.
        val myLanguage =
            GPTCentral.getSupportLanguages().first { it.code == MmkvSettingsUtils.getTranslatorFromLanguage() }
        val otherLanguage =
            GPTCentral.getSupportLanguages().first { it.code == MmkvSettingsUtils.getTranslatorToLanguage() }

        // 设置翻译语言
        TranslateController.setTranslate(myLanguage, otherLanguage)
        // 设置当前角色
        TranslateController.role = role

        Log.d(TAG, ":handler handleStartRecorder")

        try {

            // 1. 先释放旧录音器并清理回调
            recorder?.apply {
                stop()
                onError = null
                onFocusLost = null
            }
            // The chunk listener is cleared before a new one is set, so chunks from an earlier
            // session cannot be written into the new ASR session.
            AudioRecorderManager.clearOnChunkDataListener()

            // 2.启动新录音器
            val tmpRecorder = AudioRecorderManager.recorder
            if (tmpRecorder == null) {
                result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
                return
            }

            // 3. 设置监听器
            AudioRecorderManager.setOnChunkDataListener {
                // Empty chunks are dropped because an empty array, sent with the final flag set,
                // is how the stop path ends the stream.
                if (it.isEmpty()) return@setOnChunkDataListener
                TranslateController.writeAsrInternalByBytes(it, false)
            }
            tmpRecorder.onError = { e -> Log.e(TAG, "录音出错: ${e.message}", e) }
            tmpRecorder.onFocusLost = { Log.w(TAG, "录音焦点丢失，暂停录音") }

            // Stored before start() so that stop, cancel and destroy can still release this
            // recorder if start() throws.
            recorder = tmpRecorder

            // 4. 启动录音
            TranslateController.startInternalAsr()
            tmpRecorder.start()
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "启动录音失败", e)
            result.error("START_RECORDING_ERROR", e.message, null)
        }
    }

    private fun handleStopRecorder(result: MethodChannel.Result) {
        val tmpRecorder = recorder ?: run {
            result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
            recorder = null
            return
        }

        // The recorder is stopped before the final marker is written, so no chunk can follow the
        // end of the stream.
        tmpRecorder.stop()
        Log.d(TAG, "translate stop record.")
        // An empty array with final = true closes the ASR input for this session.
        TranslateController.writeAsrInternalByBytes(ByteArray(0), true)
        AudioRecorderManager.clearOnChunkDataListener()

        // 清理监听器
        tmpRecorder.onError = null
        tmpRecorder.onFocusLost = null
        recorder = null
        result.success(true)
    }

    private fun handleCancelRecorder(result: MethodChannel.Result) {
        // 1. 释放旧录音器并清理回调
        recorder?.apply {
            stop()
            onError = null
            onFocusLost = null
        }
        AudioRecorderManager.clearOnChunkDataListener()
        recorder = null
        result.success(true)
    }

    // 开始录音
    private fun handleStartRecording(call: MethodCall, result: MethodChannel.Result) {
        val role = call.argument<Int>("role") ?: run {
            result.error("MISSING_ROLE", "role must be a Int", null)
            return
        }

        val myLanguage =
            GPTCentral.getSupportLanguages().first { it.code == MmkvSettingsUtils.getTranslatorFromLanguage() }
        val otherLanguage =
            GPTCentral.getSupportLanguages().first { it.code == MmkvSettingsUtils.getTranslatorToLanguage() }

        // 设置翻译语言
        TranslateController.setTranslate(myLanguage, otherLanguage)
        // 设置当前角色
        TranslateController.role = role

        Log.d(TAG, ":handler handleStartRecorder")

        try {

            // 1. 先释放旧录音器并清理回调
            recorder?.apply {
                stop()
                onError = null
                onFocusLost = null
            }
            // Same teardown as in handleStartRecorder. Both start paths must release the previous
            // recorder and its callbacks the same way.
            AudioRecorderManager.clearOnChunkDataListener()

            // 2.启动新录音器
            val tmpRecorder = AudioRecorderManager.recorder
            if (tmpRecorder == null) {
                result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
                return
            }

            // 3. 设置监听器
            AudioRecorderManager.setOnChunkDataListener {
                if (it.isEmpty()) return@setOnChunkDataListener
                TranslateController.writeAsrInternalByBytes(it, false)
            }
            tmpRecorder.onError = { e -> Log.e(TAG, "录音出错: ${e.message}", e) }
            tmpRecorder.onFocusLost = { Log.w(TAG, "录音焦点丢失，暂停录音") }

            recorder = tmpRecorder

            // 4. 启动录音
            TranslateController.startInternalAsr()
            tmpRecorder.start()
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "启动录音失败", e)
            result.error("START_RECORDING_ERROR", e.message, null)
        }
    }

    // 停止录音
    private fun handleStopRecording(result: MethodChannel.Result) {
        val tmpRecorder = recorder ?: run {
            result.error("RECORDER_NOT_INIT", "录音器未初始化", null)
            recorder = null
            return
        }

        tmpRecorder.stop()
        Log.d(TAG, "translate stop record.")
        TranslateController.writeAsrInternalByBytes(ByteArray(0), true)
        AudioRecorderManager.clearOnChunkDataListener()

        // 清理监听器
        tmpRecorder.onError = null
        tmpRecorder.onFocusLost = null
        recorder = null

        result.success(true)
    }

    // 保存翻译结果
    private fun handleSaveResult(call: MethodCall, result: MethodChannel.Result) {
        val qid = call.argument<String>("qid") ?: run {
            result.error("INVALID_ARGUMENTS", "qid must be a String", null)
            return
        }

        // The qid argument is compared with each cached bean's taskID.
        val model = cacheTranslationRecordsModels.firstOrNull { it.taskID == qid }
        if (model == null) {
            Log.e(TAG, "Save failed. qid not found")
            result.success(false)
            return
        }

        model.save()
        result.success(true)
    }

    // 删除翻译结果
    private fun handleDeleteResult(call: MethodCall, result: MethodChannel.Result) {
        val qid = call.argument<String>("qid") ?: run {
            result.error("INVALID_ARGUMENTS", "qid must be a String", null)
            return
        }

        val mac = MmkvSettingsUtils.getMacAddress()
        // Deletion is scoped to the MAC stored in settings and to the given qid.
        TranslationDB.deleteTranslationBean(mac, qid)
        result.success(true)
    }

    // 获取最新翻译结果
    private fun handleLatestPerDailyResult(result: MethodChannel.Result) {
        val mac = MmkvSettingsUtils.getMacAddress()
        val models = TranslationDB.getLatestPerDayByMac(mac)
        if (models.isNotEmpty()) {
            // Uses the same keys as the "result" event, so Flutter can parse live and stored
            // records the same way.
            val resultDetailsDataArr = models.map { tmp ->
                mapOf(
                    "taskID" to tmp.taskID,
                    "qid" to tmp.qid,
                    "role" to tmp.role,
                    "timestamp" to tmp.timestamp,
                    "originalText" to tmp.fromContent,
                    "translationText" to tmp.toContent
                )
            }
            result.success(resultDetailsDataArr)
        } else {
            result.success(emptyList<Map<String, Any>>())
        }
    }

    // 获取具体翻译结果
    private fun handleLatestPerDailyDetails(call: MethodCall, result: MethodChannel.Result) {
        val taskID = call.argument<String>("taskID") ?: run {
            result.error("INVALID_ARGUMENTS", "qid must be a String", null)
            return
        }

        val mac = MmkvSettingsUtils.getMacAddress()
        // Returns every record for this task under the stored MAC. The rows are mapped with the
        // same keys as above.
        val models = TranslationDB.getAllByTaskIdAndMac(mac, taskID)

        if (models.isNotEmpty()) {
            val resultDetailsDataArr = models.map { tmp ->
                mapOf(
                    "taskID" to tmp.taskID,
                    "qid" to tmp.qid,
                    "role" to tmp.role,
                    "timestamp" to tmp.timestamp,
                    "originalText" to tmp.fromContent,
                    "translationText" to tmp.toContent
                )
            }
            result.success(resultDetailsDataArr)
        } else {
            result.success(emptyList<Map<String, Any>>())
        }
    }

    private fun handlePlayAudio(call: MethodCall, result: MethodChannel.Result) {
        val qid = call.argument<String>("qid") ?: run {
            result.error("INVALID_ARGUMENTS", "qid must be a String", null)
            return
        }

        val role = call.argument<Int>("role") ?: run {
            result.error("INVALID_ARGUMENTS", "role must be a Int", null)
            return
        }

        TranslateController.playOutputAudio(qid)
        result.success(true)
    }

    private fun handleDestroy(result: MethodChannel.Result) {

        // 清理缓存记录模型
        cacheTranslationRecordsModels.clear()

        // 释放录音器
        recorder?.apply {
            // Same release sequence as cancelRecorder: stop the recorder, detach its callbacks,
            // clear the chunk listener and drop the reference.
            stop()
            onError = null
            onFocusLost = null
        }
        AudioRecorderManager.clearOnChunkDataListener()
        recorder = null

        // 停止播放
        TranslateController.stopPlaying()

        // Called after playback is stopped and the recorder is released, once nothing is still
        // feeding the current task.
        TranslateController.remakeTask()
        result.success(true)
    }
}
