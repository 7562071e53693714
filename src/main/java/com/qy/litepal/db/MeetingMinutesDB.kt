/*
 * Reads and deletes meeting-minutes records through LitePal, limited to rows whose mac equals
 * MmkvSettingsUtils.getMacAddress(). Parent MeetingMinutesBean rows are read first. Their
 * MeetingMinutesItemBean children are then fetched by taskID and put into each parent's
 * meetingMinutesItemModels list. Deletion removes the parent's HTML cache file if it has one, then
 * the child items, then the parent row.
 */
package com.qy.litepal.db

import android.content.Context
import com.qy.commonutils.common.FileUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.MeetingMinutesBean
import com.qy.litepal.bean.MeetingMinutesItemBean
import org.litepal.LitePal

/**
 * 会议纪要专用数据库操作
 */
object MeetingMinutesDB {


    /**
     * 查询当前 mac 的所有会议纪要任务（含子项）
     */
    fun queryAllMeetingMinutes(): List<MeetingMinutesBean> {
        val parents = LitePal.where("mac = ?", MmkvSettingsUtils.getMacAddress())
            .order("timestamp desc")
            .find(MeetingMinutesBean::class.java)
        // The IN clause gets one placeholder per parent, so three parents give "taskID in (?, ?,
        // ?)". With no parents the query is skipped, because "in ()" is not valid SQL. Child rows
        // are matched only by taskID, not by mac.
        val taskIds = parents.map { it.taskID }.toTypedArray()
        val allItems =
            if (taskIds.isEmpty()) emptyList()
            else LitePal.where(
                "taskID in (${taskIds.joinToString { "?" }})", *taskIds
            ).find(MeetingMinutesItemBean::class.java)
        val byTask = allItems.groupBy { it.taskID }
        // The list is cleared before filling, so items already in it are not doubled. A parent
        // with no items gets an empty list.
        parents.forEach { parent ->
            parent.meetingMinutesItemModels.clear()
            parent.meetingMinutesItemModels.addAll(byTask[parent.taskID] ?: emptyList())
        }
        return parents
    }


    /**
     * 查询单个会议纪要任务（含子项）
     */
    fun queryMeetingMinutesModel(taskID: String): MeetingMinutesBean? {
        // If this mac has several parents with the same taskID, the ascending order returns the
        // oldest one.
        val parent = LitePal.where("taskID = ? and mac = ?", taskID, MmkvSettingsUtils.getMacAddress())
            .order("timestamp asc")
            .findFirst(MeetingMinutesBean::class.java)
        if (parent != null) {
            val items = LitePal.where("taskID = ?", taskID)
                .find(MeetingMinutesItemBean::class.java)
            parent.meetingMinutesItemModels.clear()
            parent.meetingMinutesItemModels.addAll(items)
        }
        return parent
    }


    /**
     * 根据 taskID 和 qid 查询单个 item
     */
    fun queryItemByTaskIdAndQid(taskID: String, qid: String): MeetingMinutesItemBean? =
        LitePal.where("taskID = ? and qid = ?", taskID, qid)
            .findFirst(MeetingMinutesItemBean::class.java)


    /**
     * 按 taskID 删除会议纪要（同时删除对应的会议网页缓存文件）。
     * 先查 MeetingMinutesBean 拿到 htmlQid 以定位文件。
     */
    fun deleteMeetingMinutesByTaskId(context: Context, taskID: String) {
        val mac = MmkvSettingsUtils.getMacAddress()
        val parent = LitePal.where("taskID = ? and mac = ?", taskID, mac)
            .findFirst(MeetingMinutesBean::class.java)
        // Only a non-blank htmlQid points to a file. runCatching swallows any failure so the
        // database rows are still deleted.
        parent?.htmlQid?.takeIf { it.isNotBlank() }?.let { htmlQid ->
            runCatching { FileUtils.getMeetingHtmlFile(context, htmlQid).delete() }
        }
        // Items are deleted for the taskID under every mac. The parent row is deleted only for the
        // current mac.
        LitePal.deleteAll(MeetingMinutesItemBean::class.java, "taskID = ?", taskID)
        LitePal.deleteAll(MeetingMinutesBean::class.java, "taskID = ? and mac = ?", taskID, mac)
    }
}
