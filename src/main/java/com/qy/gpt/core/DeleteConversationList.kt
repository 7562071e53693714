package com.qy.gpt.core

import com.qy.litepal.common.CapabilityType
import com.qy.litepal.db.AIChatMessageItemDB

/**
 * 删除指定能力类型的全部会话数据。
 */
internal suspend fun deleteConversationList(capabilityType: CapabilityType) {
    AIChatMessageItemDB.deleteAll(capabilityType)
    TimelineConversationStorage.conversations.removeAll { it.capabilityType == capabilityType }
    // Pending maps are cleared for every capability type, not just the deleted one.
    TimelineConversationStorage.pendingUserIdByQid.clear()
    TimelineConversationStorage.pendingAiIdByQid.clear()
    TimelineConversationStorage.notifyRefresh()
}
