/*
 * Holds firmware support flags, versions and OTA type codes decoded from a device reply;
 * getFirmwareInfoFrom splits the data into records with one-byte lengths and fills one field per
 * record type, so a missing record leaves its default.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toVersion

/**
 * 设备固件信息
 */
class FirmwareInfo {
    /**
     * 判断设备支持的OTA类型
     */
    var supportOTA: Boolean = false
    var supportMcuOTA: Boolean = false
    var supportMediaOTA: Boolean = false

    /**
     * MCU及媒体芯片的固件版本
     */
    var mcuVersion: String = ""
    var mediaVersion: String = ""

    /**
     * 不同芯片目前采用的OTA类型
     */
    var mcuOTAType: Int = 0
    var mediaOTAType: Int = 0

    companion object {
        /**
         * 解析BLE接收的数据，返回FirmwareInfo对象
         * @param data BLE接收的数据
         */
        fun getFirmwareInfoFrom(data: ByteArray): FirmwareInfo {
            val info = FirmwareInfo()

            val tlvList = ResponseTLV.parseFrom(data, ResponseTLV.SingleWidth(1))
            for (tlv in tlvList) {
                // Records are applied in order, so a repeated type overwrites the earlier value,
                // and unknown types are only logged.
                when (tlv.type) {
                    // Types 0 to 2 read only the first value byte as a flag, so 0x02 also counts
                    // as true.
                    0 -> info.supportOTA = tlv.value[0] != 0.toByte()
                    1 -> info.supportMcuOTA = tlv.value[0] != 0.toByte()
                    2 -> info.supportMediaOTA = tlv.value[0] != 0.toByte()
                    3 -> info.mcuVersion = tlv.value.toVersion()
                    4 -> info.mediaVersion = tlv.value.toVersion()

                    // The OTA type is the first byte read unsigned, so 0xFF gives 255, not -1.
                    5 -> info.mcuOTAType = tlv.value[0].toUByte().toInt()
                    6 -> info.mediaOTAType = tlv.value[0].toUByte().toInt()
                    else -> QYLogger.w("RESPONSE-PARSE", "我尼玛～ unknown type ${tlv.type} in FirmwareInfo. skip.")
                }
            }

            return info
        }
    }
}
