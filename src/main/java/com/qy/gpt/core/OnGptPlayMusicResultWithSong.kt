package com.qy.gpt.core

import com.qy.gpt.model.ConversationModel
import com.qy.litepal.db.AIChatMessageItemDB

/**
 * 播放结果（带歌曲信息）：更新歌曲卡片、状态并停止动画。
 */
internal suspend fun onGptPlayMusicResultWithSong(songInfo: MusicPlayResult, qidNorm: String) {
    // A missing duration is stored as 0.
    val musicCard = ConversationModel.MusicItem.MusicCard(
        songName = songInfo.songName,
        albumName = songInfo.albumName,
        singerName = songInfo.singerName,
        coverUrl = songInfo.coverUrl,
        duration = songInfo.duration ?: 0L
    )
    val aiModelInMemory = TimelineConversationStorage.inMemoryAi(qidNorm)
    // Falls back to the in-memory AI item's id when the pending entry was already removed.
    val id = TimelineConversationStorage.pendingAiIdByQid[qidNorm] ?: aiModelInMemory?.id

    if (id != null) {
        // Existing non-blank text is kept; otherwise the placeholder text is shown.
        val desc = aiModelInMemory?.message?.takeIf { it.isNotBlank() } ?: "音乐播放中.."
        AIChatMessageItemDB.updateById(
            id = id,
            message = desc,
            status = 1,
            musicCardJson = TimelineConversationStorage.musicCardJson(musicCard),
            isMusic = true
        )
        TimelineConversationStorage.updateInMemoryById(id) {
            it.setFinallyMessageWithAudio(desc, musicCard)
            it.status = 1
            it.waiting = false
        }
        TimelineConversationStorage.pendingAiIdByQid.remove(qidNorm)
        ChatController.setMusicIntentActive(false)
        TimelineConversationStorage.notifyRefresh()
    } else {
        // With no message to attach to, the card goes to updateLastMusicCard and no refresh is
        // sent.
        TimelineConversationStorage.updateLastMusicCard(musicCard)
        ChatController.setMusicIntentActive(false)
    }
}
