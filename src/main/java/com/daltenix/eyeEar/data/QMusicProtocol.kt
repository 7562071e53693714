package com.daltenix.eyeEar.data

import com.blankj.utilcode.util.GsonUtils

/**
 * What QQ Music reports with a play-state change: the current song and how it is shown.
 */
open class QMusicProtocol(val value: Value? = null) {
    data class Value(val currentSongInfo: List<SongInfo>? = null, val displayInfo: DisplayInfo? = null)

    data class SongInfo(val mid: String?, val duration: Int)

    data class DisplayInfo(val gId: String?, val title: String?) {
        fun toJson(): String = GsonUtils.toJson(this)
    }
}

class QMusicPlayModel(value: Value?) : QMusicProtocol(value)
