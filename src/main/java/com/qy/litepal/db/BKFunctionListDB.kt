/*
 * Looks up the stored function list for a device address and returns the first match, or null if
 * there is none.
 */
package com.qy.litepal.db

import com.qy.litepal.bean.BKFunctionListBean

import org.litepal.LitePal

object BKFunctionListDB {

    fun getFunctionList(address: String?): BKFunctionListBean? {
        return LitePal.where(
            "address = ?",
            address
        ).findFirst(BKFunctionListBean::class.java)
    }
}
