/*
 * Builds and parses the fixed 9-byte header that starts a command frame. Its fields are a 0xFE
 * marker, a packed sequence/encryption byte, a 16-bit command key, a type byte, frame index and
 * total bytes, and a 16-bit frame length. getHeader reads received bytes into a new instance, and
 * makeHeader fills one for an outgoing body. makeData writes the fields back in the same order, so
 * parsing and building must stay aligned field for field.
 */
package com.qy.bluetooth.executor.lanxun

import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toByteArray16
import com.qy.bluetooth.tools.toByteArray8
import com.qy.bluetooth.tools.toInt

class CommandHeader {

    val identifier: Int = 0xFE  //标志位
    var seqFlag = CommandSeqNum(0, false)
    var command = Command.NONE
    var commandType = CommandType.Request
    var seqFrameIndex = 0
    var seqFrameTotal = 0
    var frameLength = 0 // 单个包的长度

    companion object {

        fun defaultHeader(): CommandHeader {
            return CommandHeader()
        }

        fun getHeader(data: ByteArray): CommandHeader? {
            // Nine bytes is exactly the header: 1 marker, 1 sequence, 2 command, 1 type, 1 index,
            // 1 total and 2 length bytes. Anything shorter yields null rather than a partial
            // header.
            if (data.size < 9) {
                QYLogger.d("CommandHeader", "getHeader data=${data.toHexString()} but length is too short. len=${data.size}")
                return null
            }
            // The byte is read unsigned so that 0xFE compares as 254 instead of as a negative
            // value.
            val id = data[0].toUByte().toInt()
            if (id != 0xFE) {
                QYLogger.d("CommandHeader", "getHeader data=${data.toHexString()} but identifier is invalid. id=${id}")
                return null
            }
            //id -> seqFlag -> command -> commandType -> index -> total -> length
            val seqFlag = CommandSeqNum.getObject(data[1])
            val command = data.slice(2, 2).toInt()
            val commandT = data[4].toUByte().toInt()
            // Unknown type bytes fall back to Request rather than failing the parse.
            val commandType= CommandType.getCommandTypeWith(commandT)
            val index = data.slice(5, 1).toInt()
            val total = data.slice(6, 1).toInt()
            val frameLength = data.slice(7, 2).toInt()

            val header = CommandHeader()
            header.seqFlag = seqFlag
            header.command = Command.getCommandWith(command)
            header.commandType = commandType
            header.seqFrameIndex = index
            header.seqFrameTotal = total
            header.frameLength = frameLength
            return header
        }

        /**
         * Only the body's size is kept, as frameLength; the body bytes themselves are not stored,
         * and index and total stay 0.
         */
        fun makeHeader(seq: Int, encrypted: Boolean, command: Command, type: CommandType, body: ByteArray): CommandHeader {
            QYLogger.i("CommandHeader", "makeHeader seq=$seq, encrypted=$encrypted, command=${String.format("%04x", command.key)}, type=$type, body=${body.toHexString()}")
            val header = CommandHeader()
            header.seqFlag = CommandSeqNum(seq, encrypted)
            header.command = command
            header.commandType = type
            header.seqFrameIndex = 0
            header.seqFrameTotal = 0
            header.frameLength = body.size
            return header
        }
    }

    /**
     * The order must match the offsets getHeader reads: marker, sequence, command, type, index,
     * total, length.
     */
    fun makeData(): ByteArray {
        var data = ByteArray(0)
        data += identifier.toByteArray8()
        data += seqFlag.value.toByteArray8()
        data += command.key.toByteArray16()
        data += commandType.rawValue.toByteArray8()
        data += seqFrameIndex.toByteArray8()
        data += seqFrameTotal.toByteArray8()
        data += frameLength.toByteArray16()
        return data
    }
}
