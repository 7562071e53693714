/*
 * Drives a firmware update of a 5000-byte file to LX glasses, using the ABOta engine, the BLE GATT
 * transport and GlassesLink as the glasses. Control runs in a loop. The transport reports
 * Bluetooth ready, then the engine gets a file reader and is prepared. Status 0 makes the test
 * start the update, each finished write calls nextRun, and each notification goes to handleData.
 * The test checks the status sequence and the bytes the glasses received, then checks that the
 * central becomes ready after Bluetooth is resumed.
 */
package com.galvozo.fota.ble

import android.bluetooth.BluetoothAdapter
import com.galvozo.fota.abota.ABOta
import com.qy.bluetooth.GlassesLink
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
class BleFotaGattTransportTest {
    /**
     * One link per test instance, closed after the test by tearDown.
     */
    private val link = GlassesLink()

    @After
    fun tearDown() = link.close()

    // The firmware goes over the OTA characteristics in chunks, one per finished write, and the
    // update ends when the glasses have verified the image.
    @Test
    fun firmwareImageReachesTheGlassesAndIsVerified() {
        val glasses = link.connect(Glasses.Platform.LX)
        link.central.prepareBluetoothForFota()
        // Each byte is index × 31 cut to a byte, so a misplaced chunk changes the compared bytes;
        // index 9 gives 279, stored as 23.
        val image = File(link.dir, "ota.fot").apply { writeBytes(ByteArray(5000) { (it * 31).toByte() }) }
        val statuses = mutableListOf<Int>()
        val ota = ABOta()
        val transport = BleFotaGattTransport(link.context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(glasses.mac))
        ota.setSendCallback(transport)
        ota.setEventListener(object : ABOta.EventListener {
            override fun onStatusChanged(status: Int, value: Int) {
                statuses += status
                // startOTA runs inside the listener on status 0, so the transfer starts only once
                // prepareToUpdate has brought the engine to that status.
                if (status == 0) ota.startOTA()
            }
            override fun onReceiveVersion(version: Int) {}
            override fun onReceiveTwsInfo(isTws: Boolean, isTwsConnected: Boolean) {}
            override fun onReceiveChannel(isLeftChannel: Boolean) {}
        })
        transport.eventListener = object : FotaBleEventListener {
            override fun onBluetoothReady() {
                // The reader is set before prepareToUpdate, so the engine has its data when
                // preparation begins.
                ota.setDataReader(FileFotaDataReader(image.path))
                ota.prepareToUpdate()
            }
            override fun onReceive(data: ByteArray) = ota.handleData(data)
            override fun onSend(data: ByteArray?) = ota.nextRun()
        }
        transport.open()
        // The whole transfer and verification must finish within this idle period for the checks
        // below to pass.
        link.idle(2000)

        // Only the first two statuses and the last one are checked; any statuses in between may
        // vary.
        assertEquals(listOf(0, 1), statuses.take(2))
        assertEquals(5, statuses.last())
        assertTrue(glasses.otaVerified)
        assertArrayEquals(image.readBytes(), glasses.otaImage.toByteArray())
        transport.close()
        // Bluetooth is resumed only after the transport has closed, and the longer idle gives the
        // central time to report ready.
        link.central.resumeBluetoothAfterFota()
        link.idle(6000)
        assertTrue(link.central.isReady)
    }
}
