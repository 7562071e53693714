/*
 * Holds one stored chat exchange, pairing a user message with the AI reply and its like, favourite
 * and media flags, persisted through the LitePal base class. The capability is kept as a clamped
 * integer column and read back through capabilityType. The time is kept as epoch milliseconds plus
 * a formatted string that only the date setter keeps in step.
 */
package com.qy.litepal.bean

import com.qy.litepal.common.CapabilityType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * AI聊天记录实体（历史）
 */
class AIChatMessageBean : BaseDataSupport() {
    /*
    用户ID
    */
    var uid: String? = null

    /*
        绑定设备MAC
     */
    var mac: String? = null

    /**
     * 能力类型值，限定在 0..1
     */
    var capabilityTypeValue: Int = CapabilityType.CHAT.value
        /**
         * Any value is forced into 0..1, so 5 stores 1 and -3 stores 0; the setter is private, so
         * outside writes arrive through capabilityType.
         */
        private set(value) {
            field = value.coerceIn(0, 1)
        }

    var capabilityType: CapabilityType
        get() = CapabilityType.fromValue(capabilityTypeValue)
        set(value) {
            capabilityTypeValue = value.value
        }

    /**
     * 当前消息的点赞状态
     */
    var likeStatus: Int = LIKE_STATUS_NONE

    /*
        标记当前消息已收藏
     */
    var isFavorite: Boolean = false

    /*
        消息ID
     */
    var qid: String? = null

    /**
     * 用户输入类型
     */
    var userInputType: String? = null

    /*
    用户消息
     */
    var userMessage: String? = null

    /**
     * 标记用户文本是否包含音乐
     */
    var containsMusic: Boolean = false

    /**
     * 标记用户文本是否包含语音
     */
    var containsAudio: Boolean = false

    /**
     * 标记用户文本是否包含图片
     */
    var containsImage: Boolean = false

    /**
     * 图片本地文件路径（包含本地路径时使用）
     */
    var imageLocalPath: String? = null

    /*
    AI模型类型
     */
    var aiModelType: String? = null

    /**
     * AI消息
     */
    var aiMessage: String? = null

    /*
        时间
     */
    var timestamp: Long = 0

    /**
     * Refreshed only by the date setter; assigning timestamp directly leaves this string as it
     * was.
     */
    var dateTimeString: String? = null

    var date: Date
        get() = Date(timestamp)
        set(date) {
            timestamp = date.time
            //更新日期格式
            dateTimeString =long2YMDHM(date.time)
        }


    companion object {
        const val LIKE_STATUS_NONE = 0
        const val LIKE_STATUS_LIKE = 1
        const val LIKE_STATUS_DISLIKE = -1

    }

    /**
     * 将毫秒时间转换为格式为"yyyy-MM-dd HH:mm"的字符串
     */
    private fun long2YMDHM(t: Long): String {
        // A new formatter is built on each call, and the pattern gives minute precision in the
        // device's default time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
        return formatter.format(Date(t))
    }
}
