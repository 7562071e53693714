package com.daltenix.eyeEar.interfaces

import com.daltenix.eyeEar.data.QMusicProtocol
import com.tencent.qqmusic.third.api.contract.Data

/**
 * QQ Music playback events; every one has an empty default, so a listener overrides what it needs.
 */
interface IQMusicCallback {
    fun onMusicSongChanged(songItem: Data.Song) {}
    fun onStartPlay() {}
    fun onPlayRefresh(playModel: QMusicProtocol?) {}
    fun onPlay(playModel: QMusicProtocol?) {}
    fun onPause(playModel: QMusicProtocol?) {}
    fun onStop() {}
    fun onSongEnd(playModel: QMusicProtocol?) {}
    fun onError(p0: Int, p1: String?) {}
    fun onProgress(position: Double, duration: Double) {}
    fun onExecuteFail() {}
    fun onQuit() {}
}
