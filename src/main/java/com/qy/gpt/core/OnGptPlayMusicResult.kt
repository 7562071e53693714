package com.qy.gpt.core

import android.util.Log
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.AIChatMessageBean

/**
 * AI 推荐播放音乐结果：更新当前 AI message 为音乐卡片，通知刷新 UI 并保存数据库
 */
internal fun onGptPlayMusicResult(musicPlayResult: MusicPlayResult, qidNorm: String) {
    // A missing duration is stored as 0.
    val duration = musicPlayResult.duration ?: 0L
    val musicCard = ConversationModel.MusicItem.MusicCard(
        songTitle = musicPlayResult.songName,
        songSubtitle = musicPlayResult.albumName,
        artist = musicPlayResult.singerName,
        coverUrl = musicPlayResult.coverUrl,
        duration = duration
    )
    val aiIndex = ChatController.conversations.indexOfLast { it.qid == qidNorm && it.role.isAI() }
    Log.d("GPT", ":CHAT onGptPlayMusicResult aiIndex=$aiIndex qidNorm=$qidNorm")
    if (aiIndex != -1) {
        val newItem = ChatController.conversations[aiIndex].copy()
        val msg = newItem.message.ifBlank { "音乐播放中.." }
        newItem.setFinallyMessageWithAudio(msg, musicCard)
        ChatController.conversations[aiIndex] = newItem
        ChatController.notifyRefresh()
        // 音乐场景：立即入库
        val userMain = ChatController.conversations.find { it.role.isUser() && it.qid == qidNorm }
        // find returns the first AI entry while aiIndex is the last one. With one AI entry per qid
        // they are the same item.
        val aiMain = ChatController.conversations.find { it.role.isAI() && it.qid == qidNorm }
        if (userMain != null && aiMain != null) {
            val bean = AIChatMessageBean()
            bean.uid = MmkvSettingsUtils.getUserID()
            bean.mac = MmkvSettingsUtils.getMacAddress()
            // The record date comes from the AI entry here, not the user entry.
            bean.date = aiMain.date
            bean.qid = qidNorm
            bean.userMessage = userMain.message
            bean.aiMessage = aiMain.message.ifBlank { "音乐播放中.." }
            bean.containsAudio = false
            bean.containsImage = userMain.imageQid != null || !userMain.imageLocalPath.isNullOrBlank()
            bean.containsMusic = true
            bean.userInputType = userMain.role.rawType
            bean.aiModelType = aiMain.role.rawType
            bean.capabilityType = userMain.capabilityType
            val saved = bean.save()
            Log.d("GPT", ":CHAT onGptPlayMusicResult saved=$saved qid=${bean.qid}")
        }
    } else {
        // 无 AI 占位：更新最后一条音乐卡片
        Log.d("GPT", ":CHAT onGptPlayMusicResult aiIndex==-1, updateLastMusicCard")
        // No AI entry for this qid, so no record is saved.
        ChatController.updateLastMusicCard(musicCard)
    }
    // The music intent flag is cleared on both branches.
    ChatController.setMusicIntentActive(false)
}
