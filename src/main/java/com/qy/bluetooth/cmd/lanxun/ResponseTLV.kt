/*
 * Splits a byte payload into type-length-value entries. Each entry is one unsigned type byte, a
 * little-endian length field, then that many value bytes. One overload uses the same length width
 * for every type; the other looks the width up per type. Both read from the start and stop at the
 * first entry that does not fit, keeping only the complete entries read before it.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toInt
import java.nio.ByteOrder
import kotlin.text.toHexString

class ResponseTLV {
    var type: Int = 0      /// 资源类型。1 byte.
    var length: Int = 0 /// 后面到值的长度。
    var value: ByteArray = byteArrayOf()

    /**
     * A width of zero or less falls back to one byte.
     */
    class SingleWidth(val byteWidth: Int) { fun getWidth(): Int = if (this.byteWidth > 0) this.byteWidth else 1 }

    class MultiWidthMap(val map: Map<Int, Int>) {
        fun getWidthForType(type: Int): Int {
            // Types missing from the map, or mapped to a width of zero or less, use a one-byte
            // length.
            return map[type]?.takeIf { it > 0 } ?: 1
        }
    }

    companion object {
        @OptIn(ExperimentalStdlibApi::class)
        fun parseFrom(payload: ByteArray, lenWidth: SingleWidth = SingleWidth(1)): List<ResponseTLV> {
            QYLogger.d("ResponseTLV", "parseFrom: payload=${payload.toHexString()} len.read=${lenWidth.getWidth()}")

            val tlvList = mutableListOf<ResponseTLV>()
            var offset = 0
            // Each pass reads one whole entry; any shortfall in the type, length or value bytes
            // ends the loop without an error. Example with width 1: payload 01 02 AA BB 03 gives
            // one entry (type 1, length 2, value AA BB), then reads type 3, finds no length byte
            // and stops.
            while (true) {
                if (payload.size < offset + 1) {
                    QYLogger.w("ResponseTLV", "not enough bytes for type, break")
                    break
                }

                val type = payload[offset++].toUByte().toInt()

                val lenRead = lenWidth.getWidth()
                if (payload.size < offset + lenRead) {
                    QYLogger.w("ResponseTLV", "read length bytes but not enough bytes for length, break offset=$offset read=$lenRead")
                    break
                }

                val lengthData = payload.slice(offset, lenRead)
                val length = lengthData.toInt(ByteOrder.LITTLE_ENDIAN)
                offset += lenRead

                // A length larger than the bytes left drops this entry and everything after it.
                if (payload.size < offset + length) {
                    QYLogger.w("ResponseTLV", "read value bytes but not enough bytes for value, break offset=$offset length=$length")
                    break
                }

                val value = payload.slice(offset, length)

                QYLogger.d("ResponseTLV", "parseFrom: len.read=$lenRead type=$type, length=$length value=${value.toHexString()}")

                tlvList.add(ResponseTLV().apply {
                    this.type = type
                    this.length = length
                    this.value = value
                })

                // Move past the value so the next pass starts at the following type byte.
                offset += length
            }

            return tlvList.toList()
        }

        /**
         * Same walk as the overload above, but the length width comes from the type just read, a
         * null map means one byte for every type, and nothing is logged.
         */
        fun parseFrom(payload: ByteArray, lenMap: MultiWidthMap?): List<ResponseTLV> {
            val tlvList = mutableListOf<ResponseTLV>()
            var offset = 0
            while (true) {
                if (payload.size < offset + 1) {
                    break
                }

                val type = payload[offset++].toUByte().toInt()

                val lenRead = lenMap?.getWidthForType(type) ?: 1
                if (payload.size < offset + lenRead) {
                    break
                }

                val lengthData = payload.slice(offset, lenRead)
                val length = lengthData.toInt(ByteOrder.LITTLE_ENDIAN)
                offset += lenRead

                if (payload.size < offset + length) {
                    break
                }

                val value = payload.slice(offset, length)

                tlvList.add(ResponseTLV().apply {
                    this.type = type
                    this.length = length
                    this.value = value
                })

                offset += length
            }

            return tlvList.toList()
        }
    }
}
