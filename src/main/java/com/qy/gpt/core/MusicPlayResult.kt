package com.qy.gpt.core

/**
 * 播放歌曲的时候返回的数据
 * @param mid 歌曲ID
 */
data class MusicPlayResult(
    val mid: String?,
    val songName: String?,
    val albumName: String?,
    val coverUrl: String?,
    val singerName: String?,
    val duration: Long?
)
