package com.qy.gpt.core

import android.util.Log
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.AIChatMessageBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageDB
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 处理手表端拍照完成，照片已保存至本地
 *
 * 1. 生成 qid（沿用待定 qid，或新建）
 * 2. 将文件名写入 user ConversationModel 的 imageLocalPath
 * 3. 补建 AI ConversationModel 占位节点（待回复填充）
 * 4. 持久化到 LitePal
 * 5. 读取本地文件二进制 → 发送给云端识别
 */
internal fun handleMultimodalBluetoothPhotoSaved(
    prompt: String,
    localImagePath: String,   //文件夹 + 文件名（含后缀）
) {
    // 1. 确定 qid
    val pendingQid = ChatController.pendingPhotoQid ?: UUID.randomUUID().toString()
    // Uppercased with Locale.US so the result does not depend on the device locale. Every lookup
    // below uses this form.
    val qid = pendingQid.uppercase(Locale.US)

    // prompt 为空时退化为 pendingPhotoPrompt
    val effectivePrompt = prompt.ifEmpty { ChatController.pendingPhotoPrompt ?: "" }

    // Cleared once read so a later photo cannot reuse this qid or prompt.
    ChatController.pendingPhotoQid = null
    ChatController.pendingPhotoPrompt = null

    // 完整路径用于读文件，文件名用于展示与持久化
    val file = File(localImagePath)
    // Only the file name is shown and stored; the full path is used just for reading the file.
    val imageFileName = file.name

    // 2. 写入 user 节点的 imageLocalPath
    val userIdx = ChatController.conversations.indexOfFirst {
        it.qid == qid && it.role.isUser()
    }
    if (userIdx != -1) {
        val old = ChatController.conversations[userIdx]
        // The node is replaced with an edited copy and the original object is left unchanged.
        val copy = old.copy()
        copy.setFinallyMessageWithImageQid(old.message, qid)
        copy.imageLocalPath = imageFileName
        ChatController.conversations[userIdx] = copy
    } else {
        // 若 mic 未提前插入 user 节点，补建
        val user = ConversationModel(
            role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
            qid = qid,
            date = Date(),
            capabilityType = CapabilityType.MULTIMODAL
        ).apply {
            setFinallyMessageWithImageQid("", qid)
            imageLocalPath = imageFileName
        }
        ChatController.conversations.add(user)
    }

    // 3. 补建 AI 占位节点
    val aiIdx = ChatController.conversations.indexOfFirst {
        it.qid == qid && it.role.isAI()
    }
    if (aiIdx == -1) {
        val modelType = GPTCentral.currentModel?.rawType.orEmpty()
        val ai = ConversationModel(
            role = GPTProtocols.Role.AI(GPTProtocols.AIModelType.fromType(modelType)),
            qid = qid,
            date = Date(),
            capabilityType = CapabilityType.MULTIMODAL
        )
        ChatController.conversations.add(ai)
    }

    // 4. 持久化到 LitePal
    val litepalModel = AIChatMessageDB.findByQid(qid, CapabilityType.MULTIMODAL)
        ?: AIChatMessageBean().apply {
            uid = MmkvSettingsUtils.getUserID()
            mac = MmkvSettingsUtils.getMacAddress()
            date = Date()
            this.qid = qid
            aiMessage = ""
            containsAudio = false
            containsMusic = false
            capabilityType = CapabilityType.MULTIMODAL
        }
    litepalModel.imageLocalPath = imageFileName
    litepalModel.containsImage = true
    // type 字段优先取 conversations 节点，缺失时保留原值
    val userConvForType = ChatController.conversations.firstOrNull { it.qid == qid && it.role.isUser() }
    val aiConvForType   = ChatController.conversations.firstOrNull { it.qid == qid && it.role.isAI() }
    // Keeps the stored type when no matching node is found.
    litepalModel.userInputType = userConvForType?.role?.rawType ?: litepalModel.userInputType
    litepalModel.aiModelType   = aiConvForType?.role?.rawType   ?: litepalModel.aiModelType
    ChatController.notifyRefresh(true)
    // Stores the prompt even if it is empty; the default question sent below is never saved.
    litepalModel.userMessage = effectivePrompt
    val saved = litepalModel.save()
    Log.d("GPT", "onMultimodalBluetoothPhotoSaved saved=$saved qid=$qid path=$localImagePath bean.userMessage=${litepalModel.userMessage}")

    // 5. 读本地文件 → 发送
    runCatching {
        if (file.exists() && file.isFile) {
            val bytes = file.readBytes()

            GPTCentral.photoRecognition(qid)

            GPTCentral.requestToRespond(
                message = effectivePrompt.ifEmpty { "介绍一下图片里的内容？" },
                imageData = bytes,
                waitForFullResponse = true
            )
        } else {
            // For a missing file only a warning is logged: the nodes and the row remain, but no
            // request is sent.
            Log.w("GPT", "onMultimodalBluetoothPhotoSaved: file not found path=$localImagePath")
        }
    }
}
