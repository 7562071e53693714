package com.qy.gpt.core

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.AIChatMessageItemBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageItemDB

import java.util.Date

/**
 * 用户键盘输入：写入一条已完成的 user 行，并追加待回复的 AI 占位。
 */
internal fun onUserInput(
    qidNorm: String,
    capabilityType: CapabilityType,
    message: String,
) {
    // Runs before the new rows exist, so it cannot touch the user row or placeholder added below.
    TimelineConversationStorage.failOrphanPendings(qidNorm)
    val now = System.currentTimeMillis()
    val userPo = AIChatMessageItemBean().apply {
        this.uid = MmkvSettingsUtils.getUserID()
        this.mac = MmkvSettingsUtils.getMacAddress()
        this.qid = qidNorm
        this.role = 0
        this.userInputType = GPTProtocols.UserInputType.KEYBOARD.rawType
        this.message = message
        this.capabilityType = capabilityType
        // Keyboard text is complete at once, so the row is saved with status 1 and no pending user
        // id is recorded.
        this.status = 1
        this.timestampMillis = now
    }
    val userId = AIChatMessageItemDB.save(userPo)
    val userModel = ConversationModel(
        role = GPTProtocols.Role.User(GPTProtocols.UserInputType.KEYBOARD),
        qid = qidNorm,
        createTime = Date(now),
        capabilityType = capabilityType
    ).apply {
        id = userId
        status = 1
        // Keyboard input carries no audio.
        setFinallyMessageWithAudio(message, null)
    }
    TimelineConversationStorage.appendModel(userModel)
    TimelineConversationStorage.appendPendingAi(qidNorm, capabilityType)
    TimelineConversationStorage.notifyRefresh(true)
}
