/*
 * Represents one Lanxun command frame: a header taken from the first 9 bytes, the payload, then a
 * 2-byte CRC16. getBodyFrom parses received bytes and returns null until a valid header and the
 * whole frame are present. makeBodyWith builds an outgoing frame, taking the next sequence number
 * from LXSeqNumGenerator and computing the CRC over the header and payload bytes. makeData
 * serializes a body back to bytes. append, isFullPayload and isFinishPack support assembling a
 * payload that arrives across several packets.
 */
package com.qy.bluetooth.executor.lanxun

import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.tools.CRC16
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toByteArray16
import com.qy.bluetooth.tools.toInt
import java.nio.ByteOrder
import kotlin.text.toHexString

/**
 * 命令数据
 */
class CommandBody {
    // region [Fields] - Properties

    /**
     * 数据头
     */
    var header: CommandHeader

    /**
     * 数据
     */
    var payload: ByteArray

    /**
     * crc16 数据验证
     */
    var crc16: Int

    // endregion

    // region [Fields] - Lifecycle
    constructor() {
        header = CommandHeader.defaultHeader()
        payload = byteArrayOf()
        crc16 = 0
    }

    companion object {
        /**
         * 根据接收到的数据转换成 CommandBody
         */
        fun getBodyFrom(data: ByteArray): CommandBody? {
            if (data.size < 11) { // 数据含header, payload, crc 数据至少 11 个字节，不足直接返回
                return null
            }

            val headerData = data.slice(0, 9)
            val header = CommandHeader.getHeader(headerData)

            if (header == null) {
                QYLogger.d("CommandBody", "getBodyFrom data=${data.toHexString()} but header is invalid.")
                return null
            }

            val length = header.frameLength
            // Total frame size is 9 header bytes plus frameLength plus 2 CRC bytes; for example
            // frameLength 4 needs at least 15 bytes, and any bytes past that are ignored.
            if (data.size < length + 11) {
                QYLogger.d("CommandBody", "getBodyFrom data=${data.toHexString()} but length is not enough, maybe it's a split packet, wait for next packet to parse.")
                return null
            }

            // The payload starts right after the 9-byte header and spans the header's frameLength.
            val payload = data.slice(9, length)
            // The two bytes immediately after the payload are read as the received CRC; it is
            // stored but not compared here.
            val crc16 = data.slice(9 + length, 2).toInt()

            val body = CommandBody()
            body.header = header
            body.payload = payload
            body.crc16 = crc16
            return body
        }

        /**
         * 根据内容生成 CommandBody 对象
         */
        fun makeBodyWith(command: Command, type: CommandType, payload: ByteArray): CommandBody {
            val commandBody = CommandBody()
            commandBody.header = CommandHeader.makeHeader(
                seq = LXSeqNumGenerator.use(),
                encrypted = false,
                command = command,
                type = type,
                body = payload
            )
            commandBody.payload = payload
            // The CRC covers the serialized header plus payload, the same bytes makeData places
            // before the two CRC bytes.
            val data = commandBody.header.makeData() + payload
            commandBody.crc16 = CRC16.calculate(data)
            return commandBody
        }
    }

    // endregion

    // region [Fields] - Public
    fun makeData(): ByteArray {
        var data = byteArrayOf()
        data += header.makeData()
        data += payload
        // The CRC is appended as two big-endian bytes, completing the header, payload and CRC
        // layout that getBodyFrom reads.
        data += crc16.toByteArray16(ByteOrder.BIG_ENDIAN)
        return data
    }

    fun append(payload: ByteArray) {
        this.payload += payload
    }

    val isFullPayload: Boolean
        get() = payload.size == header.frameLength

    // 未分包（index 与 total 均为 0）或已是最后一包
    val isFinishPack: Boolean
        get() = (header.seqFrameIndex == 0 && header.seqFrameTotal == 0) || header.seqFrameIndex + 1 == header.seqFrameTotal
    // endregion
}
