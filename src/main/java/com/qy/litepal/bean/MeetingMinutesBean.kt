/*
 * Holds one recorded meeting with its summary fields and an in-memory list of recognised audio
 * segments. updateSummary replaces the four summary fields in one step.
 */
package com.qy.litepal.bean

import java.io.Serializable
import java.util.ArrayList

class MeetingMinutesBean : BaseDataSupport(), Serializable {

    /*
    主键
     */
    var id: Long = 0

    /**
     * 绑定设备MAC
     */
    var mac: String? = null

    /**
     * 时间戳
     */
    var timestamp: Long = 0

    /*
        时间
     */
    var dateTimeString: String = ""

    /**
     * 时长
     */
    var duration: Long = 0

    /**
     * 任务ID
     */
    var taskID: String = ""

    /**
     * 地址
     */
    var address: String = ""

    /**
     * 标题
     */
    var titleText: String = ""

    /**
     * 汇总纪要
     */
    var paragraphSummary: String = ""

    var paragraphTitle: String = ""

    var htmlQid: String = ""

    var languageCode: String = ""

    /**
     * Starts empty; the reference is fixed, so callers add or remove items rather than assign a
     * new list.
     */
    val meetingMinutesItemModels: MutableList<MeetingMinutesItemBean> = ArrayList()

    /**
     * Overwrites all four fields, even with empty strings.
     */
    fun updateSummary(paragraphSummary: String,paragraphTitle: String,htmlQid: String,languageCode: String) {
        this.paragraphSummary = paragraphSummary
        this.paragraphTitle = paragraphTitle
        this.htmlQid = htmlQid
        this.languageCode = languageCode
    }
}
