/*
 * A persisted record of one song's artist, title, cover URL, album and duration, each nullable and
 * unset by default.
 */
package com.qy.litepal.bean

/**
 * 歌曲元数据（按 uid+mac+qid 保存，见 MusicDB）
 */
class MusicBean : BaseDataSupport() {
    var uid: String? = null

    var mac: String? = null

    var qid: String? = null

    var artist: String? = null

    var song: String? = null

    var coverUrl: String? = null

    var album: String? = null

    var duration: Long? = null
}
