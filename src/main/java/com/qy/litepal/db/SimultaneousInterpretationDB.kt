/*
 * Queries and deletes SimultaneousInterpretationBean rows with LitePal. Several rows can share one
 * task. The task list is built from rows with segmentindex 0. Other methods return every row of a
 * task, its newest row, or the row for one session.
 */
package com.qy.litepal.db

import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.SimultaneousInterpretationBean
import org.litepal.LitePal

/**
 * 同声传译专用数据库操作
 */
object SimultaneousInterpretationDB {

    /**
     * 查询同声传译所有纪要
     */
    fun queryAllSimultaneousInterpretationTask(): MutableList<SimultaneousInterpretationBean> {
        // Only rows with segmentindex 0 are returned, newest first, so rows with other segment
        // indexes are left out of the list.
        return LitePal.where("mac = ? and segmentindex = 0", MmkvSettingsUtils.getMacAddress())
            .order("timestamp desc")
            .find(SimultaneousInterpretationBean::class.java)
    }


    /**
     * By taskId 查询所有翻译记录，按 timestamp 升序
     */
    fun queryAllSimultaneousInterpretationByTaskId(taskId: String): MutableList<SimultaneousInterpretationBean> =
        LitePal.where("mac = ? and taskid = ?", MmkvSettingsUtils.getMacAddress(), taskId)
            .order("timestamp asc")
            .find(SimultaneousInterpretationBean::class.java)

    /**
     * By taskId 查询最新的一条记录
     */
    fun querySimultaneousInterpretationBeanByTaskId(taskId: String): SimultaneousInterpretationBean? =
        LitePal.where("taskID= ? and mac = ? ", taskId, MmkvSettingsUtils.getMacAddress())
            .order("timestamp desc")
            .findFirst(SimultaneousInterpretationBean::class.java)


    /**
     * Uses the mac passed in rather than the stored one. There is no ordering, so if several rows
     * match, findFirst may return any of them.
     */
    fun queryByMacTaskIdSessionId(
        mac: String,
        taskId: String,
        sessionId: String
    ): SimultaneousInterpretationBean? =
        LitePal.where("mac = ? and taskID = ? and sessionId = ?", mac, taskId, sessionId)
            .findFirst(SimultaneousInterpretationBean::class.java)


    /**
     * The qid is matched against the taskid column and mac is not checked, so matching rows under
     * every mac are deleted.
     */
    fun deleteByQid(qid: String) {
        LitePal.deleteAll(SimultaneousInterpretationBean::class.java, "taskid = ?", qid)
    }
}
