/*
 * Checks both media-import paths end to end against glasses whose storage holds a photo and a
 * recording. For LX, a Bluetooth file-transfer start yields P2P credentials and an HTTP service,
 * which P2PGlassesDownloader joins, lists and downloads from. For BK, a hotspot is switched on
 * over Bluetooth and joined with WifiConnector, then its FTP server is listed and given an upload.
 * The class's Config installs the GlassesConnectivity and GlassesWifiP2p shadows that these Wi-Fi
 * joins run against.
 */
package com.qy.bluetooth

import android.Manifest
import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.cmd.lanxun.FileTransferControlResponse
import com.qy.bluetooth.cmd.lanxun.WifiMode
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.models.QYBKWifiModel
import com.qy.bluetooth.objects.BKWifiMode
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.FTPManager
import com.qy.commonutils.common.FileItem
import com.qy.commonutils.common.FileType
import com.qy.commonutils.common.GlassesHttpDownloader
import com.qy.commonutils.common.P2PGlassesDownloader
import com.qy.commonutils.common.WifiConnector
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.Glasses
import stubs.device.GlassesConnectivity
import stubs.device.GlassesWifiP2p
import java.io.File
import java.util.Date

/** Media import from the glasses: LX over P2P and HTTP, BK over the hotspot and FTP. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlassesConnectivity::class, GlassesWifiP2p::class])
class MediaImportTest {
    private val link = GlassesLink()
    /**
     * 70,000 bytes in a repeating 0..252 pattern, so a truncated or misordered copy fails the byte
     * comparison.
     */
    private val photo = ByteArray(70_000) { (it % 253).toByte() }
    /**
     * Filled at construction, before any test connects, so the glasses start with these two files
     * in storage.
     */
    private val storage = File(link.dir, "storage").apply {
        mkdirs()
        File(this, "IMG_0001.jpg").writeBytes(photo)
        File(this, "REC_0002.opus").writeBytes(ByteArray(400) { 1 })
    }

    @After
    fun tearDown() = link.close()

    @Test
    fun lxFilesComeOverP2pAndAreDeletedOnTheGlasses() {
        link.connect(Glasses.Platform.LX)
        BluetoothSendHub.startFileTransfer(WifiMode.P2P)
        // 200 ms of looper time covers both the start reply and the later service-info reply.
        link.idle(200)
        val replies = link.events.filter { it.first == Command.FileTransferController }.map { it.second as FileTransferControlResponse }
        // The SSID comes from the start reply, and the HTTP endpoint from the last reply that
        // carries ready service info.
        val ssid = replies.first { it.isStartResponse }.p2pInfo!!.ssid
        val service = replies.last { it.hasReadyServiceInfo() }.serviceInfo!!

        shadowOf(link.context).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val done = mutableListOf<String>()
        val downloader = P2PGlassesDownloader(link.context)
        // Each callback starts the next step: connected, then fetch the list, then download
        // everything. Results go into done in order, so the expected list also checks ordering.
        downloader.listener = object : P2PGlassesDownloader.Listener, GlassesHttpDownloader.FileListener {
            override fun onP2PConnected() { downloader.fetchFileList() }
            override fun onP2PConnectFailed(error: String) { done += "failed $error" }
            override fun onRequestPermission(requestCode: Int) {}
            // Files are saved to dir/import. The last argument is true here, and afterwards the
            // glasses' storage is found empty.
            override fun onFileListFetched(fileNames: List<String>) { downloader.downloadAllFiles(fileNames, File(link.dir, "import"), true) }
            override fun onFileListFetchFailed(error: String) { done += "failed $error" }
            override fun onDownloadProgress(fileName: String, progressPercent: Int, bytesPerSec: Long, etaSec: Long) {}
            override fun onDownloadSuccess(fileName: String, url: String, savedPath: String) { done += fileName }
            override fun onDownloadFailed(fileName: String, error: String) { done += "failed $fileName" }
            override fun onAllDownloadsCompleted(successCount: Int, failCount: Int) { done += "all $successCount/$failCount" }
        }
        downloader.connectP2P(P2PGlassesDownloader.GlassesP2PInfo(ssid, "http", service.port, service.host, service.path, service.fileListName))

        // Waits in real time for the final summary entry. On timeout, the message shows whatever
        // was collected.
        assertTrue(done.toString(), link.await { done.any { it.startsWith("all") } })
        // Two successes and no failures, in listing order.
        assertEquals(listOf("IMG_0001.jpg", "REC_0002.opus", "all 2/0"), done)
        assertArrayEquals(photo, File(link.dir, "import/IMG_0001.jpg").readBytes())
        assertTrue(storage.listFiles()!!.isEmpty())
    }

    @Test
    fun bkHotspotServesTheFilesByFtpAndTakesTheFirmware() {
        ContextHolder.setApplication(link.context)
        link.connect(Glasses.Platform.BK)
        BluetoothSendHub.controlWiFi(BKWifiMode.Hotspot, true)
        link.idle(200)
        // The hotspot's SSID, password, LAN address and FTP settings all come from the
        // network-status reply.
        val network = link.last<QYBKWifiModel.QYBKNetworkStatusModel>(BKCommandType.BKGetNetworkStatus)!!
        var joined: Boolean? = null
        // The callback's first argument tells whether the join succeeded.
        WifiConnector(link.context).connect(network.wifi.ssid, network.wifi.password) { ok, _, _ -> joined = ok }
        link.idle(100)
        assertEquals(true, joined)
        BluetoothSendHub.controlFTP(true)
        link.idle(200)

        var listed: List<FileItem>? = null
        FTPManager.connect(network.lan.ipAddress, network.ftp.port, "/", network.ftp.user, network.ftp.password) { listed = it.getOrThrow() }
        link.await { listed != null }
        // Sorted by name so the check does not depend on the server's listing order. The sizes
        // match the files written at construction.
        assertEquals(listOf("IMG_0001.jpg" to 70_000L, "REC_0002.opus" to 400L), listed!!.map { it.name to it.size }.sortedBy { it.first })

        // A 3000-byte file to upload, named DZZ_1_1.bin.
        val firmware = File(link.dir, "DZZ_1_1.bin").apply { writeBytes(ByteArray(3000) { 7 }) }
        var uploaded = false
        FTPManager.addUploadTasks(listOf(FileItem(firmware.name, firmware.path, FileType.OTHER, firmware.length(), Date())),
            network.lan.ipAddress, network.ftp.port, network.ftp.user, network.ftp.password, "/", success = { _, _, _, _ -> uploaded = true })
        link.await { uploaded }
        // The upload lands in the glasses' storage dir under the same name.
        assertArrayEquals(firmware.readBytes(), File(storage, firmware.name).readBytes())
    }
}
