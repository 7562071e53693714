/*
 * Gathers speech-recognition results into an in-memory list of meeting-minutes items, forwards
 * audio and summary requests to GPTCentral, and writes the finished meeting to the database.
 * createMeetingMinutes sets taskID and segmentId. setLanguage must receive a non-null value before
 * startInternalAsr. Each onMeetingContentUpdate builds an item under the current segmentId and
 * merges it into itemList. saveMeetingMinutes persists the list and then resets all three shared
 * fields.
 */
package com.qy.gpt.core

import com.qy.commonutils.common.LanguageType
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.MeetingMinutesBean
import com.qy.litepal.bean.MeetingMinutesItemBean
import com.qy.litepal.db.MeetingMinutesDB
import java.util.UUID

object MSController {

    private const val TAG = "MSController"

    var callback: MeetingMinutesCallback? = null

    fun createMeetingMinutes() {
        taskID = UUID.randomUUID().toString()
        segmentId = UUID.randomUUID().toString()
    }

    fun pauseMeetingMinutes() {

    }

    fun terminateMeetingMinutes() {
        taskID = UUID.randomUUID().toString()
        segmentId = UUID.randomUUID().toString()
        // Fresh ids plus an empty list mean a later save cannot repeat the previous meeting's
        // items.
        itemList.clear()
    }

    private lateinit var languageType: LanguageType

    fun setLanguage(language: LanguageType?) {
        // A null argument keeps the earlier language; if none was ever set, startInternalAsr
        // throws because languageType is lateinit.
        if (language == null) return
        languageType = language
    }

    fun startInternalAsr(){
        val qid = UUID.randomUUID().toString()
        GPTCentral.startMeetingAsr(qid, languageType.code)
    }

    fun writeMeetingAudio(audio: ByteArray) {

    }

    fun writeAsrInternalByBytes(data: ByteArray, isFinished: Boolean){
        GPTCentral.writeAsrInternalByBytes(data = data, isFinished = isFinished)
    }

    fun appendMeetingItem(item: MeetingMinutesItemBean) {
        // Items are matched by segmentId, so partial results for one sentence overwrite each
        // other; the first result for a new segment is appended.
        val index = itemList.indexOfFirst { it.segmentId == item.segmentId }
        if (index != -1) {
            itemList.set(index, item)
        } else {
            itemList.add(item)
        }
    }

    fun saveMeetingMinutes() {
        // 存储到数据库
        val model = MeetingMinutesBean()
        model.mac = MmkvSettingsUtils.getMacAddress()
        model.duration = 0
        model.timestamp = System.currentTimeMillis()
        model.taskID = taskID
        // The header row is saved first; every item copies its taskID so the rows stay linked.
        model.save()

        itemList.forEach { item ->
            val itemModel = MeetingMinutesItemBean()
            itemModel.qid = item.qid
            itemModel.segmentId = item.segmentId
            itemModel.part = item.part
            itemModel.result = item.result
            itemModel.offset = item.offset
            itemModel.duration = item.duration
            itemModel.taskID = model.taskID
            itemModel.save()
        }

        terminateMeetingMinutes()
    }

    var taskID: String = ""
        private set
    private var segmentId: String = ""
    private val itemList = arrayListOf<MeetingMinutesItemBean>()

    // 保存总结到数据库
    fun updateSummary(qid: String, resultTxt: String, lang: String) {
        // Looks up a saved record by qid and returns silently when none exists.
        val model = MeetingMinutesDB.queryMeetingMinutesModel(qid) ?: return
        model.updateSummary(resultTxt, "", qid, lang)
        model.save()
    }

    fun makeMeetingSummary(taskID: String = "", content: String, templateId: Int, language: String) {
        LogUtils.d("makeMeetingSummary taskId:" + taskID)
        // An empty taskID falls back to the current session's taskID.
        GPTCentral.makeMeetingSummary(if (taskID != "") taskID else this.taskID, content, templateId, language)
    }

    // GPT Callbacks
    fun onMeetingContentUpdate(result: MidObjects.AsrResult, language: String) {
        val item = MeetingMinutesItemBean()
        item.qid = result.qid
        item.part = result.text
        item.result = result.text
        // Both values are divided by 10000, e.g. an offset of 25,000,000 is stored as 2,500.
        item.offset = result.offset / 10000
        item.duration = result.duration / 10000
        item.segmentId = segmentId
        // This item keeps the old segmentId, and the id is then rotated, so the next result starts
        // a new list entry instead of replacing this finished sentence.
        if (result.isFinal) {
            // 说明一整句结束了
            segmentId = UUID.randomUUID().toString()
        }
        appendMeetingItem(item)

        callback?.onMeetingUpdateResult(item)
    }

    fun onMeetingContentFailed(qid: String) {

    }

    fun onMeetingSummaryFailed(qid: String) {

    }

    fun onMeetingSummaryResponse(qid: String, resultTxt: String, lang: String) {
        callback?.onMeetingSummaryResponse(qid, resultTxt, lang)
    }

    interface MeetingMinutesCallback {
        fun onMeetingUpdateResult(result: MeetingMinutesItemBean)
        fun onMeetingSummaryResponse(qid: String, resultTxt: String, lang: String)
        fun onMeetingSummaryFailed(qid: String)
    }
}
