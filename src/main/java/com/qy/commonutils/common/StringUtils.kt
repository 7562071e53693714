/*
 * Groups stateless text helpers: lenient number parsing, bit packing and testing, decimal rounding
 * and formatting, MAC string handling, pattern checks, asset JSON loading and text trimming. The
 * object holds no fields, so calls need no setup and no order. Some helpers build on others: the
 * EditText check and httpCode2mac go through the String emptiness check, and code2mac inserts
 * colons via appendSeprator. getJSONArray parses what getJson reads, countStr recurses through
 * countStrRecursive, and containChinese tests each character with isChineseCharacter. The
 * or-parsers and the asset loaders catch their failures and return 0, partial text or null instead
 * of throwing.
 */
package com.qy.commonutils.common

import android.content.Context
import android.text.TextUtils
import android.widget.EditText
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.Charset
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException

object StringUtils {
    /**
     * 判断是否为空
     *
     */
    fun isEmpty(str: EditText?): Boolean {
        // A null field counts as empty; otherwise its current text goes to the String overload.
        return if (str == null) {
            true
        } else {
            isEmpty(str.text.toString())
        }
    }

    fun isEmpty(str: String?): Boolean {
        // TextUtils.isEmpty covers both null and zero length.
        if (TextUtils.isEmpty(str)) {
            return true
        }
        // The four-letter text "null" also counts as empty, while "NULL" or " null" does not.
        return if ("null" == str) {
            true
        } else false
    }

    /**
     * Returns 0 both for null and for text toInt rejects, such as "12.5" or " 7", so a result of 0
     * cannot tell a real zero from a failure.
     */
    fun orInt(str: String?): Int {
        var i: Int = 0
        try {
            if (null != str) {
                i = str.toInt()
            }
        } catch (e: Exception) {
        }
        return i
    }

    /**
     * Same fallback to 0 as orInt for null or unparsable text.
     */
    fun orFloat(str: String?): Float {
        var i: Float = 0f
        try {
            if (null != str) {
                i = str.toFloat()
            }
        } catch (e: Exception) {
        }
        return i
    }

    /**
     * Same fallback; unlike orInt it accepts values beyond the Int range, such as "3000000000".
     */
    fun orLong(str: String?): Long {
        var i: Long = 0
        try {
            if (null != str) {
                i = str.toLong()
            }
        } catch (e: Exception) {
        }
        return i
    }

    fun B2b(value: Int, bit: Int): Boolean {
        // Infix and binds tighter than ==, so the masked value is compared with the mask. For
        // value 5 (binary 101) and bit 2 the mask is 4 and 5 and 4 is 4, so true; bit 1 gives
        // false.
        val mask = 1 shl bit
        return value and mask == mask
    }

    fun B2b(value: Long, bit: Long): Boolean {
        // Shifting a Long one lets bits 32 to 63 be tested; bit is narrowed to Int because shl
        // takes an Int.
        val mask = 1L shl bit.toInt()
        return value and mask == mask
    }

    fun b2B(
        bit_0: Boolean,
        bit_1: Boolean,
        bit_2: Boolean,
        bit_3: Boolean,
        bit_4: Boolean,
        bit_5: Boolean,
        bit_6: Boolean,
        bit_7: Boolean
    ): Int {
        var data = 0x00
        try {
            // Each flag becomes 0 or 1 and is packed by the Int overload.
            data = b2B(
                if (bit_0) 1 else 0,
                if (bit_1) 1 else 0,
                if (bit_2) 1 else 0,
                if (bit_3) 1 else 0,
                if (bit_4) 1 else 0,
                if (bit_5) 1 else 0,
                if (bit_6) 1 else 0,
                if (bit_7) 1 else 0
            )
        } catch (e: Exception) {
        }
        return data
    }

    fun b2B(
        bit_0: Int,
        bit_1: Int,
        bit_2: Int,
        bit_3: Int,
        bit_4: Int,
        bit_5: Int,
        bit_6: Int,
        bit_7: Int
    ): Int {
        // bit_0 is the least significant bit: 1,0,1,0,0,0,0,1 gives 1 + 4 + 128 = 133. Arguments
        // are shifted and added without masking, so each must be 0 or 1; a 2 in bit_0 would land
        // in bit 1.
        return bit_0 + (bit_1 shl 1) + (bit_2 shl 2) + (bit_3 shl 3) + (bit_4 shl 4) + (bit_5 shl 5) + (bit_6 shl 6) + (bit_7 shl 7)
    }

    fun httpCode2mac(text: String?): String? {
        // Keeps everything after the last "mac=", so "id=7&mac=A1B2" gives "A1B2". A marker
        // followed by nothing or by "null" yields "", while null or text without the marker comes
        // back unchanged.
        return if (text != null && text!!.contains("mac=")) {
            val index = text!!.lastIndexOf("mac=") + 4
            val data = text!!.substring(index)
            if (isEmpty(data)) "" else data
        } else {
            text
        }
    }

    fun code2mac(code: String): String {
        var text = code
        // Upper-casing first means a lowercase "m" is removed too and hex letters come out
        // uppercase.
        text = text.uppercase(Locale.getDefault())
        if (text!!.contains("M")) {
            text = text!!.replace("M", "")
        }
        // Exactly twelve characters must remain once every M is dropped; they are not checked to
        // be hex. "m112233445566" becomes "11:22:33:44:55:66".
        if (text!!.length != 12) {
            return ""
        }
        text = appendSeprator(text, ":", 2)
        return text
    }

    fun appendSeprator(srcStr: String, seprator: String, count: Int): String {
        val buffer = StringBuilder(srcStr)
        var i = count
        // i advances by count plus one because each insert of a one-character separator lengthens
        // the buffer by one. Stopping before the last character leaves no trailing separator:
        // "112233445566" with 2 gets separators at 2, 5, 8, 11 and 14, then i reaches 17 and the
        // loop ends. Text no longer than count gets none.
        while (buffer.length > count && i < buffer.length - 1) {
            buffer.insert(i, seprator)
            i += count + 1
        }
        return buffer.toString()
    }

    fun isUpdate(newVersion: String?): Boolean {
        TODO("NOT Implamatition")
    }

    private fun getTextInt(text: String?): String {
        //text为传入的字符串，用于改变"- ￥1,29.00"这个字符串
        val REG_EX = "[^0-9]"
        val p = Pattern.compile(REG_EX)
        val m = p.matcher(text ?: "")
        val ticket = m.replaceAll("").trim()
        return ticket
    }

    fun decimalTo2(f: Double, weiShu: Int): Double {
        // BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below that,
        // rounds to 2.67 here. The Float overload rounds the printed digits instead, turning
        // 2.675f into 2.68. weiShu is the number of decimal places kept.
        val bg = BigDecimal(f)
        val ff = bg.setScale(weiShu, RoundingMode.HALF_UP).toDouble()
        return ff
    }

    fun decimalTo2(f: Float, weiShu: Int): Float {
        val bg = BigDecimal(f.toString())
        val ff = bg.setScale(weiShu, RoundingMode.HALF_UP).toFloat()
        return ff
    }

    fun setFormat(l: Int, s: String): String {
        // s must be text BigDecimal accepts, or NumberFormatException is thrown. Rounding is half
        // up to l places and Locale.ENGLISH keeps the dot as separator, so setFormat(2, "1.005")
        // gives "1.01" on any device locale.
        val bg = BigDecimal(s)
        return String.format(
            Locale.ENGLISH,
            "%." + l + "f",
            bg.setScale(l, RoundingMode.HALF_UP).toFloat()
        )
    }

    fun setFormat(l: Int, f: Float): String {
        // Same as the String overload, after turning the Float into its decimal text.
        val bg = BigDecimal(f.toString())
        return String.format(
            Locale.ENGLISH,
            "%." + l + "f",
            bg.setScale(l, RoundingMode.HALF_UP).toFloat()
        )
    }

    fun getCmdList(content: String): ByteArray {
        var content = content
        // Input is capped at 16 characters; UnicodeBigUnmarked writes each BMP character as two
        // big-endian bytes with no byte-order mark, so 16 such characters give 32 bytes.
        if (content.length > 16) {
            content = content.substring(0, 16)
        }
        var contexts = ByteArray(0)
        try {
            contexts = content.toByteArray(Charset.forName("UnicodeBigUnmarked"))
            if (contexts!!.size > 32) {
                val contexts2 = ByteArray(32)
                System.arraycopy(contexts2, 0, contexts, 0, contexts2!!.size)
                contexts = contexts2
            }
        } catch (e: UnsupportedEncodingException) {
            // An unsupported charset leaves the empty array as the result.
            e.printStackTrace()
        }
        return contexts
    }

    fun isMobile(number: String?): Boolean {
        // Needs exactly 11 digits: a three-digit prefix from the listed ranges, such as 138 or
        // 147, then eight digits; matches requires the whole string to fit.
        val num = "^((13[0-9])|(14[5,7,9])|(15([0-3]|[5-9]))|(16[5,6])|(17[0-8])|(18[0-9])|(19[1、5、8、9]))\\d{8}\$"
        return if (number != null) {
            number.matches(num.toRegex())
        } else false
    }

    fun isEmail(strEmail: String?): Boolean {
        val strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$"
        return if (!isEmpty(strPattern) && strEmail != null) {
            strEmail.matches(strPattern.toRegex())
        } else false
    }

    fun strReplaceAllNotNumber(str: String?): String {
        val REG_EX = "[^0-9]"
        val p = Pattern.compile(REG_EX)
        // Removes every character other than ASCII 0 to 9, so "a1-2b3" gives "123" and null gives
        // "".
        val m = p.matcher(str ?: "")
        val ticket = m.replaceAll("").trim()
        return ticket
    }

    fun getJSONArray(filePath: String, context: Context?): JSONArray? {
        val jsonArray: JSONArray?
        try {
            // A missing asset makes getJson return "", which JSONArray rejects, so the result is
            // null rather than an exception.
            val jsonString = getJson(filePath, context)
            jsonArray = JSONArray(jsonString)
            return jsonArray
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    fun getJson(fileName: String, context: Context?): String {
        //将json数据变成字符串
        val stringBuilder = StringBuilder()
        try {
            val assetManager = context?.assets
            val bf = BufferedReader(
                InputStreamReader(
                    assetManager?.open(fileName)
                )
            )
            // Lines are appended without their line breaks. An IOException stops reading and
            // returns whatever was read so far, possibly "".
            var line: String?
            while (bf.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }

    /**
     * 获取首字符大写的String
     */
    fun getFirstUpperCaseString(content: String?): String {
        val stringBuffer = StringBuilder()
        if (content != null && content.isNotEmpty()) {
            // Only the first character is upper-cased, using the device locale; the rest is kept
            // as is, and null or empty text yields "".
            val s0 = content.substring(0, 1).uppercase(Locale.getDefault())
            stringBuffer.append(s0)
            val s = content.substring(1)
            stringBuffer.append(s)
        }
        return stringBuffer.toString()
    }

    /**
     * 计算出str1中有多少str2
     */
    fun countStr(str1: String?, str2: String?): Int {
        val counter = 0
        return countStrRecursive(str1, str2, counter)
    }

    private fun countStrRecursive(str1: String?, str2: String?, counter: Int): Int {
        if (str1 == null || !str1.contains(str2 ?: "")) {
            return counter
        }
        // Searching resumes after the whole match, so occurrences do not overlap: "aaaa" with "aa"
        // counts 2, not 3. Each match adds one level of recursion.
        val s = str1.substring(str1.indexOf(str2!!) + str2.length)
        return countStrRecursive(s, str2, counter + 1)
    }

    /**
     * 反转字符串
     */
    fun reverse(content: String?): String {
        // Null reverses to ""; StringBuffer.reverse keeps surrogate pairs in order.
        return StringBuffer(content ?: "").reverse().toString()
    }

    /**
     * 省略字符
     *
     * @param content
     * 内容
     * @param length
     * 指定长度
     */
    fun ellipsizeStr(content: String?, contentLength: Int, length: Int): String {
        var content = content ?: return ""

        val contexts: ByteArray
        try {
            // length is a target in UTF-16 units, compared as two bytes each. Longer text is cut
            // to length minus two characters and checked again against length minus one:
            // "abcdefghij" with 5 is cut to "abc", which fits 4, giving "abc...". Text that
            // already fits still gets "...", so "abc" with 5 also gives "abc...".
            contexts = content.toByteArray(Charset.forName("UnicodeBigUnmarked"))
            if (contexts.size > length * 2) {
                content = content.substring(0, length - 2)
                return ellipsizeStr(content, content.length, length - 1)
            } else {
                return "$content..."
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            // If the charset is unavailable the text comes back without the dots.
            return content
        }

    }

    fun getMacAddOne(addr: String?): String {
        // Increments the MAC address by one, carrying into the higher bytes
        val addrs: Array<String> = addr?.split(":".toRegex(), 0)?.toTypedArray() ?: emptyArray()
        val length = addrs.size
        // Each group is parsed as hex; reaching 256 resets it to "00" and carries into the group
        // on its left, at most six groups deep. "AA:BB:CC:DD:EE:FF" becomes "AA:BB:CC:DD:EF:00",
        // and six FF groups wrap to all 00. The group that absorbs the carry is written as two
        // uppercase hex digits; untouched groups keep their text.
        var bCount = Integer.parseInt(addrs[length - 1], 16) + 1
        if (bCount == 256) {
            addrs[length - 1] = "00"
            bCount = Integer.parseInt(addrs[length - 2], 16) + 1
            if (bCount == 256) {
                addrs[length - 2] = "00"
                bCount = Integer.parseInt(addrs[length - 3], 16) + 1
                if (bCount == 256) {
                    addrs[length - 3] = "00"
                    bCount = Integer.parseInt(addrs[length - 4], 16) + 1
                    if (bCount == 256) {
                        addrs[length - 4] = "00"
                        bCount = Integer.parseInt(addrs[length - 5], 16) + 1
                        if (bCount == 256) {
                            addrs[length - 5] = "00"
                            bCount = Integer.parseInt(addrs[length - 6], 16) + 1
                            if (bCount == 256) {
                                addrs[length - 6] = "00"
                            } else {
                                addrs[length - 6] =
                                    String.format(Locale.ENGLISH, "%02X", bCount)
                            }
                        } else {
                            addrs[length - 5] = String.format(Locale.ENGLISH, "%02X", bCount)
                        }
                    } else {
                        addrs[length - 4] = String.format(Locale.ENGLISH, "%02X", bCount)
                    }
                } else {
                    addrs[length - 3] = String.format(Locale.ENGLISH, "%02X", bCount)
                }
            } else {
                addrs[length - 2] = String.format(Locale.ENGLISH, "%02X", bCount)
            }
        } else {
            addrs[length - 1] = String.format(Locale.ENGLISH, "%02X", bCount)
        }
        val buffer = StringBuilder()
        // Rejoins the groups with colons, none after the last.
        for (i in 0 until length) {
            buffer.append(addrs[i])
            if (i != length - 1) {
                buffer.append(":")
            }
        }
        return buffer.toString()
    }

    fun findLastPunctuationIndex(text: String?): Int {
        if (text == null) {
            return -1
        }

        for (i in text.length - 1 downTo 0) {
            val c = text[i]
            // Any character that is not a letter or digit counts, spaces included, so "ab,c d"
            // gives 4; null or text made only of letters and digits gives -1.
            if (!Character.isLetterOrDigit(c)) {
                return i
            }
        }

        return -1
    }

    /**
     * 判断是否存在中午汉字
     */
    fun containChinese(str: String?): Boolean {
        if (str == null || str.isEmpty()) {
            return false
        }
        // Returns at the first ideograph found.
        for (element in str) {
            if (isChineseCharacter(element!!)) {
                return true
            }
        }
        return false
    }

    /**
     * 是不是中午汉字
     */
    private fun isChineseCharacter(ch: Char): Boolean {
        // Covers U+4E00 to U+9FA5 of the CJK Unified Ideographs block; extension blocks and
        // Chinese punctuation fall outside.
        return ch >= '\u4E00' && ch < '\u9FA6'
    }
}
