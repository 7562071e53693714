/*
 * Tests LX file transfer over the fff3 characteristic: a photo pushed by the glasses for AI image
 * understanding, an upload from the phone, and the receiver's CRC check. Each test pairs LX
 * glasses through GlassesLink, waits with await or idle, and compares the bytes stored or sent at
 * either end.
 */
package com.qy.bluetooth.executor.lanxun

import com.qy.bluetooth.GlassesLink
import com.qy.bluetooth.cmd.lanxun.FileCommand
import com.qy.bluetooth.cmd.lanxun.FilePipelineContentType
import com.qy.bluetooth.cmd.lanxun.FilePipelineErrorCode
import com.qy.bluetooth.executor.core.BluetoothSendHub
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Glasses
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LXFileTransferTest {
    private val link = GlassesLink()

    @After
    fun tearDown() = link.close()

    @Test
    fun photoPushedOnFff3LandsAsFile() {
        val glasses = link.connect(Glasses.Platform.LX)
        var result: File? = null
        // The factory places the incoming name under dir/ai, and the error callback throws so any
        // failure aborts the test.
        BluetoothSendHub.startAiImageUnderstanding(640, 480, 5_000L, { name -> File(link.dir, "ai/$name") },
            { result = it }, { error -> throw AssertionError("$error") })
        link.await { result != null }

        // The pushed photo arrives as ai.jpg and equals the glasses' camera image.
        assertEquals(File(link.dir, "ai/ai.jpg"), result)
        assertArrayEquals(glasses.camera, result!!.readBytes())
    }

    @Test
    fun uploadIsAcknowledgedAndStoredOnGlasses() {
        val glasses = link.connect(Glasses.Platform.LX)
        val file = File(link.dir, "song.mp3").apply { writeBytes(ByteArray(1000) { (it % 251).toByte() }) }
        BluetoothSendHub.uploadFileToDevice(file, FilePipelineContentType.Binary)

        // The upload counts as finished when onFileTransferCompleted records a "file" event.
        assertTrue(link.await { link.events.any { it.first == "file" } })
        assertEquals(FileCommand.FileUpload, link.last<FileCommand>("file"))
        assertArrayEquals(file.readBytes(), File(glasses.mediaDir, "song.mp3").readBytes())
    }

    // A WaitAck request with a bad CRC gets a NACK (CRCError); a frame in default mode is only dropped.
    @Test
    fun badCrcIsNackedOnlyWhenTheSenderWaitsForAck() {
        val glasses = link.connect(Glasses.Platform.LX)
        val fff3 = LXSendManager.sharedInstance.fileTransferCharacteristic!!
        // Builds a FileReceive frame with sequence 7 and the given flag, then bumps its last byte
        // so the CRC check fails.
        fun frame(flag: Int) = FileCommandHeader.makeHeader(7, FileCommand.FileReceive, CommandFlag(flag), 0, byteArrayOf(3, 1, 1))
            .makeData().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }

        // The frame is fed in as if it came from the glasses on fff3, with the default flag 0x00.
        LXFileTransferAccept.onReceiveData(frame(0x00), fff3)
        link.idle(100)
        // Nothing is written back for a corrupt frame without WaitAck.
        assertTrue(glasses.frames.none { it.first == 0xfff3 })

        // With flag 0x10 the app must answer.
        LXFileTransferAccept.onReceiveData(frame(0x10), fff3)
        link.idle(100)
        val nack = FileCommandHeader.getHeader(glasses.frames.single { it.first == 0xfff3 }.second)!!
        assertEquals(CommandFlag.CMDType.Response, nack.flag.cmdType)
        // The sixth payload byte carries the CRCError code.
        assertEquals(listOf<Byte>(1, 1, 1, 2, 1, FilePipelineErrorCode.CRCError.value.toByte()), nack.payloadData.take(6))
    }
}
