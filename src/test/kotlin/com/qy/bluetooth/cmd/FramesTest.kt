/*
 * Pins the byte layout of both command framings and the LX device-info TLV decoding. BK commands
 * are split into frames of up to 192 data bytes, each with an 8-byte header and a CRC-8. LX bodies
 * carry a header, a payload and a trailing CRC-16, and parse back into the same command.
 */
package com.qy.bluetooth.cmd

import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.cmd.beken.CMDMaker
import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.cmd.lanxun.DeviceInfoTLVResponse
import com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType
import com.qy.bluetooth.executor.lanxun.CommandBody
import com.qy.bluetooth.executor.lanxun.CommandType
import com.qy.bluetooth.executor.lanxun.LXSeqNumGenerator
import com.qy.bluetooth.tools.CRC16
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FramesTest {
    /**
     * Uppercase hex with no separators, used to compare byte ranges.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }

    @Test
    fun bkCommandIsCutInto192ByteFramesEachWithHeaderAndCrc8() {
        val frames = CMDMaker.makeCMD(BKCommandType.BKSetSystem, ByteArray(400) { 0x31 }).map { it.payload }

        // The 400 data bytes split into 192 + 192 + 16, each behind an 8-byte header, giving
        // frames of 200, 200 and 24 bytes.
        assertEquals(listOf(200, 200, 24), frames.map { it.size })
        // The second byte is C0 on frames that are followed by more and 40 on the last one.
        assertEquals(listOf("ED C0", "ED C0", "ED 40"), frames.map { "%02X %02X".format(it[0], it[1]) })
        // Byte 2 differs on each of the three frames.
        assertEquals(3, frames.map { it[2] }.toSet().size)
        // Length counts key and data; the key is big-endian.
        assertEquals("00C21001", hex(frames[0].copyOfRange(4, 8)))
        // 0x12 = 18 = 2 key bytes + 16 data bytes, just as 0xC2 = 194 = 2 + 192 on the first
        // frame.
        assertEquals("00121001", hex(frames[2].copyOfRange(4, 8)))
        // CRC-8 (poly 07) of key and data: 10 01 31 31 ... 31 (16 data bytes).
        assertEquals(0x95.toByte(), frames[2][3])
    }

    @Test
    fun lxFrameHasHeaderPayloadAndCrc16AndParsesBack() {
        LXSeqNumGenerator.reset()
        val data = CommandBody.makeBodyWith(Command.GetDeviceBasicInfo, CommandType.Request, byteArrayOf(0x17, 0)).makeData()

        // The first 11 bytes are the header followed by the two payload bytes, and the CRC follows
        // in bytes 11 and 12.
        assertEquals("FE0010000100000200" + "1700", hex(data.copyOfRange(0, 11)))
        // The CRC-16 covers those 11 bytes and is stored high byte first.
        assertEquals(CRC16.calculate(data.copyOfRange(0, 11)), (data[11].toInt() and 0xFF shl 8) or (data[12].toInt() and 0xFF))
        // 0x29B1 is the well-known CRC-16/CCITT-FALSE check value for "123456789", which fixes the
        // variant in use.
        assertEquals(0x29B1, CRC16.calculate("123456789".toByteArray()))
        val body = CommandBody.getBodyFrom(data)!!
        assertEquals(Command.GetDeviceBasicInfo, body.header.command)
        assertEquals(CommandType.Request, body.header.commandType)
        assertEquals("1700", hex(body.payload))
        // Each makeBodyWith call draws from the shared generator. After reset the body above took
        // the first number, so this second body gets 1.
        assertEquals(1, CommandBody.makeBodyWith(Command.TakePicture, CommandType.Request, byteArrayOf()).header.seqFlag.num)
    }

    @Test
    fun deviceInfoTlvsGiveBatteryChargingAndNestedFileCounts() {
        val info = DeviceInfoTLVResponse.getTLVFrom(byteArrayOf(1, 2, 0xD5.toByte(), 0x20, 0x20, 8, 0, 1, 1, 3, 3, 1, 2, 3, 0x17, 4, 1, 2, 0x10, 0x27))

        assertEquals(85, info.leftBattery.level)
        assertEquals(com.qy.bluetooth.cmd.lanxun.BatteryInfo.Status.Charging, info.leftBattery.status)
        assertEquals(32, info.rightBattery.level)
        assertEquals("1.2.3", info.firmwareVersion.mcuVersion)
        assertEquals(10000, info.syncFileQuantity.photoQuantity)
        // updateProperties lists only the info types present in the input.
        assertEquals(setOf(GetDeviceInfoType.BatteryLevel, GetDeviceInfoType.FirmwareVersion, GetDeviceInfoType.SyncFileQuantity), info.updateProperties)
    }
}
