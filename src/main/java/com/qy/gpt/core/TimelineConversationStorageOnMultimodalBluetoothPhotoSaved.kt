package com.qy.gpt.core

import android.util.Log

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.AIChatMessageItemBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageItemDB

import java.io.File
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 多模态蓝牙拍照保存后：若该 qid 已有可复用的 user 行，则只补上图片路径 / containsImage；
 * 否则新建一条 user 行。随后按需追加 AI 占位，刷新界面，并读取图片发起识别请求。
 */
internal fun onMultimodalBluetoothPhotoSaved(prompt: String, path: String) {
    // Upper-cased with Locale.US so the key does not vary with device locale; with no pending
    // photo qid a fresh UUID is used, so no earlier row can match.
    val qid = (TimelineConversationStorage.pendingPhotoQid ?: UUID.randomUUID().toString()).uppercase(Locale.US)
    val effectivePrompt = prompt.ifEmpty { TimelineConversationStorage.pendingPhotoPrompt ?: "" }
    // Pending photo state is cleared up front so a later photo cannot pick up this qid or prompt
    // again.
    TimelineConversationStorage.pendingPhotoQid = null
    TimelineConversationStorage.pendingPhotoPrompt = null
    val file = File(path)
    val fileName = file.name

    // 陈旧 qid 检测：没有待补齐的 user 行时，若内存中该 qid 的 user 不是最后一条 user，
    // 或该 qid 已有完成的 AI 回复，则不复用旧记录
    val pendingUserId = TimelineConversationStorage.pendingUserIdByQid[qid]
    val inMemUser = TimelineConversationStorage.inMemoryUser(qid)
    val lastConv = TimelineConversationStorage.conversations.lastOrNull { it.role.isUser() }
    // Stale when no speech row awaits this qid and its in-memory user row is no longer the last
    // user row.
    val isStaleReuse = pendingUserId == null && inMemUser != null && lastConv != null && inMemUser.id != lastConv.id
    // An AI row with status 1 is a finished reply, so a qid that already got one is not reused.
    val isStalePairedQid = pendingUserId == null && TimelineConversationStorage.conversations.any {
        it.qid == qid && it.role.isAI() && it.status == 1
    }
    if (isStaleReuse || isStalePairedQid) {
        Log.d("GPT/TL", "onMultimodalBluetoothPhotoSaved stale-detach qid=$qid " +
                "reason=${if (isStaleReuse) "notLastUser" else "finishedAiExists"} " +
                "staleUser=${inMemUser?.id} lastUser=${lastConv?.id}")
    }
    val useStaleCtx = isStaleReuse || isStalePairedQid
    val userId: Long? = if (useStaleCtx) {
        null
    } else {
        pendingUserId ?: inMemUser?.id
    }
    // In a stale context the old AI row is ignored as well, so a fresh placeholder is appended
    // below.
    val pendingAiId = if (useStaleCtx) null else TimelineConversationStorage.pendingAiIdByQid[qid]

    // 优先复用已有的 user 行
    if (userId != null) {
        AIChatMessageItemDB.updateById(
            userId,
            imageLocalPath = fileName,
            containsImage = true
        )
        TimelineConversationStorage.updateInMemoryById(userId) {
            it.imageLocalPath = fileName
            // Existing text is kept; the prompt only fills a blank message.
            it.setFinallyMessageWithImageQid(
                it.message.ifBlank { effectivePrompt },
                qid
            )
        }
        Log.d(
            "GPT/TL", "onMultimodalBluetoothPhotoSaved reuse user=$userId " +
                    "aiPending=$pendingAiId qid=$qid prompt=\"$effectivePrompt\""
        )
    } else {
        // 没有可复用的 user 行时新建一条
        val now = System.currentTimeMillis()
        val userPo = AIChatMessageItemBean().apply {
            this.uid = MmkvSettingsUtils.getUserID()
            this.mac = MmkvSettingsUtils.getMacAddress()
            this.qid = qid
            this.role = 0
            this.userInputType = GPTProtocols.UserInputType.WATCH.rawType
            this.message = effectivePrompt
            this.imageLocalPath = fileName
            this.containsImage = true
            this.capabilityType = CapabilityType.MULTIMODAL
            // Created complete (status 1) because the prompt and image are both known here.
            this.status = 1
            this.timestampMillis = now
        }
        val saved = AIChatMessageItemDB.save(userPo)
        TimelineConversationStorage.appendModel(
            ConversationModel(
                role = GPTProtocols.Role.User(GPTProtocols.UserInputType.WATCH),
                qid = qid,
                createTime = Date(now),
                capabilityType = CapabilityType.MULTIMODAL
            ).apply {
                id = saved
                this.status = 1
                setFinallyMessageWithImageQid(effectivePrompt, qid)
                this.imageLocalPath = fileName
            }
        )
    }

    // 该 qid 还没有待回复的 AI 行时追加一条占位
    if (pendingAiId == null) {
        TimelineConversationStorage.appendPendingAi(qid, CapabilityType.MULTIMODAL)
    }
    TimelineConversationStorage.notifyRefresh(true)

    // 读取图片并发起识别请求；提示为空时使用默认提问
    runCatching {
        // Any exception from reading the file or sending the request is swallowed by runCatching.
        // A missing file only logs, and the AI placeholder stays pending.
        if (file.exists() && file.isFile) {
            val bytes = file.readBytes()
            GPTCentral.photoRecognition(qid)
            GPTCentral.requestToRespond(
                text = effectivePrompt.ifEmpty { "介绍一下图片里的内容？" },
                imageData = bytes,
                autoSave = true
            )
        } else {
            Log.w("GPT/TL", "onMultimodalBluetoothPhotoSaved: file not found path=$path")
        }
    }
}
