/*
 * Holds the AI capability settings decoded from a TLV response. getAIFunctionInfoFrom splits the
 * bytes into ResponseTLV entries, then copies each known type into its field by type code. A type
 * that is missing keeps its default of false, 0, QR or an empty string. If a type repeats, the
 * later entry overwrites the earlier one.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toInt
import java.nio.ByteOrder

class AIFunctionInfo {
    var supportAI: Boolean = false
    var supportPictureRecognition: Boolean = false
    var CID: Int = 0
    var BID: Int = 0
    var PID: Int = 0
    var authType: AIAuthType = AIAuthType.QR
    var license: String = ""
    
    /**
     * fromRaw falls back to QR for any code other than 0, 1 or 2, so an unexpected byte reads the
     * same as a real QR value.
     */
    enum class AIAuthType(val raw: Int) {
        // byte 值按照枚举从0开始设置
        QR(0), // 二维码
        FactoryBurn(1), // 单机出厂烧录
        Purchase(2) // 系统售卖
        ;
        
        companion object {
            fun fromRaw(raw: Int): AIAuthType {
                return entries.find {
                    it.raw == raw
                } ?: QR
            }
        }
    }

    companion object {
        fun getAIFunctionInfoFrom(data: ByteArray): AIFunctionInfo {
            val functionInfo = AIFunctionInfo()
            val rawMap = mapOf(
                0 to 1, // support AI state
                1 to 1, // picture recognition status
                2 to 2, // CID
                3 to 2, // BID
                4 to 2, // PID
                5 to 1, // auth type
                6 to 1 // license : string type
            )
            // Each parsed entry supplies a numeric type and its raw value bytes, which the when
            // block below reads.
            val responseTLVList = ResponseTLV.parseFrom(data, ResponseTLV.SingleWidth(1))
            responseTLVList.forEach {
                when (it.type) {
                    0 -> {
                        // Only the first value byte is read, so the value must hold at least one
                        // byte. Any nonzero value means supported.
                        functionInfo.supportAI = it.value[0].toInt() != 0
                    }
                    1 -> {
                        functionInfo.supportPictureRecognition = it.value[0].toInt() != 0
                    }
                    2 -> {
                        // Decoded little-endian, so bytes 0x34, 0x12 give 0x1234 (4660). BID and
                        // PID below follow the same rule.
                        functionInfo.CID = it.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    }
                    3 -> {
                        functionInfo.BID = it.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    }
                    4 -> {
                        functionInfo.PID = it.value.toInt(ByteOrder.LITTLE_ENDIAN)
                    }
                    5 -> {
                        // Masking with 0xFF makes the byte unsigned first, so 0xFF is looked up as
                        // 255 rather than -1.
                        functionInfo.authType = AIAuthType.fromRaw(it.value[0].toInt() and 0xFF)
                    }
                    6 -> {
                        // The license bytes are taken as US-ASCII text, with no trimming of
                        // padding or terminators.
                        functionInfo.license = it.value.toString(Charsets.US_ASCII)
                    }
                    else -> {
                        // An unknown type is logged and skipped, so one unexpected entry does not
                        // stop the rest from being parsed.
                        QYLogger.w("RESPONSE-PARSE", "我尼玛～ unknown type ${it.type} in AIFunctionInfo. skip.")
                    }
                }
            }
            return functionInfo
        }
    }
}
