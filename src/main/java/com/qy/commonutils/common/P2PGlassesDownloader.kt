/*
 * Drives a Wi-Fi Direct join to the glasses and passes the resulting host to the inherited HTTP
 * fetching. connectP2P records the service settings and the target, then either asks the host for
 * a permission and resumes in onRequestPermissionsResult, or calls join directly. join opens a
 * fresh channel, registers a receiver for peer and connection broadcasts and starts discovery. The
 * receiver connects to the first peer whose name matches, and once a group forms it hands the
 * owner's address to defaultHost and reports success. disconnectP2P tears down the receiver, group
 * and channel and clears the shared state.
 */
package com.qy.commonutils.common

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper

/**
 * Joins the glasses' Wi-Fi Direct group, then fetches their file list and files over HTTP (see
 * GlassesHttpDownloader). Joining: discover peers, connect to the peer named info.deviceName, and
 * once the group has formed take the group owner's address as the host unless one is set.
 */
class P2PGlassesDownloader(context: Context) : GlassesHttpDownloader(context) {

    /**
     * deviceName must equal a discovered peer's name exactly; the other fields go to
     * updateServiceInfo before any join starts.
     */
    data class GlassesP2PInfo(
        val deviceName: String,
        val protocol: String,
        val port: Int,
        val serviceHost: String?,
        val servicePath: String,
        val fileListName: String
    )

    interface Listener : FileListener {
        fun onP2PConnected()
        fun onP2PConnectFailed(error: String)
        /** The host asks for the nearby-devices or location permission and passes the result on. */
        fun onRequestPermission(requestCode: Int)
    }

    var listener: Listener? = null
    /**
     * The same listener object receives the inherited file callbacks.
     */
    override val fileListener: FileListener? get() = listener

    /**
     * Null when the device offers no Wi-Fi P2P service; join then reports failure instead of
     * connecting.
     */
    private val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private var pending: GlassesP2PInfo? = null
    private var connecting = false

    fun connectP2P(info: GlassesP2PInfo) {
        updateServiceInfo(info.protocol, info.serviceHost, info.port, info.servicePath, info.fileListName)
        pending = info
        if (!hasPermission()) {
            listener?.onRequestPermission(PERMISSION_REQUEST_CODE)
            return
        }
        join(info)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        val info = pending ?: return
        // A non-null channel means join already ran, so a late or repeated permission result
        // starts no second join.
        if (requestCode != PERMISSION_REQUEST_CODE || channel != null) return
        // One granted permission is enough, matching the either-or test in hasPermission.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            join(info)
        } else {
            listener?.onP2PConnectFailed("Wi-Fi P2P permission denied")
        }
    }

    private fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun join(info: GlassesP2PInfo) {
        val manager = manager
        if (manager == null) {
            listener?.onP2PConnectFailed("Wi-Fi P2P is not available")
            return
        }
        // Drops the receiver of an earlier join so two receivers never act at once; runCatching
        // absorbs the error when it is no longer registered.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        val channel = manager.initialize(context, Looper.getMainLooper(), null)
        this.channel = channel
        connecting = false
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                        // After a connect is issued, further peer broadcasts are ignored so
                        // connect is not sent again.
                        if (connecting) return
                        val peers = intent.getParcelableExtra<WifiP2pDeviceList>(WifiP2pManager.EXTRA_P2P_DEVICE_LIST)
                        val device = peers?.deviceList?.firstOrNull { it.deviceName == info.deviceName } ?: return
                        connecting = true
                        val config = WifiP2pConfig().apply {
                            deviceAddress = device.deviceAddress
                            wps.setup = WpsInfo.PBC
                        }
                        manager.connect(channel, config, failOnly("connect to ${info.deviceName}"))
                    }
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION ->
                        manager.requestConnectionInfo(channel) { p2pInfo: WifiP2pInfo? ->
                            if (p2pInfo?.groupFormed == true && !linkUp && this@P2PGlassesDownloader.channel === channel) {
                                defaultHost(p2pInfo.groupOwnerAddress?.hostAddress)
                                linkUp = true
                                listener?.onP2PConnected()
                            } else if (p2pInfo?.groupFormed != true && linkUp && this@P2PGlassesDownloader.channel === channel) {
                                linkUp = false
                                listener?.onP2PConnectFailed("Wi-Fi P2P group lost")
                            }
                        }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        // Registration comes before discoverPeers so the broadcasts that discovery triggers reach
        // this receiver.
        context.registerReceiver(receiver, filter)
        manager.discoverPeers(channel, failOnly("discover peers"))
    }

    /**
     * Success is silent; only failures reach the listener, with the framework's numeric reason
     * appended.
     */
    private fun failOnly(step: String) = object : WifiP2pManager.ActionListener {
        override fun onSuccess() {}
        override fun onFailure(reason: Int) {
            listener?.onP2PConnectFailed("$step failed: $reason")
        }
    }

    /** Leaves the group and stops listening; a later connectP2P starts over. */
    fun disconnectP2P() {
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        channel?.let { ch ->
            manager?.removeGroup(ch, null)
            // Channel.close exists only from API 27, so older devices just drop the reference.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) ch.close()
        }
        channel = null
        // Clearing pending makes a permission result that arrives after disconnecting do nothing.
        pending = null
        linkUp = false
        stopHttp()
    }

    companion object {
        /** The request code the host passes back to onRequestPermissionsResult. */
        const val PERMISSION_REQUEST_CODE = 1001
    }
}
