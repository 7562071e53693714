/*
 * Converts between byte arrays, int arrays, numbers and text: slicing packets, joining arrays,
 * reading whole files, formatting bytes as hex, decimal, dotted or colon-separated text, and
 * packing or unpacking 1 to 4 byte integers big- or little-endian, signed or unsigned. The object
 * holds no state besides its log tag, so calls can come in any order. The one-argument decoders
 * pass the whole array to their ranged overloads, int2String and int2String2 reuse byteToString
 * and byteToString2, and int2HexStr feeds int2Bytes into byteToString2. The Int decoders reject
 * bad lengths and overruns through require, while the Long decoders log and return 0.
 */
package com.qy.commonutils.common

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Locale

object ByteUtils {

    /**
     * Log tag for the range errors that the decoders report.
     */
    const val TAG = "ByteUtils"

    /**
     * 截取byte数组   不改变原数组
     *
     * @param src   原始数组
     * @param index 第几包
     * @param size  每包大小
     * @return 截取的数组，null表示没有数据了
     */
    @JvmStatic
    fun copyBytesAndCheckCode(src: ByteArray, index: Int, size: Int): ByteArray? {
        val len = src.size
        // The packet index times the packet size gives the start offset; a 10-byte src with size 4
        // has packets at offsets 0, 4 and 8, and index 3 starts at 12 ≥ 10, so null means no
        // packets are left.
        val from = index * size
        return if (from >= len) {
            null
        } else {
            // Check if size exceeds available length
            val copySize = minOf(size, len - from)
            // A negative index gives a negative offset, which copyOfRange rejects, and the catch
            // turns that into null.
            try {
                src.copyOfRange(from, from + copySize)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * 数组拼接
     *
     * @param buf1
     * @param buf2
     * @return
     */
    @JvmStatic
    fun arrayCat(buf1: ByteArray?, buf2: ByteArray?): ByteArray? {
        if (buf1 == null && buf2 == null) return null

        // A null side counts as zero length, so the result is buf1's bytes followed by buf2's in a
        // new array, with either one possibly absent.
        val len1 = buf1?.size ?: 0
        val len2 = buf2?.size ?: 0
        val totalLen = len1 + len2

        // Two empty arrays, or one empty and one null, also give null rather than an empty array.
        if (totalLen == 0) return null

        val result = ByteArray(totalLen)
        // 拷贝 buf1
        buf1?.copyInto(result, 0)
        // 拷贝 buf2 到正确的位置
        buf2?.copyInto(result, len1)
        return result
    }


    /**
     * 以字节为单位读取文件，常用于读二进制文件，如图片、声音、影像等文件。
     *
     * @param filePath
     * @return
     */
    @JvmStatic
    fun readFile2byte(filePath: String): ByteArray? {
        // readBytes loads the whole file into memory, and a missing or unreadable file surfaces as
        // IOException, which is printed and turned into null.
        return try {
            File(filePath).readBytes()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun readFile2byte1(filePath: String): ByteArray? {
        val file = File(filePath)
        return try {
            FileInputStream(file).use { fis ->
                val result = ByteArray(file.length().toInt())
                fis.read(result)
                result
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }



    /**
     * 将byte[] 转为string  流水
     */
    @JvmStatic
    fun byteToString(data: ByteArray?): String = data?.takeIf { it.isNotEmpty() }
        ?.joinToString("") { String.format(Locale.ENGLISH, "%02X ", it) }
        ?.trimEnd() ?: ""

    /**
     * 将byte[] 转为string
     *
     * @param data
     * @return
     */
    @JvmStatic
    fun byteToString1(data: ByteArray?): String = data?.takeIf { it.isNotEmpty() }
        ?.joinToString("") {
            // Each byte is printed as its signed decimal value with no separator, so [0x01, 0xFF]
            // becomes "1-1".
            String.format(Locale.ENGLISH, it.toString())
        } ?: ""

    /**
     * 将byte[] 转为string
     *
     * @param data
     * @return
     */
    @JvmStatic
    fun byteToString2(data: ByteArray?): String = data?.takeIf { it.isNotEmpty() }
        ?.joinToString("") { String.format(Locale.ENGLISH, "%02X", it) } ?: ""


    /**
     * Parses each string as hex and keeps its low 8 bits, so ["0A", "ff"] gives [0x0A, -1]. Null
     * or empty input gives an empty array, and a non-hex entry throws NumberFormatException.
     */
    @JvmStatic
    fun stringToByte(data: Array<String>?): ByteArray {
        return data?.takeIf { it.isNotEmpty() }
            ?.map { it.toInt(16).toByte() }
            ?.toByteArray()
            ?: byteArrayOf()
    }

    /**
     * 将byte[] 转为string
     *
     * @param data
     * @return
     */
    @JvmStatic
    fun byteToString3(data: ByteArray?): String = data?.takeIf { it.isNotEmpty() }
        ?.joinToString(".") {
            // Bytes are joined as dotted hex: [0x01, 0xFF] becomes "01.FF".
            String.format(Locale.ENGLISH, "%02X", it)
        } ?: ""

    /**
     * 将byte[] 转换成版本号
     *
     * @param data
     * @return
     */
    @JvmStatic
    fun byteToVersion(data: ByteArray?): String = data?.takeIf { it.size >= 2 }
        ?.let { "${(it[0].toInt() and 0xFF).toString().padStart(2, '0')}.${(it[1].toInt() and 0xFF).toString().padStart(2, '0')}" }
        ?: ""


    /**
     * 将byte[] 转为mac
     *
     * @param data
     * @return
     */

    @JvmStatic
    fun byteToMac(data: ByteArray?): String = data?.takeIf { it.isNotEmpty() }
        ?.reversed()
        ?.joinToString(":") {
            // The bytes are reversed before formatting, so the array is read least significant
            // byte first: [0x11, 0x22, 0x33] prints "33:22:11", while byteToMac1 keeps the array
            // order.
            String.format(Locale.ENGLISH, "%02X", it)
        } ?: ""

    /**
     * 将byte[] 转为mac
     *
     * @param data
     * @return
     */
    @JvmStatic
    fun byteToMac1(data: ByteArray?): String = data?.takeIf { it.isNotEmpty() }
        ?.joinToString(":") {
            String.format(Locale.ENGLISH, "%02X", it)
        } ?: ""


    /**
     * 将int[] 转为string
     *
     * @param ints
     * @return
     */
    @JvmStatic
    fun int2String(ints: IntArray?): String = ints?.takeIf { it.isNotEmpty() }
        ?.let {
            // Each int is cut to its low byte before formatting, so 0x1FF and 255 both print as
            // "FF". The output is space-separated hex, for example [1, 255] gives "01 FF".
            byteToString(
                it.map { i -> i.toByte() }.toByteArray()
            )
        }
        ?: ""

    /**
     * 将int[] 转为string
     *
     * @param ints
     * @return
     */
    @JvmStatic
    fun int2String2(ints: IntArray?): String = ints?.takeIf { it.isNotEmpty() }
        ?.let {
            // Same truncation but with no separator, so [1, 256] gives "0100".
            byteToString2(
                it.map { i -> i.toByte() }.toByteArray()
            )
        }
        ?: ""


    /**
     * int转bytes 4bytes 无符号
     *
     * @param n
     * @return
     */
    @JvmStatic
    fun intToBytes(n: Int): ByteArray = byteArrayOf(
        (n and 0xff).toByte(),
        (n shr 8 and 0xff).toByte(),
        (n shr 16 and 0xff).toByte(),
        (n shr 24 and 0xff).toByte()
    )

    /**
     * Unlike intToBytes, which writes the low byte first, this keeps the low 32 bits of the Long
     * and writes them high byte first: 0x12345678 gives [0x12, 0x34, 0x56, 0x78].
     */
    @JvmStatic
    fun intToBytes1(n: Long): ByteArray = byteArrayOf(
        ((n shr 24) and 0xFF).toByte(), // 保留最高8位
        ((n shr 16) and 0xFF).toByte(),
        ((n shr 8) and 0xFF).toByte(),
        (n and 0xFF).toByte()
    )

    /**
     * 大端解析
     *
     * @param b
     * @return
     */
    @JvmStatic
    fun byteToIntBig(b: ByteArray): Int = byteToIntBig(b, 0, b.size)

    /**
     * 大端,且没符号的int bytes转为int ，len范围是1-4 (1个字节到4个字节)
     * 比如[FF,FF] 转为 65535，若使用【byteToIntBigSg】 则会转为-1
     *
     * @param bytes
     * @return
     */
    @JvmStatic
    fun byteToIntBig(bytes: ByteArray, start: Int, len: Int): Int {
        // Every byte is masked with 0xFF before shifting so sign extension cannot set upper bits:
        // [0x01, 0x02] gives 258 and [0xFF, 0xFF] gives 65535. With len 4 and a top byte of 0x80
        // or more, the Int still comes out negative.
        require(len in 1..4) { "len must be 1-4" }
        require(start + len <= bytes.size) { "index out of bounds" }
        return when (len) {
            1 -> bytes[start].toInt() and 0xFF
            2 -> ((bytes[start].toInt() and 0xFF) shl 8) or
                    (bytes[start + 1].toInt() and 0xFF)
            3 -> ((bytes[start].toInt() and 0xFF) shl 16) or
                    ((bytes[start + 1].toInt() and 0xFF) shl 8) or
                    (bytes[start + 2].toInt() and 0xFF)
            else -> ((bytes[start].toInt() and 0xFF) shl 24) or
                    ((bytes[start + 1].toInt() and 0xFF) shl 16) or
                    ((bytes[start + 2].toInt() and 0xFF) shl 8) or
                    (bytes[start + 3].toInt() and 0xFF)
        }
    }


    /**
     * 大端且有符号的 int bytes 转为 int ，len范围是1-4 (1个字节到4个字节)
     * 比如[FF,FF] 转为 -1，若使用【byteToIntBig】 则会转为65535
     *
     * @param b
     * @return
     */
    @JvmStatic
    fun byteToIntBigSg(b: ByteArray): Int = byteToIntBigSg(b, 0, b.size)

    /**
     * 大端  且有符号的 int bytes转为int sbyte 有符号
     *
     * @param bytes
     * @return
     */
    @JvmStatic
    fun byteToIntBigSg(bytes: ByteArray, start: Int, len: Int): Int {
        require(len in 1..4) { "len must be 1-4" }
        require(start + len <= bytes.size) { "index out of bounds" }

        return when (len) {
            // Only the first byte is left unmasked, so its sign spreads through the result: [0xFF,
            // 0xFE] gives (-1 shl 8) or 0xFE = -2, while the lower bytes are masked to stay
            // positive.
            1 -> bytes[start].toInt()
            2 -> (bytes[start].toInt() shl 8) or (bytes[start + 1].toInt() and 0xFF)
            3 -> (bytes[start].toInt() shl 16) or
                    ((bytes[start + 1].toInt() and 0xFF) shl 8) or
                    (bytes[start + 2].toInt() and 0xFF)
            4 -> (bytes[start].toInt() shl 24) or
                    ((bytes[start + 1].toInt() and 0xFF) shl 16) or
                    ((bytes[start + 2].toInt() and 0xFF) shl 8) or
                    (bytes[start + 3].toInt() and 0xFF)
            else -> {
                Log.e(TAG, "byteToIntBigSg 超出int范围")
                0
            }
        }
    }
    /**
     * 小端  无符号的 int bytes转为int 比如[FF,00] 转为 255且 len范围是1-3 (1个字节到3个字节)
     *
     * @param b
     * @return
     */
    @JvmStatic
    fun byteToInt(b: ByteArray): Int = byteToInt(b, 0, len = b.size)

    @JvmStatic
    fun byteToInt(bytes: ByteArray, start: Int, len: Int): Int {
        require(len in 1..4) { "len must be 1-4" }
        require(start + len <= bytes.size) { "index out of bounds" }

        return when (len) {
            // Little-endian: the byte at start is least significant, so [0x34, 0x12] gives 0x1234
            // = 4660.
            1 -> bytes[start].toInt() and 0xFF
            2 -> ((bytes[start + 1].toInt() and 0xFF) shl 8) or
                    (bytes[start].toInt() and 0xFF)
            3 -> ((bytes[start + 2].toInt() and 0xFF) shl 16) or
                    ((bytes[start + 1].toInt() and 0xFF) shl 8) or
                    (bytes[start].toInt() and 0xFF)
            else -> {
                Log.e(TAG, "byteToInt 超出int范围")
                0
            }
        }
    }

    /**
     * 小端 有符号的 int bytes转为int sbyte 有符号
     *
     * @param b
     * @return
     */
    @JvmStatic
    fun byteToIntSg(b: ByteArray): Int = byteToIntSg(b, 0, len = b.size)

    @JvmStatic
    fun byteToIntSg(bytes: ByteArray, start: Int, len: Int): Int {
        require(len in 1..4) { "len must be 1-4" }
        require(start + len <= bytes.size) { "index out of bounds" }

        return when (len) {
            // Here the last byte carries the sign: [0xFE, 0xFF] gives (-1 shl 8) or 0xFE = -2.
            1 -> bytes[start].toInt()
            2 -> (bytes[start + 1].toInt() shl 8) or (bytes[start].toInt() and 0xFF)
            3 -> (bytes[start + 2].toInt() shl 16) or
                    ((bytes[start + 1].toInt() and 0xFF) shl 8) or
                    (bytes[start].toInt() and 0xFF)
            4 -> (bytes[start + 3].toInt() shl 24) or
                    ((bytes[start + 2].toInt() and 0xFF) shl 16) or
                    ((bytes[start + 1].toInt() and 0xFF) shl 8) or
                    (bytes[start].toInt() and 0xFF)
            else -> {
                Log.e(TAG, "byteToIntSg 超出int范围")
                0
            }
        }
    }

    /**
     * 大端  无符号的 int bytes转为long
     *
     * @param b
     * @return
     */
    @JvmStatic
    fun byteToIntBig4(b: ByteArray): Long = byteToIntBig4(b, 0, b.size)

    @JvmStatic
    fun byteToIntBig4(bytes: ByteArray, start: Int, len: Int): Long {
        // Bad ranges log and return 0 instead of throwing. A len of 0 or less passes both checks
        // and yields 0 from the empty loop.
        if (len > 4 || start < 0) {
            Log.e(TAG, "byteToIntBig4() len > 4 || start < 0!")
            return 0
        }
        if (bytes.size < start + len) {
            Log.e(
                TAG,
                "byteToIntBig4() start + len :" + (start + len) + "  bytes.length:" + bytes.size
            )
            return 0
        }
        var ret = 0L
        for (i in 0 until len) {
            // Each step shifts the accumulator one byte left and appends the next unsigned byte,
            // so [0xFF, 0xFF, 0xFF, 0xFF] builds 4294967295 as a positive Long rather than -1.
            ret = (ret shl 8) or (bytes[start + i].toLong() and 0xFFL)
        }
        return ret and 0xFFFFFFFFL
    }

    /**
     * 小端  无符号的 int bytes转为long
     *
     * @param bytes
     * @return
     */
    @JvmStatic
    fun byteToIntSmall4(bytes: ByteArray, start: Int, len: Int): Long {
        if (len > 4 || start < 0) {
            Log.e(TAG, "byteToIntSmall4() len > 4 || start < 0!")
            return 0L
        }
        if (bytes.size < start + len) {
            Log.e(
                TAG,
                "byteToIntSmall4() start + len :" + (start + len) + "  bytes.length:" + bytes.size
            )
            return 0L
        }
        var ret = 0L
        // Walking from the last byte down makes the byte at start least significant: [0x78, 0x56,
        // 0x34, 0x12] gives 0x12345678.
        for (i in len - 1 downTo 0) {
            ret = (ret shl 8) or (bytes[start + i].toLong() and 0xFFL)
        }
        return ret and 0xFFFFFFFFL
    }


    /**
     * 大端  无符号的 int[] 转为long
     *
     * @param ints
     * @return
     */
    @JvmStatic
    fun intsToIntBig4(ints: IntArray, start: Int, len: Int): Long {
        if (len > 4) {
            Log.e(TAG, "intsToIntBig4() len > 4!")
            return 0
        }
        if (ints.size < start + len) {
            Log.e(
                TAG,
                "intsToIntBig4() start + len :" + (start + len) + "  ints.length:" + ints.size
            )
            return 0
        }
        var ret = 0L
        for (i in 0 until len) {
            // Each int adds only its low 8 bits, so [0x1FF, 0x02] gives 0xFF02 = 65282.
            ret = (ret shl 8) or (ints[start + i].toLong() and 0xFFL)
        }
        return ret and 0xFFFFFFFFL
    }

    /**
     * 无符号的 int bytes转为int
     *
     * @param arr
     * @param index
     * @return
     */
    @JvmStatic
    fun get2Int(arr: ByteArray, index: Int): Int =
        if (arr.size < index + 2) 0 else ((arr[index].toInt() and 0xFF) shl 8) or (arr[index + 1].toInt() and 0xFF)


    /**
     * Returns 0 when index + 2 exceeds the array size. Otherwise it reads big-endian from the low
     * byte of each int, so [0x12, 0x34] gives 4660.
     */
    @JvmStatic
    fun get2Int(arr: IntArray, index: Int): Int =
        if (arr.size < index + 2) 0 else ((arr[index] and 0xFF) shl 8) or (arr[index + 1] and 0xFF)

    /**
     * 两个byte按大端转为int，高字节有符号
     *
     * @param b1
     * @param b2
     * @return
     */
    @JvmStatic
    fun byteToInt2(b1: Byte, b2: Byte): Int =
        (b1.toInt() shl 8) or (b2.toInt() and 0xFF)

    /**
     * 将byte[] 转为无符号int数组  将数值变为正数
     *
     * @param data
     * @return
     */
    @JvmStatic
    fun bytes2Ints(data: ByteArray): IntArray =
        data.map { it.toInt() and 0xFF }.toIntArray()

    /**
     * 将IntArray转换为byte数组
     *
     * @param ints 输入的整型数组
     * @return 转换后的byte数组，如果输入数组为空或长度为0则返回空数组
     */
    @JvmStatic
    fun ints2Bytes(ints: IntArray): ByteArray =
        ints.map { it.toByte() }.toByteArray()

    /**
     * Keeps only the low 16 bits, high byte first: 0x1234 gives [0x12, 0x34], and 0x12345 gives
     * [0x23, 0x45].
     */
    @JvmStatic
    fun int2Bytes(num: Int): ByteArray =
        byteArrayOf((num shr 8 and 0xFF).toByte(), (num and 0xFF).toByte())

    /**
     * int转为2字节（高字节在前）的hex字符串
     *
     * @param data
     * @return
     */
    @JvmStatic
    fun int2HexStr(data: Int): String {
        // 300 becomes "012C", and values above 0xFFFF lose their upper bits through int2Bytes.
        return byteToString2(int2Bytes(data))
    }

    /**
     * byte数组按指定字符集转为字符串
     *
     * @param baKeyword
     * @param charset
     * @return
     */
    @JvmStatic
    fun hex2String(baKeyword: ByteArray, charset: Charset): String {
        // The bytes are decoded straight as text in charset, with no hex step, and any exception
        // yields an empty string.
        return try {
            String(baKeyword, charset)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }


    /**
     * byte转ascii
     *
     * @param data
     * @return
     */
    @JvmStatic
    fun byteToAscii(data: ByteArray?): String = data?.takeIf { it.isNotEmpty() }
        ?.let { String(it) }
        ?: ""

}
