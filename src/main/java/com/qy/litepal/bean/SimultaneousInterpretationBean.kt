/*
 * Stores one simultaneous-interpretation segment, with the source text in fromLang and the target
 * text in toLang, grouped by session and carrying a segmentIndex. updateSummary overwrites the
 * four summary fields together.
 */
package com.qy.litepal.bean

/**
 * 同传存储模型
 */
class SimultaneousInterpretationBean : BaseDataSupport() {
    /**
     * 绑定设备MAC
     */
    var mac: String? = null

    /*
    时间戳
     */
    var timestamp: Long = 0

    var fromLang: String = ""

    var toLang: String = ""

    var sourceText: String = ""

    var segmentIndex: Int = 0

    var targetText: String = ""

    /**
     * Unlike the other text fields here, taskID may be null.
     */
    var taskID: String? = null

    var sessionId: String = ""

    var segmentId: String = ""

    var paragraphSummary: String = ""

    var paragraphTitle: String = ""

    var htmlQid: String = ""

    var languageCode: String = ""

    fun updateSummary(paragraphSummary: String,paragraphTitle: String,htmlQid: String,languageCode: String) {
        this.paragraphSummary = paragraphSummary
        this.paragraphTitle = paragraphTitle
        this.htmlQid = htmlQid
        this.languageCode = languageCode
    }
}
