package com.qy.gpt.core

import com.qy.gpt.model.ConversationModel
import com.qy.litepal.common.CapabilityType
import java.util.Date

/**
 * 处理用户语音：插入手表端 user 节点
 */
internal fun handleUserSpeech(qid: String, type: CapabilityType) {
    val userConv = ConversationModel(
        role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
        qid = qid,
        date = Date(),
        capabilityType = type
    )
    // Always appends a new WATCH user node. The photo handler later finds it by qid and attaches
    // the image.
    ChatController.conversations.add(userConv)
    ChatController.notifyRefresh(true)
}
