/*
 * Holds counts of stored media files decoded from a device reply; getMediaFileQuantityFrom logs
 * the raw bytes, splits them into records with one-byte lengths, and gives each record's
 * little-endian integer to the count its type picks, logging and skipping unknown types.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toInt
import java.nio.ByteOrder

/**
 * 存储媒体文件的数量
 */
class MediaFileQuantity {
    /**
     * 所有存储文件的数量
     */
    var allQuantity = 0
    /**
     * 照片文件的数量
     */
    var photoQuantity = 0
    /**
     * 视频文件的数量
     */
    var videoQuantity = 0
    /**
     * 录音文件的数量
     */
    var audioQuantity = 0

    companion object {
        /**
         * 解析设备上的媒体文件数量
         */
        @OptIn(ExperimentalStdlibApi::class)
        fun getMediaFileQuantityFrom(data: ByteArray): MediaFileQuantity {
            // A count stays 0 when its record is absent.
            val info = MediaFileQuantity()

            QYLogger.d("ResponseTLV", "getMediaFileQuantityFrom data=${data.toHexString()}")

            val tlvList = ResponseTLV.parseFrom(data, ResponseTLV.SingleWidth(1))
            tlvList.forEach { tlv ->
                QYLogger.d("ResponseTLV", "parse MediaFileQuantity tlv, type=${"%02x".format(tlv.type)}" +
                        ", value=${tlv.value.toHexString()}")

                // A repeated type overwrites the count set by the earlier record.
                when (tlv.type) {
                    // Values are read little-endian, so the bytes 0A 01 give a total of 266.
                    0 -> info.allQuantity = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    1 -> info.photoQuantity = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    2 -> info.videoQuantity = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    3 -> info.audioQuantity = tlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    else -> QYLogger.w("RESPONSE-PARSE", "我尼玛～ unknown type ${tlv.type} in MediaFileQuantity. skip.")
                }
            }

            return info
        }
    }
}
