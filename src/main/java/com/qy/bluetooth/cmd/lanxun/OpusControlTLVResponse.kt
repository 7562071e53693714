/*
 * Decodes a TLV payload about an Opus audio stream into one response object. getResponse splits
 * the payload with ResponseTLV using one-byte lengths, then walks the entries in order: type 1
 * holds a nested TLV list with frame size and sample rate, types 2 and 3 set the running flag, and
 * type 4 holds the audio bytes. All entries write into the same response, so later entries
 * overwrite earlier ones, and printInfo logs whatever ended up set.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toInt
import java.nio.ByteOrder

class OpusControlTLVResponse {
    var opusFormat: OPUSFormat? = null

    var opusData: ByteArray = ByteArray(0)

    /**
     * Null means no running state was given, or that a later format or data entry cleared it.
     */
    var isRunning: Boolean? = null

    companion object {
        fun getResponse(data: ByteArray): OpusControlTLVResponse {

            val response = OpusControlTLVResponse()

            val tlvList = ResponseTLV.parseFrom(data, ResponseTLV.SingleWidth(1))
            for (tlv in tlvList) {
                when (tlv.type) {
                    1 -> {
                        /// opus format
                        val opusTlvs = ResponseTLV.parseFrom(tlv.value, ResponseTLV.SingleWidth(1))
                        val format = OPUSFormat().apply {
                            for (opusTlv in opusTlvs) {
                                when (opusTlv.type) {
                                    2 -> {
                                        frameSize = opusTlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                                    }

                                    3 -> {
                                        sampleRate = opusTlv.value.toInt(ByteOrder.LITTLE_ENDIAN)
                                    }
                                }
                            }
                        }

                        response.opusFormat = format
                        // Clearing the flag here and for type 4 means a list such as type 2 then
                        // type 4 ends with isRunning null.
                        response.isRunning = null
                    }

                    2 -> {
                        /// isRunning
                        val value = tlv.value.firstOrNull()?.toInt() == 0
                        response.isRunning = value
                    }

                    3 -> {
                        /// 停止。
                        response.isRunning = false
                    }

                    4 -> {
                        /// opus data
                        response.opusData = tlv.value
                        response.isRunning = null
                    }
                }
            }

            return response
        }
    }

    fun printInfo() {
        var msg = "*********************************************************\n"

        msg += "* OpusControlTLVResponse" + "\n"

        opusFormat?.let {
            msg += "*   sampleRate: " + it.sampleRate + "\n"
            msg += "*   frameSize: " + it.frameSize + "\n"
        }

        isRunning?.let {
            msg += "*   isRunning: " + it + "\n"
        }

        msg += "*   opusData.size: " + opusData.size + "\n"

        msg += "*********************************************************"

        QYLogger.d("OpusControlTLVResponse", msg)
    }
}
