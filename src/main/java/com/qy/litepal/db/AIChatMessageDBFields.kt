package com.qy.litepal.db

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.AIChatMessageBean
import com.qy.litepal.common.CapabilityType
import java.util.Date

/**
 * The PAIRED row writes ChatController's inline variant makes: a row opened when the user starts
 * speaking, then filled field by field. Like the queries above, they act on the current user id and
 * device MAC from MMKV.
 */
fun AIChatMessageDB.insert(qid: String, capabilityType: CapabilityType): Boolean {
    return AIChatMessageBean().apply {
        uid = MmkvSettingsUtils.getUserID()
        mac = MmkvSettingsUtils.getMacAddress()
        this.qid = qid
        date = Date()
        this.capabilityType = capabilityType
    }.save()
}

/**
 * Sets the given fields of the row for qid; null leaves a field as it is. The bean has no column
 * for the AI's voice, so aiHasVoice is not stored. Returns false when there is no such row.
 */
fun AIChatMessageDB.updateFields(
    qid: String,
    userMessage: String? = null,
    userHasVoice: Boolean? = null,
    aiHasVoice: Boolean? = null,
    aiBasicMessage: String? = null,
    containsMusic: Boolean? = null,
    capabilityType: CapabilityType = CapabilityType.CHAT,
): Boolean {
    val bean = findByQid(qid, capabilityType) ?: return false
    userMessage?.let { bean.userMessage = it }
    userHasVoice?.let { bean.containsAudio = it }
    aiBasicMessage?.let { bean.aiMessage = it }
    containsMusic?.let { bean.containsMusic = it }
    return bean.save()
}
