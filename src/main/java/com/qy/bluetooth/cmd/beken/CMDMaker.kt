/*
 * Turns a command and its payload into framed packets, each wrapped in a BKCommandObject with the
 * requested queue type. Payloads over 192 bytes are split into 192-byte chunks. Each chunk is
 * framed as: 0xED, a flag byte (0xC0 if more chunks follow, else 0x40), a pack index, CRC8 of key
 * plus data, a big-endian length, then key plus data.
 */
package com.qy.bluetooth.cmd.beken

import com.qy.bluetooth.executor.beken.BKCommandObject
import com.qy.bluetooth.executor.core.SendingQueueType
import com.qy.bluetooth.tools.CRC8
import com.qy.bluetooth.tools.QYPackIndexGenerator
import com.qy.bluetooth.tools.toByteArray
import com.qy.bluetooth.tools.toByteArray16
import java.nio.ByteOrder

object CMDMaker {

    fun makeCMD(command: BKCommandType, payload: ByteArray, queueType: SendingQueueType = SendingQueueType.WaitUntilResp): Array<BKCommandObject> {
        val cmdList = mutableListOf<BKCommandObject>()
        // Exactly 192 bytes still makes one packet. A 400-byte payload makes chunks of 192, 192
        // and 16.
        if (payload.size <= 192) {
            val pack = makeOnePacket(command, payload, false)
            val cmd = BKCommandObject(command, pack, queueType)
            cmdList.add(cmd)
        } else {

            val splitArr = payload.toList().chunked(192) { it.toByteArray() }
            splitArr.forEachIndexed { idx, pay ->
                val needMerge = idx != splitArr.lastIndex
                val pack = makeOnePacket(command, pay, needMerge)
                val cmd = BKCommandObject(command, pack, queueType)
                cmdList.add(cmd)
            }
        }
        return cmdList.toTypedArray()
    }

    /**
     * For commands with no parameters, this produces one packet whose payload is just the 2-byte
     * key, so its length field is 2.
     */
    fun makeCMD(command: BKCommandType, queueType: SendingQueueType = SendingQueueType.WaitUntilResp): BKCommandObject {
        val payload = byteArrayOf()    // 没有参数
        val needMerge = false
        val pack = makeOnePacket(command, payload, needMerge)
        val cmd = BKCommandObject(command, pack, queueType)
        return cmd
    }

    private fun makeOnePacket(command: BKCommandType, packData: ByteArray, hasNext: Boolean): ByteArray {
        var packet = byteArrayOf()
        packet += 0xed.toByte()
        packet += if (hasNext) 0xc0.toByte() else 0x40.toByte()
        // useIndex is called once per packet, so every chunk of a split payload takes its own
        // index.
        packet += QYPackIndexGenerator.sharedInstance.useIndex().toByte()
        var payload = command.keyCommand.toByteArray(ByteOrder.BIG_ENDIAN)// calculate crc
        payload += packData
        // The CRC covers only the key and data, not the header bytes or the length field.
        packet += CRC8.calculate(payload)

        // The length counts the key as well, so a full 192-byte chunk gives 194 (0x00C2).
        packet += payload.size.toByteArray16(ByteOrder.BIG_ENDIAN)
        packet += payload
        return packet
    }
}
