// Stand-in for the glasses' Wi-Fi side: the HTTP file server (LX import over P2P or AP) and the FTP
// server from ftpserver-core (BK import and firmware upload), both over the glasses' media folder on
// the host the glasses report (a setting pointing at this machine); and the phone joining the
// glasses' hotspot or P2P group, reported through Robolectric's connectivity and Wi-Fi P2P shadows
// (register GlassesConnectivity and GlassesWifiP2p with @Config(shadows = ...)).
package stubs.device

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiP2pManager
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class GlassesWifi(private val glasses: Glasses) {
    // What the glasses' radio is doing: its own hotspot / AP, or a P2P group it owns.
    var hotspot = false
    var p2pGroup = false
    val p2pAddress = "02:" + glasses.mac.substring(3).lowercase()
    private var http: HttpServer? = null
    private var ftp: FtpServer? = null

    fun startHttp(): Int {
        http?.let { return it.address.port }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(glasses.host), 0), 0)
        server.createContext(Glasses.MEDIA_PATH + "/") { exchange ->
            val name = exchange.requestURI.path.removePrefix(Glasses.MEDIA_PATH + "/")
            val file = File(glasses.mediaDir, name).takeIf { it.isFile && it.parentFile == glasses.mediaDir }
            val body = when {
                exchange.requestMethod == "DELETE" -> if (file?.delete() == true) ByteArray(0) else null
                name == "media.config" -> mediaFiles().joinToString("\n").toByteArray()
                else -> file?.readBytes()
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
        http = server
        return server.address.port
    }

    fun mediaFiles(): List<String> = glasses.mediaDir.listFiles()?.filter { it.isFile }?.map { it.name }?.sorted() ?: emptyList()

    // The user may read, write and delete in the media folder.
    fun startFtp(): Int {
        if (ftp != null) return glasses.ftpPort
        val factory = FtpServerFactory()
        val listener = ListenerFactory().apply { port = 0; serverAddress = glasses.host }.createListener()
        factory.addListener("default", listener)
        val users = PropertiesUserManagerFactory().createUserManager()
        users.save(BaseUser().apply {
            name = Glasses.FTP_USER
            password = Glasses.FTP_PASSWORD
            homeDirectory = glasses.mediaDir.absolutePath
            authorities = listOf(WritePermission())
        })
        factory.userManager = users
        ftp = factory.createServer().apply { start() }
        return listener.port
    }

    fun stopHttp() {
        http?.stop(0)
        http = null
    }

    fun stopFtp() {
        ftp?.stop()
        ftp = null
    }

    companion object {
        val inRange = mutableListOf<Glasses>()
        private val main = Handler(Looper.getMainLooper())
        private var networks = 100

        fun nextNetwork() = networks++

        fun sendBroadcast(intent: Intent) {
            val app = RuntimeEnvironment.getApplication()
            main.post { app.sendBroadcast(intent.setPackage(app.packageName)) }
        }
    }
}

/**
 * The phone's connectivity: a request for a Wi-Fi network whose SSID is a hotspot of glasses in
 * range is granted.
 */
@Implements(ConnectivityManager::class)
class GlassesConnectivity : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, callback)
        val ssid = (request.networkSpecifier as? WifiNetworkSpecifier)?.ssidPatternMatcher?.path ?: return
        GlassesWifi.inRange.firstOrNull { it.wifi.hotspot && it.name == ssid } ?: return
        val network = ShadowNetwork.newInstance(GlassesWifi.nextNetwork())
        Handler(Looper.getMainLooper()).post { callback.onAvailable(network) }
    }
}

/**
 * The phone's Wi-Fi P2P: discovery finds the P2P groups of glasses in range, and connecting to
 * one forms the group with the glasses as owner at their host address.
 */
@Implements(WifiP2pManager::class)
class GlassesWifiP2p : ShadowWifiP2pManager() {
    @Implementation
    protected fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        Handler(Looper.getMainLooper()).post { listener?.onSuccess() }
        val peers = WifiP2pDeviceList()
        GlassesWifi.inRange.filter { it.wifi.p2pGroup }.forEach {
            peers.update(WifiP2pDevice().apply { deviceName = it.name; deviceAddress = it.wifi.p2pAddress })
        }
        GlassesWifi.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers))
    }

    @Implementation
    override fun connect(channel: WifiP2pManager.Channel, config: WifiP2pConfig, listener: WifiP2pManager.ActionListener?) {
        super.connect(channel, config, listener)
        val glasses = GlassesWifi.inRange.firstOrNull { it.wifi.p2pGroup && it.wifi.p2pAddress == config.deviceAddress } ?: return
        setConnectionInfo(channel, WifiP2pInfo().apply {
            groupFormed = true
            groupOwnerAddress = InetAddress.getByName(glasses.host)
        })
        GlassesWifi.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
    }
}
