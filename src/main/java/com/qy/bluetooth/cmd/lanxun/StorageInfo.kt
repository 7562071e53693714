/*
 * Builds storage totals and media counts from a TLV payload. getStorageInfoFrom splits the payload
 * with one-byte lengths and reads types 0 to 5 as little-endian integers into their matching
 * fields; fields whose type is absent stay 0, and a repeated type keeps its last value.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toInt
import java.nio.ByteOrder

class StorageInfo {
    var totalStorage: Int = 0
    var usedStorage: Int = 0
    var availableStorage: Int = 0

    var photoQuantity: Int = 0
    var videoQuantity: Int = 0
    var audioQuantity: Int = 0

    companion object {
        fun getStorageInfoFrom(data: ByteArray): StorageInfo {
            val storage = StorageInfo()
            val tlvList = ResponseTLV.parseFrom(data, ResponseTLV.SingleWidth(1))
            for (tlv in tlvList) {
                when (tlv.type) {
                    0 -> storage.totalStorage = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    1 -> storage.usedStorage = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    2 -> storage.availableStorage = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    3 -> storage.photoQuantity = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    4 -> storage.videoQuantity = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    5 -> storage.audioQuantity = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    else -> {
                        // Unknown types are logged and skipped, so the entries after them are
                        // still read.
                        QYLogger.w("RESPONSE-PARSE", "我尼玛～ unknown type ${tlv.type} in StorageInfo. skip.")
                    }
                }
            }

            return storage
        }
    }
}
