/*
 * Serves a file list and one photo from the JDK's HttpServer on loopback. It then takes
 * ApGlassesDownloader and P2PGlassesDownloader through their connect steps, driving them with
 * Robolectric's ConnectivityManager and Wi-Fi P2P shadows and test broadcasts. Both must fetch the
 * list, download the entry that exists and report the missing one as failed. Every listener call
 * is appended to events in order; idleUntil and the assertions read that list. For the P2P test a
 * custom shadow records the channel passed to discoverPeers, so the test can attach connection
 * info to that channel before broadcasting the connection change.
 */
package com.qy.commonutils.common

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** Both downloaders join through Robolectric's Wi-Fi shadows and fetch from a loopback HTTP server. */
@RunWith(RobolectricTestRunner::class)
class GlassesDownloaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Bound to loopback with port 0, so the operating system picks the port; the port getter reads
     * it back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * 100,000 bytes cycling through 0..250, compared byte for byte with the saved file.
     */
    private val photo = ByteArray(100_000) { (it % 251).toByte() }
    private val events = mutableListOf<String>()

    @Before
    fun startGlassesServer() {
        // Only paths under /files/ are handled. media.config lists two names, but only the photo
        // has a body, so REC_0002.opus and any other path get a 404.
        server.createContext("/files/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/files/media.config" -> "IMG_0001.jpg\nREC_0002.opus\n".toByteArray()
                "/files/IMG_0001.jpg" -> photo
                else -> null
            }
            // For HttpServer a response length of -1 means no body follows, which is what the 404
            // case needs.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // Closing the response body ends the exchange, even when nothing was written.
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
    }

    @After
    fun stopGlassesServer() = server.stop(0)

    private val port get() = server.address.port

    /** Runs the main looper until cond holds; the downloads run on their own thread meanwhile. */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out; events: $events", cond())
    }

    /**
     * Open and inner, so each test can add its own transport listener to it and still append to
     * this test instance's events.
     */
    private open inner class Recorder : GlassesHttpDownloader.FileListener {
        var names: List<String>? = null
        override fun onFileListFetched(fileNames: List<String>) { names = fileNames; events += "list $fileNames" }
        override fun onFileListFetchFailed(error: String) { events += "listFailed" }
        override fun onDownloadProgress(fileName: String, progressPercent: Int, bytesPerSec: Long, etaSec: Long) {
            // Only the 100% call is recorded, because the intermediate percentages depend on how
            // the transfer is chunked.
            if (progressPercent == 100) events += "progress100 $fileName"
        }
        override fun onDownloadSuccess(fileName: String, url: String, savedPath: String) { events += "saved $fileName" }
        override fun onDownloadFailed(fileName: String, error: String) { events += "failed $fileName" }
        override fun onAllDownloadsCompleted(successCount: Int, failCount: Int) { events += "done $successCount/$failCount" }
    }

    /**
     * This is the part both transports share. The connection must already report HTTP ready; the
     * list is fetched and awaited, every listed name is downloaded into saveDir, and the test
     * waits for the completion event.
     */
    private fun fetchAndDownload(downloader: GlassesHttpDownloader, recorder: Recorder, saveDir: File) {
        assertTrue(downloader.isHttpReady())
        downloader.fetchFileList()
        idleUntil { recorder.names != null }
        downloader.downloadAllFiles(recorder.names!!, saveDir, false)
        idleUntil { events.any { it.startsWith("done") } }
        // The photo must reach 100% and be saved, the recording must fail on its 404, and
        // completion must report 1 success and 1 failure.
        assertTrue(events.toString(), events.containsAll(listOf("progress100 IMG_0001.jpg", "saved IMG_0001.jpg", "failed REC_0002.opus", "done 1/1")))
        assertTrue(photo.contentEquals(File(saveDir, "IMG_0001.jpg").readBytes()))
        // A failed download leaves no file behind in saveDir.
        assertTrue(!File(saveDir, "REC_0002.opus").exists())
    }

    @Test
    fun apJoinsTheHotspotThenDownloadsTheListedFiles() {
        val downloader = ApGlassesDownloader(app)
        val recorder = object : Recorder(), ApGlassesDownloader.Listener {
            override fun onApConnected() { events += "connected" }
            override fun onApConnectFailed(error: String) { events += "connectFailed" }
        }
        downloader.listener = recorder
        downloader.connectAp(ApGlassesDownloader.GlassesApInfo("GLASSES-AP", "12345678", "http", port, "127.0.0.1", "/files", "media.config"))
        // Right after connectAp the downloader is not yet ready, because no network has been
        // reported.
        assertTrue(!downloader.isHttpReady())
        // The system joins the hotspot: Robolectric's ConnectivityManager reports the network.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network: Network = ShadowNetwork.newInstance(7)
        // The registered callbacks are copied before they are called, so the list can change while
        // they run.
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(network) }
        idleUntil { "connected" in events }
        fetchAndDownload(downloader, recorder, File(app.filesDir, "ap"))
        // disconnect must clear readiness, so a later fetch would not use the old connection.
        downloader.disconnect()
        assertTrue(!downloader.isHttpReady())
    }

    /** Robolectric's Wi-Fi P2P shadow, plus peer discovery, whose results the test then broadcasts. */
    @Implements(WifiP2pManager::class)
    class ShadowWifiP2pDiscovery : ShadowWifiP2pManager() {
        @Implementation
        protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
            // The channel is stored in the companion object so the test can later give connection
            // info for that same channel.
            discovering = channel
            // Discovery is reported as started at once; the peers come later through the broadcast
            // the test sends.
            listener?.onSuccess()
        }

        companion object {
            var discovering: WifiP2pManager.Channel? = null
        }
    }

    @Test
    @Config(shadows = [ShadowWifiP2pDiscovery::class])
    fun p2pJoinsTheGroupOwnerThenDownloadsFromIt() {
        // With the permission granted, connectP2P goes ahead without calling onRequestPermission,
        // unlike the denied case further down.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        val downloader = P2PGlassesDownloader(app)
        val recorder = object : Recorder(), P2PGlassesDownloader.Listener {
            override fun onP2PConnected() { events += "connected" }
            override fun onP2PConnectFailed(error: String) { events += "connectFailed $error" }
            override fun onRequestPermission(requestCode: Int) { events += "permission" }
        }
        downloader.listener = recorder
        // No service host: the group owner's address is used.
        downloader.connectP2P(P2PGlassesDownloader.GlassesP2PInfo("DZZ-Glasses", "http", port, null, "/files", "media.config"))
        // Idling lets the work connectP2P queued on the main looper finish before the peer list
        // arrives.
        shadowOf(Looper.getMainLooper()).idle()
        // Two peers are listed, and only the one whose name matches the name in GlassesP2PInfo
        // should be chosen.
        val peers = WifiP2pDeviceList().apply {
            update(WifiP2pDevice().apply { deviceName = "Other"; deviceAddress = "02:00:00:00:00:01" })
            update(WifiP2pDevice().apply { deviceName = "DZZ-Glasses"; deviceAddress = "02:00:00:00:00:02" })
        }
        // setPackage keeps the broadcast within this app, where the downloader's receiver gets it.
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).setPackage(app.packageName)
            .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers))
        shadowOf(Looper.getMainLooper()).idle()
        // The glasses accept: the group forms with them as owner.
        val p2p = app.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // If discoverPeers had not been called, discovering would be null and the info would not
        // attach to the downloader's channel.
        shadowOf(p2p).setConnectionInfo(ShadowWifiP2pDiscovery.discovering, WifiP2pInfo().apply {
            groupFormed = true
            groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        })
        assertTrue(!downloader.isHttpReady())
        // The connection-changed broadcast leads the downloader to the formed group, whose owner
        // is the loopback address where the HTTP server listens.
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).setPackage(app.packageName))
        idleUntil { "connected" in events }
        fetchAndDownload(downloader, recorder, File(app.filesDir, "p2p"))
    }

    @Test
    fun p2pAsksForThePermissionAndFailsWhenItIsDenied() {
        val downloader = P2PGlassesDownloader(app)
        val recorder = object : Recorder(), P2PGlassesDownloader.Listener {
            override fun onP2PConnected() { events += "connected" }
            override fun onP2PConnectFailed(error: String) { events += "connectFailed" }
            override fun onRequestPermission(requestCode: Int) { events += "permission $requestCode" }
        }
        downloader.listener = recorder
        downloader.connectP2P(P2PGlassesDownloader.GlassesP2PInfo("DZZ-Glasses", "http", port, "127.0.0.1", "/files", "media.config"))
        downloader.onRequestPermissionsResult(1001, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("permission 1001", "connectFailed"), events)
    }

    @Test
    fun aMissingFileListIsReportedAsAFailedFetch() {
        val downloader = ApGlassesDownloader(app)
        downloader.listener = object : Recorder(), ApGlassesDownloader.Listener {
            override fun onApConnected() { events += "connected" }
            override fun onApConnectFailed(error: String) { events += "connectFailed" }
        }
        // missing.config is not served, so fetching the list gets a 404 and must be reported
        // through onFileListFetchFailed.
        downloader.connectAp(ApGlassesDownloader.GlassesApInfo("GLASSES-AP", "12345678", "http", port, "127.0.0.1", "/files", "missing.config"))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(8)) }
        idleUntil { "connected" in events }
        downloader.fetchFileList()
        idleUntil { "listFailed" in events }
    }
}
