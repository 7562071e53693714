/*
 * Stores and looks up MusicBean song metadata keyed by user ID, mac and an upper-cased qid. Saving
 * a qid that already exists updates that row instead of adding a second one.
 */
package com.qy.litepal.db

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.MusicBean
import org.litepal.LitePal
import java.util.Locale

/**
 * 歌曲元数据持久化（按 uid+mac+qid 查找）。
 * 同 qid 再次保存时做覆盖更新。
 */
object MusicDB {

    /**
     * Locale.ROOT makes the case mapping the same on every device locale, so "ab12" and "AB12"
     * share one key.
     */
    private fun normQid(qid: String) = qid.uppercase(Locale.ROOT)

    fun saveMusic(
        qid: String,
        artist: String?,
        song: String?,
        coverUrl: String?,
        album: String?,
        duration: Long?,
    ) {
        // A blank qid is neither saved nor looked up.
        if (qid.isBlank()) return
        val uid = MmkvSettingsUtils.getUserID()
        val mac = MmkvSettingsUtils.getMacAddress()
        val normQid = normQid(qid)
        val existed = LitePal.where("uid = ? and mac = ? and qid = ?", uid, mac, normQid)
            .findFirst(MusicBean::class.java)
        // The key fields are set only on a new bean. A found row keeps its own key fields.
        val entity = existed ?: MusicBean().apply {
            this.uid = uid
            this.mac = mac
            this.qid = normQid
        }
        // All five fields are overwritten, so passing null clears a value that was stored before.
        entity.artist = artist
        entity.song = song
        entity.coverUrl = coverUrl
        entity.album = album
        entity.duration = duration
        entity.saveToDate()
    }

    fun queryMusicByQid(qid: String): MusicBean? {
        if (qid.isBlank()) return null
        val uid = MmkvSettingsUtils.getUserID()
        val mac = MmkvSettingsUtils.getMacAddress()
        val normQid = normQid(qid)
        return LitePal.where("uid = ? and mac = ? and qid = ?", uid, mac, normQid)
            .findFirst(MusicBean::class.java)
    }

    /**
     * Returns false for a blank qid, because queryMusicByQid returns null for it.
     */
    fun hasMusic(qid: String): Boolean = queryMusicByQid(qid) != null
}
