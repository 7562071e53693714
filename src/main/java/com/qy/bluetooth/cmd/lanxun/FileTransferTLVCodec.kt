/*
 * Builds and reads type-length-value records: encode and its fixed-width helpers emit one record
 * with a single-byte length, while parse splits a byte stream into ResponseTLV records, reading
 * each length little-endian over a chosen width.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toByteArray16
import com.qy.bluetooth.tools.toByteArray32
import com.qy.bluetooth.tools.toByteArray8
import com.qy.bluetooth.tools.toInt
import java.nio.ByteOrder

/**
 * BLE TLV 编码/解析工具。
 *
 * - Request：Type(1B=FileTransferType) + Len(1B) + Value
 * - Response payload：同样结构
 */
object FileTransferTLVCodec {
    private const val DEFAULT_LEN_WIDTH = 1

    /** 编码单个 TLV */
    fun encode(type: FileTransferType, value: ByteArray): ByteArray {
        val len = value.size
        // The value must fit the one-byte length field, so a 256-byte value throws
        // IllegalArgumentException.
        require(len <= 0xFF) { "TLV value too long for 1-byte length: len=$len type=$type" }
        // Joins the type bytes, the length bytes and the value, in that order.
        return byteArrayOf() +
            type.value.toByteArray8() +
            len.toByteArray8() +
            value
    }

    fun encodeU8(type: FileTransferType, value: Int): ByteArray =
        encode(type, value.toByteArray8())

    fun encodeU16(type: FileTransferType, value: Int): ByteArray =
        encode(type, value.toByteArray16())

    fun encodeU32(type: FileTransferType, value: Long): ByteArray =
        encode(type, value.toByteArray32())

    /**
     * 解析 TLV 串（1B type + lengthWidth 字节小端 len + value），
     * 遇到不完整的数据即停止解析。
     */
    fun parse(payload: ByteArray, lengthWidth: Int = DEFAULT_LEN_WIDTH): List<ResponseTLV> {
        require(lengthWidth in 1..4) { "lengthWidth must be in 1..4" }

        var idx = 0
        val out = mutableListOf<ResponseTLV>()

        // Each pass reads one record; a cut-off length field or a length that runs past the end
        // stops the loop, and the records already read are returned without any error.
        while (payload.size >= idx + 1) {          // need Type
            val type = payload[idx].toInt() and 0xFF
            idx += 1

            if (payload.size < idx + lengthWidth) break // need Len
            // With lengthWidth 2, the bytes 03 01 decode as 0x0103 = 259.
            val len = payload.slice(idx, lengthWidth).toInt(ByteOrder.LITTLE_ENDIAN)
            idx += lengthWidth

            if (len < 0 || payload.size < idx + len) break // bad length
            val value = payload.slice(idx, len)
            idx += len

            out += ResponseTLV().apply {
                this.type = type
                this.length = len
                this.value = value
            }
        }

        return out
    }
}
