/*
 * Keeps a device address with a string of per-feature flags, one character per feature. The
 * isSupport methods test a fixed position with bitAt, and the enable methods test whether the
 * character at that same position is exactly "2".
 */
package com.qy.litepal.bean

class BKFunctionListBean:BaseDataSupport()  {

    /**
     * 绑定地址
     */
    var address:String? = null

    /**
     * 功能项
     */
    var functionDataHexString:String? = null

    /**
     * AI答疑，真表示支持AI答疑
     */
    fun isSupportAIChat():Boolean {
        return bitAt(functionDataHexString,0)
    }

    /**
     * 讲义(相册)，真表示支持讲义
     */
    fun isSupportAlbum():Boolean {
        return bitAt(functionDataHexString,1)
    }

    /**
     * 仪容仪表，true 支持;false 不支持
     */
    fun isSupportWearingDetection():Boolean {
        return bitAt(functionDataHexString,2)
    }

    /**
     * 实时翻译，true 支持;false 不支持
     */
    fun isSupportTranslate():Boolean {
        return bitAt(functionDataHexString,3)
    }

    /**
     * 离线翻译，true 支持;false 不支持
     */
    fun isSupportOfflineAS():Boolean {
        return bitAt(functionDataHexString,4)
    }

    /**
     * 延伸：仪容仪表是否启用（开启）
     */
    fun enableWearingDetection():Boolean {
        return value(functionDataHexString,2) == "2"
    }

    /**
     * 延伸：离线翻译是否启用（开启）
     */
    fun enableOfflineAS():Boolean {
        return value(functionDataHexString,4) == "2"
    }

    /**
     * Any character other than '0' counts as set, and a null string or an out-of-range index
     * yields false. For "1200", positions 0 and 1 are true, position 2 is false, and position 4 is
     * false because the string ends at index 3.
     */
    fun bitAt(str:String?,index:Int):Boolean {
        if (str == null || index < 0 || index >= str.length) {
            return false
        }
        return str[index] != '0'
    }

    fun value(str:String?,index:Int):String {
        if (str == null || index < 0 || index >= str.length) {
            return ""
        }
        return String(charArrayOf(str[index]))
    }
}
