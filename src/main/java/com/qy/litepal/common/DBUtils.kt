/*
 * Switches LitePal between per-user databases and clears a user's local data. init reads the
 * default database name from the LitePal configuration, then reopens the database whose name MMKV
 * last recorded. checkDB and deleteDB keep that record in step. A user's database name is the
 * configured name with the user id appended, and an empty id maps to the configured database
 * itself.
 */
package com.qy.litepal.common

import android.content.Context
import android.util.Log

import com.qy.commonutils.common.StringUtils
import com.qy.commonutils.mmkv.MMKVUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils

import org.litepal.LitePal
import org.litepal.LitePalDB
import org.litepal.parser.LitePalParser

object DBUtils {
    private const val MERGE_COUNT = 500
    /**
     * init replaces this with the configured dbName. getLitePalDB and getCheckDbName read it, so
     * init must run before them.
     */
    private var DEF_DB_NAME = "0"

    fun init(context: Context) {
        LitePal.initialize(context)
        val def = LitePalParser.parseLitePalConfiguration()
        DEF_DB_NAME = def.dbName
        val checkDbName = getCheckDbName()
        Log.d("DBUtils", "checkDbName:$checkDbName")
        // An empty record, or one equal to the default name, leaves LitePal on its configured
        // database.
        if (StringUtils.isEmpty(checkDbName)) {
            return
        }
        if (checkDbName == DEF_DB_NAME) {
            return
        }
        checkDB(checkDbName)
    }

    fun checkDB(userId: String): LitePalDB {
        val nDB = getLitePalDB(userId)
        LitePal.use(nDB)
        setCheckDbName(userId)
        return nDB
    }


    fun getLitePalDB(userId: String?): LitePalDB {
        return if (StringUtils.isEmpty(userId)) {
            LitePalDB.fromDefault(DEF_DB_NAME)
        } else {
            LitePalDB.fromDefault(DEF_DB_NAME + userId)
        }
    }

    fun deleteDB(userId: String) {
        val nDB = getLitePalDB(userId)
        val dbName = nDB.dbName
        LitePal.deleteDatabase(dbName)
        // Recording the default name means the next init does not reopen the deleted database.
        setCheckDbName(DEF_DB_NAME)
    }

    /**
     * 注销账号时调用：清除指定 userId 数据库 + MMKV（不含蓝牙连接）+ 缓存目录
     */
    fun clearAllUserData(context: Context, userId: String) {
        // 1. 删除数据库
        deleteDB(userId)
        // 2. 清除 MMKV 不含蓝牙连接
        MmkvSettingsUtils.saveUserID("")
        MmkvSettingsUtils.saveIsBind(false)
        MmkvSettingsUtils.saveDeviceName("")
        MmkvSettingsUtils.saveMacAddress("FF:FF:FF:FF:FF:FF")
        // 3. 清除缓存目录
        try {
            // Empties the cache directory but keeps the directory itself. A failure is only
            // logged, so the rest of the reset still counts as done.
            context.cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
        } catch (e: Exception) {
            Log.e("DBUtils", "清除缓存失败: ${e.message}")
        }
        Log.d("DBUtils", "注销账号数据清除完成 userId=$userId")
    }


    fun mergeDB(srcDB: LitePalDB, destDB: LitePalDB) {
    }

    private val KEY_CHECK_DB_USERID = "KEY_CHECK_DB_USERID"

    private fun getCheckDbName(): String {
        // A null result becomes an empty string, which init treats as nothing to switch to.
        return MMKVUtils.getInstance().getValue(KEY_CHECK_DB_USERID, DEF_DB_NAME) ?: ""
    }

    private fun setCheckDbName(userId: String) {
        MMKVUtils.getInstance().putValue(KEY_CHECK_DB_USERID, userId)
    }

}
