/*
 * Covers the central's life cycle against Glasses devices. This includes pairing and the ready
 * handshake for BK and LX, BK replies turned into models, and the LX file-transfer start. It also
 * covers retries of unanswered or failing commands, and reconnecting after link loss but not after
 * unpair. All delays are virtual main-looper time advanced with GlassesLink.idle, and replies are
 * read from link.events.
 */
package com.qy.bluetooth.managers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothStatusCodes
import com.qy.bluetooth.GlassesLink
import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.cmd.lanxun.DeviceInfoTLVResponse
import com.qy.bluetooth.cmd.lanxun.FileTransferControlResponse
import com.qy.bluetooth.cmd.lanxun.FileTransferStatus
import com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType
import com.qy.bluetooth.cmd.lanxun.WifiMode
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.models.QYBKFirmwareInfoModel
import com.qy.bluetooth.models.QYBKMediaTriggerModel
import com.qy.bluetooth.models.QYBKWifiModel
import com.qy.bluetooth.models.QYBatteryModel
import com.qy.bluetooth.objects.BKMediaTaskStatus
import com.qy.bluetooth.objects.BKMediaTaskType
import com.qy.bluetooth.objects.BKWifiMode
import com.qy.bluetooth.tools.UserDefaults
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.Glasses
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QYBluetoothCentralTest {
    private val link = GlassesLink()

    @After
    fun tearDown() = link.close()

    @Test
    fun bkGlassesPairConnectAndBecomeReady() {
        val glasses = link.connect(Glasses.Platform.BK)

        // Ready fires exactly once during pairing.
        assertTrue(link.central.isConnected() && link.central.isReady)
        assertEquals(1, link.ready)
        val firmware = link.last<QYBKFirmwareInfoModel>(BKCommandType.BKGetFirmwareInfo)!!
        // The BK glasses report this firmware version and a battery level of 80, and the function
        // data is compared as hex.
        assertEquals("DZZ_1_0", firmware.firmwareVersion)
        assertEquals("111010", firmware.functionData.joinToString("") { "%02X".format(it) })
        assertEquals(80, link.last<QYBatteryModel>(BKCommandType.BKGetBatteryInfo)!!.batteryLevel)
        // The system settings carry the phone's id and language.
        val system = glasses.requests.first { it.first == 0x1001 }.second
        // Byte 1 holds the id's length and the id starts at byte 2, so this reads back the Android
        // id that GlassesLink set.
        assertEquals("a1b2c3d4e5f60718", String(system, 2, system[1].toInt()))
        // Pairing stores the glasses' MAC as the bound device.
        assertEquals(glasses.mac, UserDefaults.bindDeviceMac())
    }

    @Test
    fun lxGlassesReadyOnFileCountReply() {
        val storage = File(link.dir, "storage").apply { mkdirs() }
        // Two photos, one video and one recording give the counts 4, 2, 1, 1 checked below.
        listOf("a.jpg", "b.jpg", "c.mp4", "d.opus").forEach { File(storage, it).writeText(it) }
        link.connect(Glasses.Platform.LX)

        assertTrue(link.central.isReady)
        assertEquals(1, link.ready)
        // The first basic-info reply carries the battery. The file counts may arrive in a later
        // reply, so it is found by updateProperties.
        val replies = link.events.filter { it.first == Command.GetDeviceBasicInfo }.map { it.second as DeviceInfoTLVResponse }
        assertEquals(80, replies.first().leftBattery.level)
        val files = replies.first { GetDeviceInfoType.SyncFileQuantity in it.updateProperties }.syncFileQuantity
        assertEquals(listOf(4, 2, 1, 1), listOf(files.allQuantity, files.photoQuantity, files.videoQuantity, files.audioQuantity))
        // No transfer is running right after connecting.
        assertEquals(FileTransferStatus.Stopped, link.last<FileTransferControlResponse>(Command.FileTransferController)!!.status)
    }

    @Test
    fun bkCommandFromHubComesBackAsModel() {
        link.connect(Glasses.Platform.BK)
        BluetoothSendHub.startVideoRecord()
        link.idle(500)

        // The hub's video command is answered with a media-trigger model showing a video task at
        // work.
        val trigger = link.last<QYBKMediaTriggerModel>(BKCommandType.BKGetMediaTrigger)!!
        assertEquals(BKMediaTaskType.Video, trigger.taskType)
        assertEquals(BKMediaTaskStatus.Working, trigger.taskStatus)

        BluetoothSendHub.controlWiFi(BKWifiMode.Hotspot, true)
        link.idle(500)
        val network = link.last<QYBKWifiModel.QYBKNetworkStatusModel>(BKCommandType.BKGetNetworkStatus)!!
        assertEquals(BKWifiMode.Hotspot, network.wifiMode)
        // The hotspot reports the loopback address, which is how MediaImportTest reaches its FTP
        // server.
        assertEquals("127.0.0.1", network.lan.ipAddress)
        assertEquals(Glasses.WIFI_PASSWORD, network.wifi.password)
    }

    @Test
    fun lxFileTransferStartGivesCredentialsThenServiceInfo() {
        val glasses = link.connect(Glasses.Platform.LX)
        BluetoothSendHub.startFileTransfer(WifiMode.P2P)
        link.idle(500)

        val replies = link.events.filter { it.first == Command.FileTransferController }.map { it.second as FileTransferControlResponse }
        val start = replies.first { it.isStartResponse }
        assertEquals(FileTransferStatus.Transferring, start.status)
        assertEquals(glasses.name, start.p2pInfo!!.ssid)
        // The last controller reply holds the HTTP host, port and media path.
        val service = replies.last().serviceInfo!!
        assertEquals("127.0.0.1:${glasses.httpPort}${Glasses.MEDIA_PATH}", "${service.host}:${service.port}${service.path}")
    }

    @Test
    fun unansweredCommandIsSentThreeTimesThenFails() {
        val glasses = link.connect(Glasses.Platform.BK)
        // The glasses stop answering, so the query below gets no reply.
        glasses.silent = true
        BluetoothSendHub.getOfflineASAuthState()
        // No failure is reported by 8.5 s but one is by 9.1 s, so the three unanswered sends
        // together time out within that window.
        link.idle(8500)
        assertFalse(link.events.any { it.first == "failed" })
        link.idle(600)

        assertEquals(BKCommandType.BKQueryOfflineAuthState, link.last<BKCommandType>("failed"))
        // Counts frames on 0xea02 whose byte 7, the key's low byte in the BK header, matches the
        // query. The query is sent exactly three times.
        assertEquals(3, glasses.frames.count { it.first == 0xea02 && it.second[7].toInt() == 0x09 })

        // A write that keeps failing ends at the same limit.
        shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(glasses.mac)).bluetoothGatts.last())
            .setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        BluetoothSendHub.getOfflineASAuthState()
        // Failing writes reach the same limit within one second, adding a second failure.
        link.idle(1000)
        assertEquals(2, link.events.count { it == "failed" to BKCommandType.BKQueryOfflineAuthState })
    }

    @Test
    fun reconnectsAfterLinkLossButNotAfterUnpair() {
        val glasses = link.connect(Glasses.Platform.LX)
        // Link loss clears both connected and ready at once.
        glasses.disconnect()
        assertFalse(link.central.isConnected() || link.central.isReady)
        // Eleven seconds of looper time let the central reconnect and reach ready again, so ready
        // has now fired twice.
        link.idle(5000 + 6000)
        assertTrue(link.central.isReady)
        assertEquals(2, link.ready)

        link.central.unpair()
        // After unpair no reconnect happens even within 12 s, and the bound MAC is cleared to an
        // empty string.
        link.idle(12_000)
        assertFalse(link.central.isConnected())
        assertEquals("", UserDefaults.bindDeviceMac())
    }
}
