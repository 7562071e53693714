/*
 * Builds and parses file-transfer frames marked 0xFD. Each frame has a 10-byte header (marker,
 * session id, command, flag, 32-bit offset, 16-bit payload length), then the payload, then a
 * 2-byte CRC written big-endian. makeHeader fills the fields and computes the CRC over the output
 * of makeDataWithoutCRC, so the CRC must be recomputed if any field changes afterward. makeData
 * then emits header, payload and CRC. getHeader reverses that layout, using the payload length to
 * locate the payload and the trailing CRC.
 */
package com.qy.bluetooth.executor.lanxun

import com.qy.bluetooth.cmd.lanxun.FileCommand
import com.qy.bluetooth.tools.CRC16
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toByteArray16
import com.qy.bluetooth.tools.toByteArray32
import com.qy.bluetooth.tools.toByteArray8
import com.qy.bluetooth.tools.toInt
import com.qy.bluetooth.tools.toUInt32AsLong
import java.nio.ByteOrder

class FileCommandHeader {

    val identifier: Int = 0xFD  // 标志位
    var sessionId: Int = 0  // 会话id
    var command = FileCommand.FileUpload  // 命令字
    var flag = CommandFlag.default  // 标识位
    var offset: Long = 0  // 偏移量
    var payloadLen: Int = 0  // 数据长度
    var payloadData: ByteArray = byteArrayOf()  // 负载数据
    var crc: Int = 0  // 校验值

    companion object {

        fun defaultHeader(): FileCommandHeader {
            return FileCommandHeader()
        }

        fun getHeader(data: ByteArray): FileCommandHeader? {
            // Twelve bytes is the smallest frame: 10 header bytes plus the 2-byte CRC with an
            // empty payload.
            if (data.size < 12) {
                QYLogger.d("FileCommandHeader", "getHeader data=${data.toHexString()} but length is too short. len=${data.size}")
                return null
            }
            // Read unsigned so that 0xFD compares as 253 rather than as a negative byte.
            val id = data[0].toUByte().toInt()
            if (id != 0xFD) {
                QYLogger.d("FileCommandHeader", "getHeader data=${data.toHexString()} but identifier is invalid. id=${id}")
                return null
            }
            //id -> sessionId -> command -> flag -> offset -> payloadLen -> payloadData -> crc
            val sessionId = data[1].toUByte().toInt()
            val command = data[2].toUByte().toInt()
            val flag = CommandFlag(data[3].toUByte().toInt())
            val offset = data.slice(4, 4).toUInt32AsLong()
            val payloadLen = data.slice(8, 2).toInt()
            // The payload must fit between the 10-byte header and the 2-byte CRC. For example, a
            // 20-byte frame allows at most 8 payload bytes, which keeps the CRC read at
            // 10+payloadLen in range.
            if (payloadLen < 0 || payloadLen > data.size - 12) {
                QYLogger.d("FileCommandHeader", "getHeader data=${data.toHexString()} but payloadLen is invalid. payloadLen=${payloadLen}")
                return null
            }
            val payloadData = data.slice(10, payloadLen)
            // Only the CRC uses an explicit big-endian order, matching how makeData writes it.
            val crc = data.slice(10+payloadLen, 2).toInt(ByteOrder.BIG_ENDIAN)

            val header = FileCommandHeader()
            header.sessionId = sessionId
            header.command = FileCommand.getCommandWith(command)
            header.flag = flag
            header.offset = offset
            header.payloadLen = payloadLen
            header.payloadData = payloadData
            header.crc = crc
            return header
        }

        fun makeHeader(sessionId: Int, command: FileCommand, flag: CommandFlag, offset: Long, body: ByteArray): FileCommandHeader {
            QYLogger.i("FileCommandHeader", "makeHeader sessionId=$sessionId, command=$command, flag=$flag, offset=$offset, body.len=${body.size}")
            val header = FileCommandHeader()
            header.sessionId = sessionId
            header.command = command
            header.flag = flag
            header.offset = offset
            header.payloadLen = body.size
            header.payloadData = body
            // The CRC covers every byte before it, including the payload, so it is computed only
            // after payloadData and payloadLen are set.
            val data = header.makeDataWithoutCRC()
            val crc = CRC16.calculate(data)
            header.crc = crc
            return header
        }
    }

    fun makeData(): ByteArray {
        var data = ByteArray(0)
        data += identifier.toByteArray8()
        data += sessionId.toByteArray8()
        data += command.value.toByteArray8()
        data += flag.rawValue.toByteArray8()
        data += offset.toByteArray32()
        data += payloadLen.toByteArray16()
        data += payloadData
        data += crc.toByteArray16(ByteOrder.BIG_ENDIAN)
        return data
    }

    /**
     * Mirrors makeData without the trailing CRC; both must list fields identically, or the CRC
     * will not match the bytes sent.
     */
    fun makeDataWithoutCRC(): ByteArray {
        var data = ByteArray(0)
        data += identifier.toByteArray8()
        data += sessionId.toByteArray8()
        data += command.value.toByteArray8()
        data += flag.rawValue.toByteArray8()
        data += offset.toByteArray32()
        data += payloadLen.toByteArray16()
        data += payloadData
        return data
    }
}
