/*
 * Drives one simultaneous interpretation session as a singleton: startSimultaneousInterpretation
 * opens a stream through GPTCentral, writeSimultaneousInterpretation feeds it audio, and
 * stopSimultaneousInterpretation ends it. Each streamed result becomes a
 * SimultaneousInterpretationBean. It is inserted or updated in the database by MAC, task id and
 * session id. It is then added to the in-memory list and sent to the registered callback, but only
 * when its uuid matches the current qid. The shared state is qid, the callback and that list;
 * destroy resets all three. Other helpers store a task's summary and play per-segment TTS files
 * from one fixed directory.
 */
package com.qy.gpt.core

import android.content.Context
import android.os.Environment
import android.util.Log
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.LanguageUtil
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.utils.AudioPlayer
import com.qy.gpt.utils.ByteAudioRecorder
import com.qy.litepal.bean.SimultaneousInterpretationBean
import com.qy.litepal.db.SimultaneousInterpretationDB
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 描述 : 同声翻译控制逻辑
 */
object SIController {

    /**
     * Current task id; empty means no session. It is passed to GPTCentral, stamped as taskID on
     * every saved bean, and compared with each result's uuid to decide whether the result is
     * shown.
     */
    var qid: String = ""
        private set
    /**
     * Only one listener is kept; setCallback replaces it and destroy drops it, after which results
     * are still saved but no one is notified.
     */
    private var callback: SimultaneousInterpretationCallback? = null
    /**
     * Beans shown for the current task, one per sessionId; copy-on-write gives a reader a stable
     * snapshot while entries are replaced or appended.
     */
    private val simultaneousInterpretationBeans = CopyOnWriteArrayList<SimultaneousInterpretationBean>()

    private const val TAG = "SIController"

    interface SimultaneousInterpretationCallback {
        fun onSimultaneousInterpretationBean(bean: SimultaneousInterpretationBean)
        fun onSimultaneousInterpretationList(list: List<SimultaneousInterpretationBean>)
    }

    fun setCallback(callback: SimultaneousInterpretationCallback) {
        this.callback = callback
    }

    /**
     * Clears listener, task id and shown list but makes no GPTCentral call, so
     * stopSimultaneousInterpretation is still needed to end the stream.
     */
    fun destroy() {
        this.callback = null
        this.qid = ""
        this.simultaneousInterpretationBeans.clear()
    }

    /**
     * Only pauses the given recorder; the interpretation stream stays open.
     */
    fun stopRecorder(recorder: ByteAudioRecorder) {
        recorder.pause()
    }

    private fun onNotifyRefresh(bean: SimultaneousInterpretationBean) {
        callback?.onSimultaneousInterpretationBean(bean)
    }

    private fun onNotifyRefresh() {
        callback?.onSimultaneousInterpretationList(simultaneousInterpretationBeans)
    }

    fun startSimultaneousInterpretation() {
        // An existing qid is kept, so starting again without stopping continues the same task and
        // its saved rows.
        if (qid.isEmpty()){
            qid = UUID.randomUUID().toString()
        }
        try {
            val fromLanguages =
                LanguageUtil.supportTranslateLanguages().filter { it.code == MmkvSettingsUtils.getTranscriptionFromLanguage() }
            val translationToLanguages =
                LanguageUtil.supportTranslateLanguages().filter { it.code == MmkvSettingsUtils.getTranscriptionToLanguage() }
            // If either configured language code is not in the supported list, nothing starts and
            // no error is reported; otherwise the first match is used.
            if (fromLanguages.isEmpty() || translationToLanguages.isEmpty()) {
                return
            }
            val fromTranslateLanguageType = fromLanguages[0]
            val toTranslateLanguageType = translationToLanguages[0]
            GPTCentral.startSimultaneousInterpretationOverseas(fromTranslateLanguageType, toTranslateLanguageType, qid) { response, uuid, counter ->
                val simultaneousInterpretationBean = SimultaneousInterpretationBean()
                    .apply {
                        Log.d(TAG, "fromContent: ${response.text}")
                        sourceText = response.text
                    }.apply {
                        val rawCode = toTranslateLanguageType.simultaneousInterpretationCode
                        Log.d(TAG, "rawCode: $rawCode")
                        // Tries the exact code first, then the first key starting with the code
                        // and a dash, e.g. rawCode "en" matches "en-US"; with no match targetText
                        // is empty.
                        var key: String? = response.translations[rawCode]
                        if (key == null) {
                            key = response.translations.keys.firstOrNull { k ->
                                k.startsWith("$rawCode-")
                            } ?.let { response.translations[it]
                            } ?: ""
                        }
                        targetText = key
                    }.apply {
                        segmentId = uuid
                        segmentIndex = counter?.toInt()?:0
                        // sessionId has the form uuid_counter, e.g. "abc_3", the same form
                        // playAudio builds as the TTS file name from segmentId and segmentIndex.
                        sessionId = uuid + "_" + counter
                        mac = MmkvSettingsUtils.getMacAddress()
                        taskID = SIController.qid
                        timestamp = System.currentTimeMillis()
                        languageCode = toTranslateLanguageType.code
                        fromLang = fromTranslateLanguageType.code
                        toLang = toTranslateLanguageType.code
                    }.let { b ->
                        //先查
                        val queryBean = SimultaneousInterpretationDB.queryByMacTaskIdSessionId(
                            b.mac?:MmkvSettingsUtils.getMacAddress(),
                            b.taskID?:"",
                            b.sessionId)
                        // An existing row for this MAC, task and session is updated in place and
                        // returned, so repeated results for one segment keep a single row;
                        // otherwise the new bean is inserted.
                        if (queryBean != null) {
                            //存在，更新
                            queryBean.run {
                                sourceText = b.sourceText
                                targetText = b.targetText
                                timestamp = b.timestamp
                                languageCode = b.languageCode
                                fromLang = b.fromLang
                                toLang = b.toLang
                                save()
                            }
                            return@let queryBean
                        } else {
                            //不存在，新增
                            b.save()
                        }
                        return@let b
                    }
                Log.d(TAG, "taskID: ${simultaneousInterpretationBean.taskID}")
                // Results from another task, including any arriving after stop cleared qid, are
                // saved above but not shown.
                if (qid == uuid) {
                    //更新UI---------------------------
                    var isFound = false
                    // Matching by sessionId lets a refined result overwrite its earlier entry
                    // instead of adding a duplicate line.
                    for (i in simultaneousInterpretationBeans.indices) {
                        if (simultaneousInterpretationBeans[i].sessionId == simultaneousInterpretationBean.sessionId) {
                            simultaneousInterpretationBeans[i] = simultaneousInterpretationBean
                            isFound = true
                            break
                        }
                    }
                    if (!isFound) {
                        //新增
                        simultaneousInterpretationBeans.add(simultaneousInterpretationBean)
                    }
                    // The listener receives only this bean, not the whole list.
                    onNotifyRefresh(simultaneousInterpretationBean)
                    //---------------------------
                } else {
                    Log.d(TAG, "SimultaneousInterpretationManager不同qid,不显示")
                }
            }
        } catch (e: Exception) {
            // Covers the language lookup and the start call; qid was already set above, so it
            // stays set after a failure.
            Log.e(TAG, "startSimultaneousInterpretation error: ${e.message}")
        }
    }

    fun writeSimultaneousInterpretation(data: ByteArray, isFinished: Boolean){
        // Passes the chunk and the finished flag straight to GPTCentral with no check of qid.
        GPTCentral.writeSimultaneousInterpretationOverseas(data, isFinished)
    }

    fun stopSimultaneousInterpretation(){
        // qid is cleared before stopping so any later result no longer matches and is not shown.
        this.qid = ""
        GPTCentral.stopSimultaneousInterpretationOverseas()
    }

    fun updateSummary(qid: String, resultTxt: String, lang: String){
        // Does nothing when no bean exists for the task id.
        var bean = SimultaneousInterpretationDB.querySimultaneousInterpretationBeanByTaskId(qid) ?: return
        bean.updateSummary(resultTxt, "", qid, lang)
        bean.save()
        LogUtils.d("updateSummary bean:${bean.htmlQid} resultTxt:${bean.paragraphSummary}, lang: ${bean.languageCode}")
    }

    fun playOutputAudio(tid: String, onCompletion: () -> Unit, onError: (Throwable) -> Unit) {
        Log.e(TAG, "playOutputAudio tid: $tid")
        // tid is the file name inside the TTS directory; an IOException from creating that
        // directory reaches the caller rather than onError.
        val simultaneousInterpretationTTSFile = getSimultaneousInterpretationTTSAudioFile(ContextHolder.context, tid)
        Log.e(TAG, "playOutputAudio file: ${simultaneousInterpretationTTSFile.absolutePath}")
        // If the file is missing, onError is invoked.
        if (simultaneousInterpretationTTSFile.exists()) {
            AudioPlayer.play(simultaneousInterpretationTTSFile, {
                Log.e(TAG, "playOutputAudio onCompletion tid: $tid")
                onCompletion()
            }, {
                Log.e(TAG, "playOutputAudio onError tid: $tid", it)
                onError(it)
            })
        }else{
            Log.e(TAG, "playOutputAudio !simultaneousInterpretationTTSFile.exists()}")
            onError(IOException("TTS audio file not found: ${simultaneousInterpretationTTSFile.absolutePath}"))
        }
    }

    /**
     * Same lookup without caller callbacks; a missing file is ignored.
     */
    fun playOutputAudio(tid: String){
        Log.e(TAG, "playOutputAudio tid: $tid")
        val simultaneousInterpretationTTSFile = getSimultaneousInterpretationTTSAudioFile(ContextHolder.context, tid)
        Log.e(TAG, "playOutputAudio file: ${simultaneousInterpretationTTSFile.absolutePath}")
        if (simultaneousInterpretationTTSFile.exists()) {
            AudioPlayer.play(simultaneousInterpretationTTSFile,{
                Log.e(TAG, "playOutputAudio onCompletion tid: $tid")
            }, {
                Log.e(TAG, "playOutputAudio onError tid: $tid", it)
            })
        }
    }

    fun playAudio(segmentId: String, segmentIndex: Int){
        // Rebuilds the sessionId-style name, e.g. segmentId "abc" with index 3 gives file "abc_3".
        playOutputAudio("${segmentId}_${segmentIndex}")
    }

    /**
     * 获取同传 TTS 音频文件
     */
    fun getSimultaneousInterpretationTTSAudioFile(context: Context, fileName: String): File {
        // 优先使用 App 专属目录（无需 READ/WRITE_EXTERNAL_STORAGE）
        // 外部 App 专属目录
        val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
            ?.let { File(it, "SimultaneousInterpretationTTS") }
            ?:
            // fallback 到内部缓存目录
            File(context.cacheDir, "SimultaneousInterpretationTTS")

        // The directory is created on first use; if that fails, an IOException is thrown instead
        // of returning a path that cannot be written.
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
                throw IOException("无法创建 TTS 目录：${baseDir.absolutePath}")
            }
        }

        // The file itself is neither created nor checked; callers test exists().
        return File(baseDir, fileName)
    }

}
