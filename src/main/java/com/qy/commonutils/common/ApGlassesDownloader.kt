package com.qy.commonutils.common

import android.content.Context

/**
 * Joins the glasses' Wi-Fi hotspot through WifiConnector, then fetches their file list and files
 * over HTTP (see GlassesHttpDownloader).
 */
class ApGlassesDownloader(context: Context) : GlassesHttpDownloader(context) {

    data class GlassesApInfo(
        val ssid: String,
        val password: String,
        val protocol: String,
        val port: Int,
        val serviceHost: String?,
        val servicePath: String,
        val fileListName: String
    )

    interface Listener : FileListener {
        fun onApConnected()
        /** Also called when the hotspot is lost after it was joined. */
        fun onApConnectFailed(error: String)
    }

    var listener: Listener? = null
    override val fileListener: FileListener? get() = listener

    private var connector: WifiConnector? = null

    fun connectAp(info: GlassesApInfo) {
        updateServiceInfo(info.protocol, info.serviceHost, info.port, info.servicePath, info.fileListName)
        connector?.cleanup()
        connector = WifiConnector(context).also { wifi ->
            // WifiConnector reports from the system's network thread; listeners run on main.
            wifi.connect(info.ssid, info.password) { isSuccess, _, error ->
                mainHandler.post {
                    if (connector !== wifi) return@post
                    linkUp = isSuccess
                    if (isSuccess) listener?.onApConnected()
                    else listener?.onApConnectFailed(error ?: "Wi-Fi ${info.ssid} lost")
                }
            }
        }
    }

    /** Leaves the hotspot (WifiConnector restores the earlier Wi-Fi) and cancels the requests. */
    fun disconnect() {
        connector?.cleanup()
        connector = null
        linkUp = false
        stopHttp()
    }
}
