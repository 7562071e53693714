/*
 * Stores one side of a chat turn per row, with role telling user from AI and status following the
 * reply from pending to finished, failed or cancelled. Capability is clamped to 0..1 as in the
 * history record. Both setDate and timestampMillis write timestamp and dateTimeString together, so
 * either one keeps the two in step.
 */
package com.qy.litepal.bean

import com.qy.litepal.common.CapabilityType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * AI聊天消息项（历史），供列表展示与本地会话缓存。
 */
class AIChatMessageItemBean : BaseDataSupport() {
    var uid: String? = null

    var mac: String? = null

    var capabilityTypeValue: Int = CapabilityType.CHAT.value
        /**
         * Clamps so 2 becomes 1 and -1 becomes 0; outside callers reach it only through
         * capabilityType.
         */
        private set(value) {
            field = value.coerceIn(0, 1)
        }

    var capabilityType: CapabilityType
        get() = CapabilityType.fromValue(capabilityTypeValue)
        set(value) {
            capabilityTypeValue = value.value
        }

    var qid: String? = null

    /**
     * 该条消息的语音片段ID，供音频片段关联
     */
    var audioQid: String? = null

    /**
     * Holds ROLE_USER (0) or ROLE_AI (1) from the companion object; nothing here checks for other
     * values.
     */
    var role: Int = ROLE_USER

    var message: String? = null

    /**
     * AI模型类型
     */
    var aiModelType: String? = null

    /**
     * 标记该条消息是否点赞/点踩
     */
    var likeStatus: Int = LIKE_STATUS_NONE

    /**
     * 标记该条消息是否被收藏
     */
    var isFavorite: Boolean = false

    var timestamp: Long = 0

    /**
     * "yyyy-MM-dd HH:mm"
     */
    var dateTimeString: String? = null

    /**
     * New items start as STATUS_PENDING (0); the codes 1 to 3 are listed in the companion object.
     */
    var status: Int = STATUS_PENDING

    // ===== 扩展字段 =====
    /**
     * 输入类型
     */
    var userInputType: String? = null

    /**
     * 是否包含音频（多模态）
     */
    var containsAudio: Boolean = false

    /**
     * 是否包含图片（多模态）
     */
    var containsImage: Boolean = false

    /**
     * 是否包含音乐（多模态）
     */
    var containsMusic: Boolean = false

    /**
     * 图片本地路径
     */
    var imageLocalPath: String? = null

    /**
     * 音乐信息 JSON 字符串，结构自定义
     */
    var musicInfoJson: String? = null

    fun setDate(date: Date) {
        timestamp = date.time
        dateTimeString = long2YMDHM(date.time)
    }

    /**
     * Reads return timestamp unchanged; writes also reformat dateTimeString, unlike assigning
     * timestamp itself.
     */
    var timestampMillis: Long
        get() = timestamp
        set(ts) {
            timestamp = ts
            dateTimeString = long2YMDHM(ts)
        }

    private fun long2YMDHM(t: Long): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
        return formatter.format(Date(t))
    }

    companion object {
        const val ROLE_USER = 0
        const val ROLE_AI = 1
        const val STATUS_PENDING = 0
        const val STATUS_FINISHED = 1
        const val STATUS_FAILED = 2
        const val STATUS_CANCELLED = 3

        const val LIKE_STATUS_NONE = 0
        const val LIKE_STATUS_LIKE = 1
        const val LIKE_STATUS_DISLIKE = -1
    }
}
