/*
 * Keeps one translated pair, with the text and language on each side, plus a task ID, a qid and
 * the device MAC.
 */
package com.qy.litepal.bean

/**
 * 实时翻译（旧表）
 */
class TranslationBean : BaseDataSupport() {

    var fromContent: String = ""

    var toContent: String = ""

    var timestamp: Long = 0

    var taskID: String = ""

    var qid: String = ""

    /**
     * 设备MAC
     */
    var mac: String? = null

    var fromLanguage: String = ""

    var toLanguage: String = ""

    var role: Int = 0
}
