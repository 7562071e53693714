package com.qy.gpt.core

import android.util.Log
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.common.CapabilityType
import java.util.Date
import java.util.UUID

/**
 * Finishes the user turn for qid and makes sure an AI reply slot follows it.
 */
internal fun chatControllerOnUserSpeechFinish(message: String, qid: String) {
    var index = ChatController.conversations.indexOfFirst { it.qid == qid }
    // A blank result with no turn for qid tries to rebind the latest pending photo turn to qid,
    // then looks up its user entry.
    if (index == -1 && message.isBlank()) {
        val reboundByPending = ChatController.bindLatestPendingPhotoConversation(qid)
        if (reboundByPending) {
            index = ChatController.conversations.indexOfFirst { it.qid == qid && it.role.isUser }
        }
    }
    if (index == -1) {
        ChatController.conversations.add(
            ConversationModel(
                GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
                qid, Date(), CapabilityType.MULTIMODAL
            ).also { it.setFinallyMessageWithImageQid(message, null) }
        )
        // The capability is copied from the last element, which is the user turn just added.
        ChatController.conversations.add(
            ConversationModel(
                GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
                qid, Date(), ChatController.conversations[ChatController.conversations.size - 1].capabilityType
            )
        )
        ChatController.startAIResponseTimeoutTimer(qid)
        ChatController.notifyRefresh(true)
    } else {
        val talk: ConversationModel = ChatController.conversations[index]
        // For a photo turn with blank speech, the user turn is left as is, at most one AI slot is
        // added, and no timeout starts.
        if (talk.role.isUser && message.isBlank() && !talk.imageLocalPath.isNullOrBlank()) {
            val aiIndex = ChatController.conversations.indexOfLast { it.qid == qid && it.role.isAI }
            if (aiIndex == -1) {
                ChatController.conversations.add(
                    index + 1,
                    ConversationModel(
                        GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
                        qid, Date(), talk.capabilityType
                    )
                )
            }
            ChatController.notifyRefresh(true)
            return
        }
        if (talk.role.isUser && talk.message.isNotEmpty() && talk.message != message) {
            // The user turn already holds a different message: start a new turn under a fresh qid
            val newQid = UUID.randomUUID().toString().uppercase()
            Log.d("GPT", "onUserSpeechFinish existing msg not empty, create new qid=$newQid oldQid=$qid")

            // Order matters: the old AI entry is taken out and re-added after the new user turn,
            // then the fresh AI slot is appended last.
            val oldAiIndex = ChatController.conversations.indexOfLast { it.qid == qid && it.role.isAI }
            val oldAiConversation = if (oldAiIndex != -1) {
                ChatController.conversations.removeAt(oldAiIndex)
            } else {
                null
            }
            ChatController.conversations.add(
                ConversationModel(
                    GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
                    newQid, Date(), talk.capabilityType
                ).also { it.setFinallyMessageWithImageQid(message, null) }
            )
            if (oldAiConversation != null) {
                ChatController.conversations.add(oldAiConversation)
            }

            ChatController.conversations.add(
                ConversationModel(
                    GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
                    newQid, Date(), talk.capabilityType
                )
            )
            ChatController.startAIResponseTimeoutTimer(newQid)
            ChatController.notifyRefresh(true)
        } else {
            // Here the message is empty or unchanged, so the existing turn is overwritten in
            // place.
            talk.setFinallyMessageWithImageQid(message, null)
            ChatController.conversations[index] = talk
            // The AI slot is inserted right after its user turn, so the pair stays adjacent even
            // when later turns exist.
            ChatController.conversations.add(
                index + 1,
                ConversationModel(
                    GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(GPTCentral.currentModel?.rawType ?: "")),
                    qid, Date(), ChatController.conversations[index].capabilityType
                )
            )
            ChatController.startAIResponseTimeoutTimer(qid)
            ChatController.notifyRefresh(true)
        }
    }
}
