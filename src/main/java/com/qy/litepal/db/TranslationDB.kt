/*
 * Reads and deletes TranslationBean rows through LitePal. Every query filters on a mac passed in
 * by the caller. Lists come back either in timestamp order, limited to a day range, or reduced to
 * the newest row of each taskID.
 */
package com.qy.litepal.db

import com.qy.commonutils.common.DateUtils
import com.qy.litepal.bean.TranslationBean
import org.litepal.LitePal

/**
 * 翻译专用数据库操作
 */
object TranslationDB {
    fun getDayTranslationBeanList(
        address: String,
        startYmd: String,
        endYmd: String
    ): MutableList<TranslationBean> {
        // The range runs from 00:00:00 on startYmd to 23:59:59 on endYmd, both converted by
        // DateUtils.Time2Long. Since BETWEEN includes both ends, both whole days are covered.
        val startTime: String = DateUtils.Time2Long("$startYmd 00:00:00").toString()
        val endTime: String = DateUtils.Time2Long("$endYmd 23:59:59").toString()
        // 查询指定时间段内当前设备Mac地址的数据
        return LitePal.where("mac = ? and timestamp between ? and ?", address, startTime, endTime)
            .order("timestamp asc")
            .find(TranslationBean::class.java)
    }

    /**
     * By Mac 获取所有翻译纪要
     */
    fun getTranslationBeanList(address: String): MutableList<TranslationBean> {
        // 根据Mac地址 查询当前设备的数据
        return LitePal.where("mac = ?", address)
            .order("timestamp asc")
            .find(TranslationBean::class.java)
    }

    /**
     * The sessionId argument is compared with the taskID column. Descending order makes findFirst
     * return the newest matching row.
     */
    fun queryTranslateData(sessionId: String, mac: String): TranslationBean? =
        LitePal.where("taskID= ? and mac = ? ", sessionId, mac)
            .order("timestamp desc")
            .findFirst(TranslationBean::class.java)


    /**
     * 删除当前纪要
     */
    fun deleteTranslationBean(address: String, sessionId: String) {
        // Deletes every row of that taskID for this mac, not just the newest one.
        LitePal.deleteAll(TranslationBean::class.java, "mac = ? and taskID= ?", address, sessionId)
    }

    /**
     * 删除当前所有
     */
    fun deleteAllTranslationBean(address: String) {
        LitePal.deleteAll(TranslationBean::class.java, "mac = ?", address)
    }


    /**
     * 按 mac 查询后，每个 taskId 只取最新一条；
     * 按 timestamp 降序（最新）在前。
     */
    fun getLatestPerDayByMac(mac: String): List<TranslationBean> {
        val all = LitePal.where("mac = ?", mac)
            .order("timestamp desc")
            .find(TranslationBean::class.java)
        // Rows arrive newest first, so the first row seen for a taskID is its latest and later
        // ones are skipped. For task A at 30 and 10 and task B at 20, the map keeps A@30 and B@20.
        val result = LinkedHashMap<String, TranslationBean>()
        for (bean in all) {
            if (!result.containsKey(bean.taskID)) {
                result[bean.taskID] = bean
            }
        }
        // The map is already in newest-first order. Sorting again makes the descending timestamp
        // order explicit.
        return result.values.sortedByDescending { it.timestamp }
    }

    /**
     * 查询指定 mac + taskId 下的所有记录，按 timestamp desc（最新在前）。
     */
    fun getAllByTaskIdAndMac(mac: String, taskId: String): List<TranslationBean> =
        LitePal.where("mac = ? and taskID = ?", mac, taskId)
            .order("timestamp desc")
            .find(TranslationBean::class.java)


}
