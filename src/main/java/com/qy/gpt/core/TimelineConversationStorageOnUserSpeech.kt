package com.qy.gpt.core

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.AIChatMessageItemBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageItemDB

import java.util.Date

/**
 * 手表语音输入：先写入一条空消息、status=0 的 user 行，并记下它的 id 以便后续补全。
 */
internal fun onUserSpeech(qidNorm: String, capabilityType: CapabilityType) {
    // Runs before this row is saved, so the new row is never affected by it.
    TimelineConversationStorage.failOrphanPendings(qidNorm)
    val now = System.currentTimeMillis()
    val userPo = AIChatMessageItemBean().apply {
        this.uid = MmkvSettingsUtils.getUserID()
        this.mac = MmkvSettingsUtils.getMacAddress()
        this.qid = qidNorm
        this.role = 0
        this.userInputType = GPTProtocols.UserInputType.WATCH.rawType
        this.message = ""
        this.capabilityType = capabilityType
        // Status 0 with an empty message marks the row as waiting to be completed.
        this.status = 0
        this.timestampMillis = now
    }
    val userId = AIChatMessageItemDB.save(userPo)
    // Lets onMultimodalBluetoothPhotoSaved reuse this row and skip its stale check for the qid.
    TimelineConversationStorage.pendingUserIdByQid[qidNorm] = userId
    val model = ConversationModel(
        role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
        qid = qidNorm,
        createTime = Date(now),
        capabilityType = capabilityType
    ).apply {
        id = userId
        status = 0
    }
    TimelineConversationStorage.appendModel(model)
    // No AI placeholder is appended here, unlike keyboard input.
    TimelineConversationStorage.notifyRefresh(true)
}
