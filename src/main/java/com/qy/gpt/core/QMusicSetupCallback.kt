/*
 * Fallback music callback that GPTCentral.qMusicSetup delegates to for events it does not handle
 * itself, here the song-changed event. On the main thread it reports the new song to
 * ChatController as a successful play result. It reuses the one-shot pendingMusicQid set by a next
 * or previous command, or else creates a new UUID. While a play command is still waiting for its
 * own search result, it stays silent.
 */
package com.qy.gpt.core

import android.os.Handler
import android.os.Looper
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.tencent.qqmusic.third.api.contract.Data
import java.util.UUID

internal class QMusicSetupCallback : IQMusicCallback {
    override fun onMusicSongChanged(songItem: Data.Song) {
        ECLog("onMusicSongChanged: mid=${songItem.mid} title=${songItem.title} isMusicIntentActive=${ChatController.isMusicIntentActive}")
        
        Handler(Looper.getMainLooper()).post {
            try {
                // 如果音乐意图正在进行中，不回调，由意图的回调处理。
                if (ChatController.isMusicIntentActive && ChatController.pendingMusicQid == null) {
                    ECLog("onMusicSongChanged suppressed: play intent active, callback will handle")
                    return@post
                }

                val songInfo = MusicPlayResult(
                    mid = songItem.mid,
                    songName = songItem.title,
                    albumName = songItem.album?.title,
                    coverUrl = songItem.album?.coverUri,
                    singerName = songItem.singer?.title,
                    duration = songItem.duration,
                )
                
                // 一次性的：如果是启动播放的 qid 就复用。如果不是，新建一个。
                val actualQid = ChatController.pendingMusicQid ?: UUID.randomUUID().toString()
                // Cleared so that later changes, such as moving to the next song in the list, get
                // new qids.
                ChatController.pendingMusicQid = null
                
                ChatController.onGptPlayMusicResult(actualQid, true, null, songInfo)
            } catch (e: Exception) {
                ECELog("onMusicSongChanged parse error: $e")
            }
        }
    }
}
