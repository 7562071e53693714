package com.qy.gpt.core

import android.content.Context
import android.os.Environment
import android.util.Log
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.LanguageType
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.utils.AudioPlayer
import com.qy.litepal.bean.TranslationBean
import com.qy.litepal.db.TranslationDB
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Singleton that holds translation session state shared by every caller: the UI callback, the
 * language pair, the current task id, the speaker role and the in-memory list of saved
 * translations.
 */
object TranslateController {
    private const val TAG = "TranslateController"

    private var callback: TranslateCallback? = null
    /**
     * Both language fields are lateinit, so setTranslate must have been called with non-null
     * values before startInternalAsr reads them, or the read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fromTranslateLanguageType: LanguageType
    private lateinit var toTranslateLanguageType: LanguageType
    /**
     * Task id stamped on each bean that startInternalAsr produces; it stays the same across
     * sessions until remakeTask swaps in a new random UUID.
     */
    private var tid = UUID.randomUUID().toString()
    private var translateBeans: CopyOnWriteArrayList<TranslationBean> = CopyOnWriteArrayList()
    /**
     * Read when startInternalAsr begins: 1 reverses the translation direction, any other value
     * keeps from-to, and the value is also stored on each resulting bean.
     */
    var role: Int = 0

    interface TranslateCallback {
        fun onTranslateList(list: List<TranslationBean>, resetAutoScroll: Boolean)
        fun onTranslateBean(bean: TranslationBean, resetAutoScroll: Boolean)
        fun onTranslateFail()
    }

    fun setCallback(callback: TranslateCallback) {
        this.callback = callback
    }

    fun removeCallback() {
        callback = null
        // Dropping the list along with the callback means a later prepareTranslateList is needed
        // to reload the history from the database.
        translateBeans.clear()
    }

    fun prepareTranslateList() {
        // Replaces the list with the beans stored for the current MAC address, then pushes the
        // whole list to the callback with resetAutoScroll true.
        translateBeans =
            CopyOnWriteArrayList(TranslationDB.getTranslationBeanList(MmkvSettingsUtils.getMacAddress()))
        onNotifyRefresh(true)
    }

    private fun onNotifyRefresh(scrollProgress: Boolean) {
        // The live list itself is passed, not a copy; an iterator over a CopyOnWriteArrayList sees
        // the contents as they were when the iterator was created.
        callback?.onTranslateList(translateBeans, scrollProgress)
    }

    private fun onNotifyRefresh(scrollProgress: Boolean, bean: TranslationBean) {
        callback?.onTranslateBean(bean, scrollProgress)
    }

    fun setTranslate(from: LanguageType?, to: LanguageType?) {
        // If either side is null, the call returns early and the previous pair is kept, or the
        // fields stay uninitialized if none was ever set.
        if (from == null || to == null) return
        this.fromTranslateLanguageType = from
        this.toTranslateLanguageType = to
    }

    fun remakeTask() {
        tid = UUID.randomUUID().toString()
    }

    fun startInternalAsr() {
        // Role and task id are captured into locals before the asynchronous call, so a result that
        // arrives after role changes or remakeTask still carries the values in effect when this
        // session started.
        val t = role
        val tidLocal = tid
        var fl: LanguageType = fromTranslateLanguageType
        var tl: LanguageType = toTranslateLanguageType
        // role 为 1 时互换源语言与目标语言
        if (t == 1) {
            // Example: with from set to English and to set to Chinese, role 1 recognises Chinese
            // speech and translates it into English.
            fl = toTranslateLanguageType
            tl = fromTranslateLanguageType
        }
        Log.d(TAG, "startInternalAsr language:${fl.translateCode}")
        Log.d(TAG, "startInternalAsr fromTranslateLanguageType:${fl.translateCode}")
        Log.d(TAG, "startInternalAsr toTranslateLanguageType:${tl.translateCode}")

        GPTCentral.setInternalAsrOverseas(fl.translateCode)
        GPTCentral.startTranslateAsr(fl.translateCode, tl.translateCode, tidLocal) { lastMessage , lastQid ->
            Log.d(TAG, "translateWithBody result:$lastMessage")
            Log.d(TAG, "translateWithBody role:$t")
            // Each result creates and persists a new bean, which is delivered on its own through
            // onTranslateBean and is not appended to translateBeans.
            val bean = TranslationBean().apply {
                fromContent = lastMessage.data.src
                fromLanguage = lastMessage.data.from
                toLanguage = lastMessage.data.to
                taskID = tidLocal
                qid = lastQid
                timestamp = System.currentTimeMillis()
                toContent = lastMessage.data.text
                mac = MmkvSettingsUtils.getMacAddress()
                role = t
            }
            // Saving before notifying means the row is already in the database when the callback
            // receives the bean.
            bean.save()
            onNotifyRefresh(true, bean)
        }
    }

    fun writeAsrInternalByBytes(data: ByteArray, isFinished: Boolean) {
        GPTCentral.writeAsrInternalByBytes(data, isFinished)
    }

    fun deleteAsrTranslateBean(address: String, sessionId: String) {

    }

    fun deleteAllAsrTranslate(address: String) {

    }

    /**
     * 播放 qid 对应的输入音频（TranslateTTS_Input 目录）。
     */
    @Throws(IOException::class)
    fun playInputAudio(qid: String) {
        val ctx = ContextHolder.context
        // Resolving the file may throw IOException if the directory cannot be created; a file that
        // does not exist is skipped without playing anything or reporting an error.
        val file = getTranslateTTSInputAudioFile(ctx, qid)
        Log.e(TAG, "playInputAudio file: ${file.absolutePath}")
        if (file.exists()) {
            AudioPlayer.play(file, onCompletion = {
                Log.d(TAG, "playInputAudio onCompletion qid: $qid")
            }, onError = { e ->
                Log.e(TAG, "playInputAudio onError tid: $qid", e)
            })
        }
    }

    /**
     * 播放 qid 对应的输出音频（TranslateTTS_Output 目录）。
     */
    fun playOutputAudio(qid: String) {
        val ctx = ContextHolder.context
        // Same flow as playInputAudio, but the file is looked up in the TranslateTTS_Output
        // directory.
        val file = getTranslateTTSOutputAudioFile(ctx, qid)
        Log.e(TAG, "playOutputAudio file: ${file.absolutePath}")
        if (file.exists()) {
            AudioPlayer.play(file, onCompletion = {
                Log.d(TAG, "playOutputAudio onCompletion qid: $qid")
            }, onError = { e ->
                Log.e(TAG, "playOutputAudio onError tid: $qid", e)
            })
        }
    }

    fun stopPlaying() {
        AudioPlayer.stop()
    }

    fun release() {
        removeCallback()
    }

    fun getTranslateTTSOutputAudioFile(context: Context, fileName: String): File {
        // getExternalFilesDir returns null when shared storage is unavailable, in which case the
        // app cache directory is used instead.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        val ttsDir = if (dir != null) {
            File(dir, "TranslateTTS_Output")
        } else {
            File(context.cacheDir, "TranslateTTS_Output")
        }
        // The directory is created on first use; if mkdirs fails, the call throws rather than
        // returning a path that cannot be written.
        if (!ttsDir.exists() && !ttsDir.mkdirs()) {
            throw IOException("无法创建 TTS 目录：${ttsDir.absolutePath}")
        }
        // The name is used exactly as given, such as a qid, with no extension added.
        return File(ttsDir, fileName)
    }

    @Throws(IOException::class)
    fun getTranslateTTSInputAudioFile(context: Context, fileName: String): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
        val ttsDir = if (dir != null) {
            File(dir, "TranslateTTS_Input")
        } else {
            File(context.cacheDir, "TranslateTTS_Input")
        }
        if (!ttsDir.exists() && !ttsDir.mkdirs()) {
            throw IOException("无法创建 TTS 目录：${ttsDir.absolutePath}")
        }
        return File(ttsDir, fileName)
    }

}
