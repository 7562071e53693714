/*
 * Reads and writes paired question-and-answer conversation records in LitePal, one
 * AIChatMessageBean per qid. Every query and delete is limited to the user id and device MAC
 * currently stored in MMKV. All of them except deleteChatByQid are also limited to a capability
 * type, so rows written for another user, device or capability stay out of view. insert first
 * creates a record with no messages, and updateFields later fills it by looking it up by qid.
 */
package com.qy.litepal.db

import android.content.ContentValues

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.AIChatMessageBean
import com.qy.litepal.common.CapabilityType

import org.litepal.LitePal
import java.util.Date

object AIChatMessageDB {

    fun queryAllConversations(
        maxCount: Int = 20,
        capabilityType: CapabilityType = CapabilityType.CHAT
    ): List<AIChatMessageBean> {
        // Takes the newest maxCount rows, then reverses them so the caller gets them oldest first.
        // For example, with 25 rows and maxCount 20, rows 6 to 25 come back in ascending order.
        return LitePal.where(
            "uid = ? and mac = ? and capabilitytypevalue = ?",
            MmkvSettingsUtils.getUserID(),
            MmkvSettingsUtils.getMacAddress(),
            capabilityType.value.toString()
        )
            .order("timestamp desc")
            .limit(maxCount)
            .find(AIChatMessageBean::class.java)
            .reversed()
    }

    fun deleteChatByQid(qid: String) {
        // No capability filter is applied, so the qid's records are removed for every capability
        // type.
        LitePal.deleteAll(
            AIChatMessageBean::class.java,
            "uid = ? and mac = ? and qid = ?",
            MmkvSettingsUtils.getUserID(),
            MmkvSettingsUtils.getMacAddress(),
            qid
        )
    }

    fun findByQid(qid: String, capabilityType: CapabilityType): AIChatMessageBean? {
        // Returns null when nothing matches. If several rows share the qid, findFirst returns just
        // one of them.
        return LitePal.where(
            "uid = ? and mac = ? and qid = ? and capabilitytypevalue = ?",
            MmkvSettingsUtils.getUserID(),
            MmkvSettingsUtils.getMacAddress(),
            qid,
            capabilityType.value.toString()
        ).findFirst(AIChatMessageBean::class.java)
    }

    /**
     * 新建当前用户、当前设备的一条会话记录，时间为现在；问答内容随后由 updateFields 写入。
     */
    fun insert(qid: String, capabilityType: CapabilityType): Boolean {
        return AIChatMessageBean().apply {
            uid = MmkvSettingsUtils.getUserID()
            mac = MmkvSettingsUtils.getMacAddress()
            this.qid = qid
            this.capabilityType = capabilityType
            date = Date()
        }.save()
    }

    /**
     * 按 qid 更新传入的字段，null 表示不更新；没有该记录时返回 false。
     * userHasVoice 记在 containsAudio，aiBasicMessage 记在 aiMessage；表中没有 AI 语音列，aiHasVoice 不保存。
     */
    fun updateFields(
        qid: String,
        userMessage: String? = null,
        userHasVoice: Boolean? = null,
        aiHasVoice: Boolean? = null,
        aiBasicMessage: String? = null,
        containsMusic: Boolean? = null,
        capabilityType: CapabilityType = CapabilityType.CHAT
    ): Boolean {
        // The lookup also filters on capabilityType, so a record saved as MULTIMODAL is not found
        // under the default CHAT, and false is returned. After that, only non-null arguments
        // change the bean.
        val bean = findByQid(qid, capabilityType) ?: return false
        if (userMessage != null) bean.userMessage = userMessage
        if (userHasVoice != null) bean.containsAudio = userHasVoice
        if (aiBasicMessage != null) bean.aiMessage = aiBasicMessage
        if (containsMusic != null) bean.containsMusic = containsMusic
        return bean.save()
    }

    fun updateFavoriteLikeById(id: Long, isFavorite: Boolean? = null, likeStatus: Int? = null): Int {
        // Returns 0 without touching the database for an id of 0 or less, or when both arguments
        // are null. Otherwise it returns LitePal's count of updated rows, which is at most one
        // because the match is by id.
        if (id <= 0) return 0
        if (isFavorite == null && likeStatus == null) return 0
        // ContentValues writes false and 0 exactly as given, which a model-based LitePal update
        // would skip as default values.
        val values = ContentValues().apply {
            if (isFavorite != null) {
                put("isFavorite", isFavorite)
            }
            if (likeStatus != null) {
                put("likeStatus", likeStatus)
            }
        }
        if (values.size() == 0) return 0
        return LitePal.update(AIChatMessageBean::class.java, values, id)
    }

    fun deleteAll(capabilityType: CapabilityType = CapabilityType.CHAT) {
        LitePal.deleteAll(
            AIChatMessageBean::class.java,
            "uid = ? and mac = ? and capabilitytypevalue = ?",
            MmkvSettingsUtils.getUserID(),
            MmkvSettingsUtils.getMacAddress(),
            capabilityType.value.toString()
        )
    }
}
