/*
 * Describes one audio segment of a meeting: its offset and duration, its identifiers, its segment
 * info and the recognised text, with empty strings as defaults.
 */
package com.qy.litepal.bean

import java.io.Serializable

class MeetingMinutesItemBean : BaseDataSupport(), Serializable {

    /**
     * 音频片段时长
     */
    var duration: Long = 0

    /**
     * 音频片段偏移值
     */
    var offset: Long = 0

    /**
     * 任务ID
     */
    var taskID: String = ""

    /**
     * 音频片段ID
     */
    var qid: String = ""

    var segmentId: String = ""

    /**
     * 音频片段信息
     */
    var part: String = ""

    /**
     * 文字识别结果
     */
    var result: String = ""
}
