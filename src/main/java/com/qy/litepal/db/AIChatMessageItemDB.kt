/*
 * Stores chat history as one AIChatMessageItemBean row per message: role 0 for the user side and
 * role 1 for the AI side, grouped by qid. Queries, counts and deletes are limited to the MMKV user
 * id and device MAC. All of them except deleteByQid are also limited to a capability type. Items
 * are created through save and changed later by id. migrateFromPairedIfEmpty turns the older
 * paired AIChatMessageBean records into this form, and it uses countAll to skip the work once
 * items exist.
 */
package com.qy.litepal.db

import android.content.ContentValues
import android.util.Log

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.AIChatMessageBean
import com.qy.litepal.bean.AIChatMessageItemBean
import com.qy.litepal.common.CapabilityType

import org.litepal.LitePal

object AIChatMessageItemDB {

    /**
     * 升序返回（最新在底部）。
     */
    fun queryAllMessages(
        maxCount: Int = 40,
        capabilityType: CapabilityType = CapabilityType.CHAT
    ): List<AIChatMessageItemBean> {
        // Sorts newest first, with id breaking ties, so rows that share a timestamp are cut at
        // maxCount in a stable order. The page is then reversed so the result is oldest first.
        return LitePal.where(
            "uid = ? and mac = ? and capabilitytypevalue = ?",
            MmkvSettingsUtils.getUserID(),
            MmkvSettingsUtils.getMacAddress(),
            capabilityType.value.toString()
        ).order("timestamp desc, id desc").limit(maxCount)
            .find(AIChatMessageItemBean::class.java)
            .reversed()
    }

    fun save(bean: AIChatMessageItemBean): Long {
        // save runs inside the log message before rowId is read. The insert happens here, and its
        // success flag is only logged, never returned.
        Log.d("GPT/TL",
            "AIChatMessageItemDB.save ok=" + bean.save() +
                " rowId=" + bean.rowId +
                " role=" + bean.role + " capType=" + bean.capabilityTypeValue +
                " uid=" + bean.uid + " mac=" + bean.mac +
                " qid=" + bean.qid + " ts=" + bean.timestamp +
                " status=" + bean.status)
        return bean.rowId
    }

    fun findById(id: Long): AIChatMessageItemBean? {
        // Returns null when no row has this id.
        return LitePal.find(AIChatMessageItemBean::class.java, id)
    }

    /**
     * 按 id 只更新传入的字段。null 表示不更新该列。
     */
    fun updateById(
        id: Long,
        message: String? = null,
        status: Int? = null,
        musicInfoJson: String? = null,
        containsMusic: Boolean? = null,
        aiModelType: String? = null,
        imageLocalPath: String? = null,
        containsImage: Boolean? = null
    ): Int {
        // A fresh bean is used only to carry values. LitePal's update(id) writes the fields that
        // differ from their defaults plus any named in setToDefault, so null arguments leave their
        // columns untouched.
        val item = AIChatMessageItemBean()
        if (message != null) item.message = message
        if (status != null) item.status = status
        // A status of 0 matches the default, which update would otherwise skip, so setToDefault
        // forces it to be written. The false checks for containsMusic and containsImage below
        // follow the same rule.
        if (status == 0) item.setToDefault("status")
        if (musicInfoJson != null) item.musicInfoJson = musicInfoJson
        if (containsMusic != null) item.containsMusic = containsMusic
        if (containsMusic == false) item.setToDefault("containsMusic")
        if (aiModelType != null) item.aiModelType = aiModelType
        if (imageLocalPath != null) item.imageLocalPath = imageLocalPath
        if (containsImage != null) item.containsImage = containsImage
        if (containsImage == false) item.setToDefault("containsImage")
        // Returns the number of rows changed, which is 0 when the id does not exist.
        return item.update(id)
    }

    fun updateFavoriteLikeById(id: Long, isFavorite: Boolean? = null, likeStatus: Int? = null): Int {
        if (id <= 0) return 0
        if (isFavorite == null && likeStatus == null) return 0
        // ContentValues writes false and 0 as given, which a model-based update would skip.
        val values = ContentValues().apply {
            if (isFavorite != null) {
                put("isFavorite", isFavorite)
            }
            if (likeStatus != null) {
                put("likeStatus", likeStatus)
            }
        }
        if (values.size() == 0) return 0
        return LitePal.update(AIChatMessageItemBean::class.java, values, id)
    }

    fun findByQid(qid: String, capabilityType: CapabilityType): List<AIChatMessageItemBean> {
        // Puts user rows (role 0) before AI rows (role 1), ordered by id within each role.
        return LitePal.where(
            "uid = ? and mac = ? and qid = ? and capabilitytypevalue = ?",
            MmkvSettingsUtils.getUserID(),
            MmkvSettingsUtils.getMacAddress(),
            qid,
            capabilityType.value.toString()
        ).order("role asc, id asc")
            .find(AIChatMessageItemBean::class.java)
    }

    fun countAll(capabilityType: CapabilityType): Int {
        return LitePal.where(
            "uid = ? and mac = ? and capabilitytypevalue = ?",
            MmkvSettingsUtils.getUserID(),
            MmkvSettingsUtils.getMacAddress(),
            capabilityType.value.toString()
        ).count(AIChatMessageItemBean::class.java)
    }

    fun deleteAll(capabilityType: CapabilityType = CapabilityType.CHAT) {
        LitePal.deleteAll(
            AIChatMessageItemBean::class.java,
            "uid = ? and mac = ? and capabilitytypevalue = ?",
            MmkvSettingsUtils.getUserID(),
            MmkvSettingsUtils.getMacAddress(),
            capabilityType.value.toString()
        )
    }

    fun deleteByQid(qid: String) {
        // No capability filter is applied, so the qid's items go for every capability type.
        LitePal.deleteAll(
            AIChatMessageItemBean::class.java,
            "uid = ? and mac = ? and qid = ?",
            MmkvSettingsUtils.getUserID(),
            MmkvSettingsUtils.getMacAddress(),
            qid
        )
    }

    /**
     * 迁移：新表为空时，把旧表 `AIChatMessageBean` 中的历史数据拆成两条 `AIChatMessageItemBean` 写入。
     * 仅当 items 表对应 capabilityType 没有任何数据时执行。
     * @return 写入的 items 行数；如已迁移/无旧数据，返回 0。
     */
    fun migrateFromPairedIfEmpty(capabilityType: CapabilityType): Int {
        // Any existing item for this capability means nothing is copied, so the migration does not
        // run again and existing messages are never duplicated.
        if (countAll(capabilityType) > 0) return 0
        val uid = MmkvSettingsUtils.getUserID()
        val mac = MmkvSettingsUtils.getMacAddress()
        // Old records are read oldest first, so the new rows receive ids in chronological order.
        val olds = LitePal.where(
            "uid = ? and mac = ? and capabilitytypevalue = ?",
            uid,
            mac,
            capabilityType.value.toString()
        ).order("timestamp asc").find(AIChatMessageBean::class.java)
        if (olds.isEmpty()) return 0

        var inserted = 0
        olds.forEach { oldBean ->
            val oldQid = oldBean.qid ?: return@forEach
            val base = oldBean.timestamp
            val legacyUserText = oldBean.userMessage
            val legacyAiText = oldBean.aiMessage
            // A user item is written when there is text, an image flag or an image path, so a
            // question made only of an image still appears.
            val hasUser = !legacyUserText.isNullOrEmpty() ||
                oldBean.containsImage ||
                !oldBean.imageLocalPath.isNullOrEmpty()

            if (hasUser) {
                val userItem = AIChatMessageItemBean().apply {
                    this.uid = uid
                    this.mac = mac
                    this.qid = oldQid
                    this.role = 0
                    this.message = legacyUserText
                    this.imageLocalPath = oldBean.imageLocalPath
                    this.audioQid = null
                    this.userInputType = oldBean.userInputType
                    this.capabilityType = capabilityType
                    this.status = 1
                    this.containsAudio = oldBean.containsAudio
                    this.containsImage = oldBean.containsImage
                    this.timestampMillis = base
                }
                userItem.save()
                inserted++
            }
            // An AI item needs text or music. A record with neither yields only the user item, or
            // nothing at all when the user side is also empty.
            if (!legacyAiText.isNullOrEmpty() || oldBean.containsMusic) {
                val aiItem = AIChatMessageItemBean().apply {
                    this.uid = uid
                    this.mac = mac
                    this.qid = oldQid
                    this.role = 1
                    this.message = legacyAiText
                    this.imageLocalPath = null
                    this.audioQid = null
                    this.aiModelType = oldBean.aiModelType
                    this.capabilityType = capabilityType
                    this.status = 1
                    this.containsMusic = oldBean.containsMusic
                    this.timestampMillis = base + 1  // +1 保证同一 qid 内 ai 排在 user 之后
                }
                aiItem.save()
                inserted++
            }
        }
        // For example, three old records that each have user text and AI text return 6.
        return inserted
    }
}
