package com.qy.gpt.core

import android.util.Log
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageItemDB

/**
 * 从 DB 拉取当前 capabilityType 下最多 40 条消息，按时间（再按 id）正序
 * 转换为 [ConversationModel] 写入内存时间线。
 */
internal fun prepareConversationList(capabilityType: CapabilityType) {
    val migrated = AIChatMessageItemDB.migrateFromPairedIfEmpty(capabilityType)
    if (migrated > 0) {
        Log.d(
            "GPT/TL",
            "prepareConversationList migrated=$migrated capType=$capabilityType"
        )
    }
    // The total is logged beside the fetched count to show how many stored rows fall outside the
    // 40-row window.
    val totalCount = AIChatMessageItemDB.countAll(capabilityType)
    val list = AIChatMessageItemDB.queryAllMessages(limit = 40, capabilityType = capabilityType)
    Log.d(
        "GPT/TL",
        "prepareConversationList capType=$capabilityType uid=${MmkvSettingsUtils.getUserID()} " +
                "mac=${MmkvSettingsUtils.getMacAddress()} totalInDB=$totalCount fetched=${list.size}"
    )
    // Rows with equal timestamps are ordered by id, and a null id sorts as 0, ahead of any saved
    // row.
    val converted = list
        .map { TimelineConversationStorage.toConversationModel(it) }
        .sortedWith(compareBy<ConversationModel> { it.date.time }.thenBy { it.id ?: 0L })
    // The timeline is replaced, not merged, and lastResponseQid is reset along with it.
    TimelineConversationStorage.conversations.clear()
    TimelineConversationStorage.conversations.addAll(converted)
    TimelineConversationStorage.lastResponseQid = null
    TimelineConversationStorage.notifyRefresh(true)
}
