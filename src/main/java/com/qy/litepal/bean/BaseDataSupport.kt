/*
 * Adds a modification time and merge and sync flags to each LitePal bean.
 */
package com.qy.litepal.bean

import org.litepal.crud.LitePalSupport

open class BaseDataSupport : LitePalSupport() {
    var updateDate: Long = 0
    var isMerge = false
    var isSync = false

    /**
     * 保存前将 updateDate 设为当前时间
     */
    fun saveToDate(): Boolean {
        // Stamped even if the save then fails.
        updateDate = System.currentTimeMillis()
        return save()
    }

    val rowId: Long get() = baseObjId
}
