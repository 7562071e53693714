/*
 * Joins the device to a named WPA2 network, reports the result through one callback, and
 * afterwards tries to return the phone to the Wi-Fi it used before. connect records the prior
 * network and then branches on the Android release. On Android 10+, it files a specifier-based
 * network request and binds the process to the granted network. On older releases, it adds a
 * WifiConfiguration and waits for a network-state broadcast. Flags limit each success or
 * disconnect report to once per attempt, and time checks thin out repeated logs. Losing a bound
 * network, or calling cleanup, schedules a restore 3 s later, and a check 5 s after that opens the
 * connectivity panel if the old SSID is not back.
 */
package com.qy.commonutils.common

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * One instance handles one attempt at a time: a new connect overwrites the callback, target SSID
 * and flags of any earlier one. The context must be an Activity when the pre-Android-10 path has
 * to ask for location permission, since it is cast for requestPermissions.
 */
class WifiConnector(private val context: Context) {

    /**
     * Set only while the pre-Android-10 state receiver is registered; unregisterConnectionReceiver
     * nulls it.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * The Android 10+ request callback that is currently registered, kept so a later connect,
     * onUnavailable or cleanup can unregister it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Arguments are success, the SSID involved (null on most failures) and an error text (null on
     * success and on disconnect).
     */
    private var connectionCallback: ((Boolean, String?, String?) -> Unit)? = null
    private var ssidToConnect: String? = null
    /**
     * Set once the process binds to the requested network; onLost reads it to decide whether a
     * restore of the original Wi-Fi is due.
     */
    private var isConnected = false
    /**
     * These two flags make the success or bind-failure report go out at most once per connect, and
     * the disconnect report likewise.
     */
    private var connectionCallbackInvoked = false
    private var disconnectCallbackInvoked = false
    /**
     * Shared by onCapabilitiesChanged and both success paths: success is reported only when more
     * than 3000 ms have passed since this stamp. connect resets it to 0, so on the first check any
     * real current time is far above 3000 and the check passes.
     */
    private var lastCapabilitiesChangeTime: Long = 0 // 上次能力变化的时间，用于防抖

    // 记录连接前的Wi-Fi信息
    private var originalWifiSSID: String? = null
    /**
     * -1 means no prior network, the same value WifiInfo reports when none is connected.
     */
    private var originalWifiNetworkId: Int = -1
    private var hadWifiBeforeConnection: Boolean = false
    /**
     * Main-looper handler for the delayed restore; it is replaced on each scheduling and cleared
     * in cleanup.
     */
    private var wifiReconnectHandler: Handler? = null

    companion object {
        /**
         * Passed to requestPermissions and matched again in handlePermissionsResult.
         */
        const val REQUEST_CODE = 100
    }

    // 防抖时间间隔（毫秒）
    private val LOG_DEBOUNCE_INTERVAL = 2000
    /**
     * Both intervals are compared against differences of System.currentTimeMillis values, so they
     * are in milliseconds.
     */
    private val CAPABILITIES_CHANGE_DEBOUNCE_INTERVAL = 3000 // 能力变化防抖时间

    /**
     * Joins all arguments with single spaces, so the tag given as the first argument appears after
     * the fixed prefix in the same line passed to LogUtils.e.
     */
    private fun WIFILog(vararg messages: Any?) {
        val logMessage = messages.joinToString(" ")
        LogUtils.e("WifiConnector $logMessage")
    }

    // 连接 Wi-Fi 方法
    fun connect(
        ssid: String,
        password: String,
        callback: (isSuccess: Boolean, ssid: String?, error: String?) -> Unit
    ) {
        // 初始化状态
        ssidToConnect = ssid
        // The callback and flags are reset before any system call, so a report left over from a
        // previous attempt cannot suppress this one.
        connectionCallback = callback
        isConnected = false
        connectionCallbackInvoked = false
        disconnectCallbackInvoked = false
        lastCapabilitiesChangeTime = 0

        // 检查用户是否已经连接了其他Wi-Fi
        try {
            val wifiManager =
                context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // A networkId of -1 means the device is not on a configured Wi-Fi; only in that case
            // is there nothing to restore later.
            hadWifiBeforeConnection = wifiInfo.networkId != -1
            if (hadWifiBeforeConnection) {
                originalWifiNetworkId = wifiInfo.networkId
                // Quotes are stripped so the stored name compares directly with SSIDs that are
                // read later and stripped the same way.
                originalWifiSSID = wifiInfo.ssid.replace("\"", "")
                WIFILog(
                    "WifiConnector",
                    "连接前Wi-Fi信息: SSID=$originalWifiSSID, networkId=$originalWifiNetworkId"
                )
            } else {
                WIFILog("WifiConnector", "连接前没有Wi-Fi连接")
            }
        } catch (e: Exception) {
            // On any failure the restore logic is disabled for this attempt instead of running on
            // partial data.
            WIFILog("WifiConnector", "检查连接前Wi-Fi状态失败", e)
            hadWifiBeforeConnection = false
            originalWifiSSID = null
            originalWifiNetworkId = -1
        }

        // This SDK check is what keeps the NewApi suppression below valid: connectWithSpecifier is
        // only reached on Android 10+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用WifiNetworkSpecifier
            connectWithSpecifier(ssid, password)
        } else {
            // Android 9及以下使用传统方式
            connectWithConfiguration(ssid, password)
        }
    }

    @SuppressLint("NewApi")

    // Android 10+ 的连接方法
    private fun connectWithSpecifier(ssid: String, password: String) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Only a WPA2 passphrase is set, so the request matches a WPA2-personal network with
        // exactly this SSID.
        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        // Internet and validated capabilities are removed so a network without internet access can
        // still satisfy the request; cellular transport is excluded.
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(wifiNetworkSpecifier)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                // 防抖：避免重复日志
                val currentTime = System.currentTimeMillis()
                // This only gates the log line; the bind below runs on every onAvailable.
                if (currentTime - lastCapabilitiesChangeTime > CAPABILITIES_CHANGE_DEBOUNCE_INTERVAL) {
                    Log.d("WifiConnector", "Wi-Fi 连接成功: $ssid")
                }

                // 尝试绑定到 Wi-Fi 网络
                if (connectivityManager.bindProcessToNetwork(network)) {
                    // The bind routes this process's sockets over the Wi-Fi network even though it
                    // may have no internet capability.
                    isConnected = true
                    // 防抖：避免重复回调
                    val currentTime = System.currentTimeMillis()
                    // Both conditions must hold: more than 3000 ms since
                    // lastCapabilitiesChangeTime, and no earlier report. Example: a report at time
                    // T stamps T, so a second onAvailable at T+1000 fails both checks and is
                    // dropped.
                    if (currentTime - lastCapabilitiesChangeTime > CAPABILITIES_CHANGE_DEBOUNCE_INTERVAL && !connectionCallbackInvoked) {
                        WIFILog("WifiConnector", "成功绑定到 Wi-Fi 网络")
                        connectionCallback?.invoke(true, ssid, null)
                        connectionCallbackInvoked = true
                        lastCapabilitiesChangeTime = currentTime
                    }
                } else {
                    // A failed bind is reported once, as a failure with no SSID.
                    WIFILog("WifiConnector", "绑定到 Wi-Fi 网络失败")
                    if (!connectionCallbackInvoked) {
                        connectionCallback?.invoke(false, null, "绑定到Wi-Fi网络失败")
                        connectionCallbackInvoked = true
                    }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)

                // 防抖：避免重复日志
                val currentTime = System.currentTimeMillis()
                // lastDisconnectLogTime is declared further down, but it is a property, so it
                // already exists by the time this callback runs.
                if (currentTime - lastDisconnectLogTime > LOG_DEBOUNCE_INTERVAL) {
                    WIFILog("WifiConnector", "Wi-Fi 连接断开: $ssid")
                    lastDisconnectLogTime = currentTime
                }

                // 解绑网络
                connectivityManager.bindProcessToNetwork(null)

                // 如果曾经连接成功，现在断开了，需要检查是否重连到原始Wi-Fi
                if (isConnected) {
                    // Only a network that was actually bound triggers a restore. isConnected is
                    // not cleared here, so a later loss in the same attempt schedules a restore
                    // again.
                    scheduleWifiReconnectCheck()
                }

                // 防抖：避免重复回调
                if (!disconnectCallbackInvoked) {
                    // The disconnect is reported as a failure with the SSID and no error text, at
                    // most once per connect call.
                    connectionCallback?.invoke(false, ssid, null)
                    disconnectCallbackInvoked = true
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                // The system calls this when it cannot satisfy the request.
                WIFILog("WifiConnector", "Wi-Fi 连接失败或不可用: $ssid")

                // 清理网络回调
                unregisterNetworkCallback()

                // Unlike the other reports, this one is not guarded by a flag.
                connectionCallback?.invoke(false, null, "Wi-Fi连接失败或不可用")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)

                // 防抖：避免频繁记录能力变化
                val currentTime = System.currentTimeMillis()
                // Capability updates arrive repeatedly while the network is up. This logs at most
                // one every 3000 ms and moves the same stamp that gates the success report.
                if (currentTime - lastCapabilitiesChangeTime > CAPABILITIES_CHANGE_DEBOUNCE_INTERVAL) {
                    WIFILog("WifiConnector", "网络能力变化: $networkCapabilities")

                    // 检查网络质量
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        WIFILog("WifiConnector", "Wi-Fi 网络能力稳定")
                    } else {
                        WIFILog("WifiConnector", "Wi-Fi 网络能力异常")
                    }
                    lastCapabilitiesChangeTime = currentTime
                }
            }
        }

        // 保存网络回调引用
        unregisterNetworkCallback()
        // The previous callback was dropped just before, so at most one specifier request per
        // instance stays registered.
        this.networkCallback = networkCallback
        // The request stays active until its callback is unregistered; releasing it lets the
        // system drop the specified network.
        connectivityManager.requestNetwork(networkRequest, networkCallback)
    }

    // 用于防抖的变量
    private var lastDisconnectLogTime: Long = 0
    /**
     * Only throttles the "no Wi-Fi before" log in scheduleWifiReconnectCheck.
     */
    private var lastReconnectCheckLogTime: Long = 0

    // Android 9及以下的连接方法
    private fun connectWithConfiguration(ssid: String, password: String) {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // 检查位置权限
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // 这里需要在Activity中处理权限请求
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE
            )
            // Without permission the method stops and reports nothing; handlePermissionsResult
            // restarts this path once the user answers.
            return
        }

        // 启用Wi-Fi
        if (!wifiManager.isWifiEnabled) {
            // Switching Wi-Fi on this way is only done below Android 10, the only case in which
            // this method runs.
            wifiManager.isWifiEnabled = true
        }

        // 创建Wi-Fi配置
        val wifiConfig = WifiConfiguration().apply {
            // WifiConfiguration expects the SSID and passphrase wrapped in double quotes; for ssid
            // Home, the stored value is "Home" with the quotes.
            SSID = "\"$ssid\""
            preSharedKey = "\"$password\""

            // Both WPA and RSN protocols, and both CCMP and TKIP ciphers, are allowed, so WPA and
            // WPA2 personal networks both match.
            allowedProtocols.set(WifiConfiguration.Protocol.WPA)
            allowedProtocols.set(WifiConfiguration.Protocol.RSN)
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
            allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
            allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
            allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        }

        // 添加网络配置
        val netId = wifiManager.addNetwork(wifiConfig)
        // addNetwork returns -1 when the configuration is rejected; the failure is reported at
        // once and no receiver is registered.
        if (netId == -1) {
            WIFILog("WifiConnector", "添加网络配置失败")
            connectionCallback?.invoke(false, null, "添加网络配置失败")
            return
        }

        // 断开当前Wi-Fi连接
        wifiManager.disconnect()

        // 启用网络连接
        wifiManager.enableNetwork(netId, true)

        // 重新连接
        wifiManager.reconnect()

        // 注册连接状态接收器
        registerConnectionReceiver()
    }

    // 注册Wi-Fi连接状态接收器（Android 9及以下）
    private fun registerConnectionReceiver() {
        // NETWORK_STATE_CHANGED_ACTION fires on every Wi-Fi state change, so the receiver itself
        // filters for a connected state on the target SSID.
        val filter = IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)

        // Dropping any older receiver first keeps at most one registered.
        unregisterConnectionReceiver()
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Other states, and connections to a different SSID, are ignored, and the receiver
                // stays registered.
                val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                if (networkInfo?.isConnected == true) {
                    val wifiManager =
                        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val wifiInfo = wifiManager.connectionInfo
                    val connectedSSID = wifiInfo.ssid.replace("\"", "")

                    // The live SSID has its quotes stripped so it compares with the plain name
                    // passed to connect.
                    if (connectedSSID == ssidToConnect) {
                        unregisterConnectionReceiver()

                        // 防抖：避免重复日志和回调
                        val currentTime = System.currentTimeMillis()
                        // Uses the same once-only flag and 3000 ms gate as the Android 10+ success
                        // path.
                        if (currentTime - lastCapabilitiesChangeTime > CAPABILITIES_CHANGE_DEBOUNCE_INTERVAL && !connectionCallbackInvoked) {
                            WIFILog("WifiConnector", "Wi-Fi 连接成功: $connectedSSID")
                            connectionCallback?.invoke(true, connectedSSID, null)
                            connectionCallbackInvoked = true
                            lastCapabilitiesChangeTime = currentTime
                        }
                    }
                }
            }
        }

        // This path has no timeout: if the target never connects, no callback is sent, and the
        // receiver stays registered until cleanup unregisters it.
        context.registerReceiver(broadcastReceiver, filter)
    }

    // 注销Wi-Fi连接状态接收器
    private fun unregisterConnectionReceiver() {
        // Unregistering a receiver that was already removed throws, so errors are logged and the
        // field is cleared either way.
        broadcastReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                WIFILog("WifiConnector", "Unregister error", e)
            }
        }
        broadcastReceiver = null
    }

    // 注销网络回调
    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                WIFILog("WifiConnector", "Unregister network callback error", e)
            }
        }
        // Cleared even when unregistering failed, so a later call never tries to unregister the
        // same callback again.
        networkCallback = null
    }

    // 处理权限请求结果（需要在Activity中调用）
    fun handlePermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        ssid: String,
        password: String
    ) {
        if (requestCode == REQUEST_CODE) {
            // Only the first result is inspected, matching the single permission requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，重新尝试连接
                connectWithConfiguration(ssid, password)
            } else {
                WIFILog("WifiConnector", "位置权限被拒绝")
                connectionCallback?.invoke(false, null, "位置权限被拒绝，无法连接Wi-Fi")
            }
        }
    }

    // 清理资源
    fun cleanup() {
        // Both registrations are removed whichever path was used; each helper does nothing when
        // its field is null.
        unregisterConnectionReceiver()
        unregisterNetworkCallback()

        // 清理定时器
        wifiReconnectHandler?.removeCallbacksAndMessages(null)
        wifiReconnectHandler = null

        // 清理网络绑定和可能的重连逻辑
        try {
            WIFILog(
                "WifiConnector",
                "解除网络:${
                    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).bindProcessToNetwork(
                        null
                    )
                }"
            )

            // 清理资源后，检查是否重连到原始Wi-Fi
            scheduleWifiReconnectCheck()
            // The restore check was scheduled after the handler was cleared, so it uses a fresh
            // handler. It still runs 3 s after cleanup when an original Wi-Fi was recorded,
            // because cleanup does not reset that information.
            isConnected = false
        } catch (e: Exception) {
            WIFILog("WifiConnector", "解除网络绑定失败", e)
        }

        // After this point, late system callbacks find a null callback and report nothing.
        connectionCallback = null
        ssidToConnect = null
        isConnected = false
        connectionCallbackInvoked = false
        disconnectCallbackInvoked = false
        lastCapabilitiesChangeTime = 0
        lastDisconnectLogTime = 0
        lastReconnectCheckLogTime = 0
    }

    /**
     * 安排Wi-Fi重连检查，3秒后尝试重新连接到连接前的Wi-Fi
     */
    private fun scheduleWifiReconnectCheck() {
        // 如果连接前有Wi-Fi连接，则安排3秒后重连
        if (hadWifiBeforeConnection && originalWifiSSID != null) {
            // 清理之前的定时器
            wifiReconnectHandler?.removeCallbacksAndMessages(null)

            // 安排3秒后重连
            wifiReconnectHandler = Handler(Looper.getMainLooper())
            // Runs on the main thread 3000 ms later. A new scheduling call first removes any
            // pending run, so only the latest one fires.
            wifiReconnectHandler?.postDelayed({
                reconnectToOriginalWifi()
            }, 3000)

            WIFILog("WifiConnector", "已安排3秒后尝试重新连接到原始Wi-Fi")
        } else {
            // 防抖：避免连续多次相同的日志
            val currentTime = System.currentTimeMillis()
            // With no prior Wi-Fi, this log repeats at most once every 2000 ms, and the stored
            // info is cleared.
            if (currentTime - lastReconnectCheckLogTime > LOG_DEBOUNCE_INTERVAL) {
                WIFILog("WifiConnector", "连接前没有Wi-Fi，不需要检查重连")
                lastReconnectCheckLogTime = currentTime
            }
            // 清理连接前的Wi-Fi信息
            resetOriginalWifiInfo()
        }
    }

    /**
     * 尝试重新连接到原始Wi-Fi
     */
    private fun reconnectToOriginalWifi() {
        // The stored info may have been reset between scheduling and this run, for example by an
        // earlier restore that finished.
        if (!hadWifiBeforeConnection || originalWifiSSID == null) {
            WIFILog("WifiConnector", "没有原始Wi-Fi信息，无法重连")
            resetOriginalWifiInfo()
            return
        }

        try {
            val wifiManager =
                context.getSystemService(Context.WIFI_SERVICE) as WifiManager

            // 1. 检查当前是否已经连接到原始Wi-Fi
            val currentWifiInfo = wifiManager.connectionInfo
            val currentSSID = currentWifiInfo.ssid?.replace("\"", "")

            // Both a matching SSID and a networkId other than -1 are required before the restore
            // counts as already done.
            if (currentSSID == originalWifiSSID && currentWifiInfo.networkId != -1) {
                WIFILog("WifiConnector", "已经连接到原始Wi-Fi: $originalWifiSSID")
                resetOriginalWifiInfo()
                return
            }

            WIFILog(
                "WifiConnector",
                "尝试重新连接到原始Wi-Fi: $originalWifiSSID, networkId: $originalWifiNetworkId"
            )

            // 确保Wi-Fi已启用（Android 10需要特殊处理）
            if (!wifiManager.isWifiEnabled) {
                WIFILog("WifiConnector", "Wi-Fi未启用，尝试启用")
                // From Android 10 on, this code does not try to switch Wi-Fi on; it sends the user
                // to the connectivity panel, and the restore ends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WIFILog("WifiConnector", "Android 10+，无法直接启用Wi-Fi，需要用户手动操作")
                    // 尝试提示用户启用Wi-Fi
                    showWifiSettings()
                    resetOriginalWifiInfo()
                    return
                }
                WIFILog("WifiConnector", "启用Wi-Fi结果: ${wifiManager.setWifiEnabled(true)}")
                // Gives the radio time to start before the request below. This runs inside the
                // main-looper handler, so that thread waits the full second.
                Thread.sleep(1000)
            }

            // 检查权限状态
            val hasPermissions = checkPermissions()
            // The result only affects logging; the restore goes ahead either way.
            if (!hasPermissions) {
                WIFILog("WifiConnector", "权限不完整，但仍尝试基本重连策略")
            }

            // 多策略重试机制
            tryMultipleReconnectStrategies(wifiManager)

            // 延迟检查重连结果，结束后清理原始Wi-Fi信息
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs 5000 ms after the request, so the whole restore ends about 8 s after it was
                // scheduled. The stored info is reset in finally, whatever the outcome.
                try {
                    val checkInfo = wifiManager.connectionInfo
                    val checkSSID = checkInfo.ssid?.replace("\"", "")
                    if (checkSSID == originalWifiSSID && checkInfo.networkId != -1) {
                        WIFILog("WifiConnector", "延迟检查：成功重连到原始Wi-Fi: $checkSSID")
                    } else {
                        WIFILog("WifiConnector", "延迟检查：未成功重连到原始Wi-Fi，当前连接: $checkSSID")
                        showWifiSettings()
                    }
                } catch (e: Exception) {
                    WIFILog("WifiConnector", "延迟检查连接状态异常", e)
                } finally {
                    resetOriginalWifiInfo()
                }
            }, 5000)

        } catch (e: Exception) {
            WIFILog("WifiConnector", "重新连接到原始Wi-Fi异常", e)
            showWifiSettings()
            resetOriginalWifiInfo()
        }
    }

    /**
     * 检查必要权限状态
     */
    private fun checkPermissions(): Boolean {
        // Returns true only when all four Wi-Fi and location permissions are granted; each missing
        // one is logged.
        val requiredPermissions = mutableListOf(
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE
        )

        // 位置权限
        requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)

        // Android 12+需要额外的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (!requiredPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
        }
        var allPermissionsGranted = true
        for (permission in requiredPermissions) {
            val granted =
                ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                WIFILog("WifiConnector", "缺少权限: $permission")
                allPermissionsGranted = false
            }
        }
        return allPermissionsGranted
    }

    /**
     * 使用多种策略尝试重新连接
     */
    private fun tryMultipleReconnectStrategies(wifiManager: WifiManager): Boolean {
        // Below Android 10 nothing is requested here, and the method returns true on every path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10的替代策略
            WIFILog("WifiConnector", "策略1：Android 10+，尝试使用系统默认Wi-Fi连接")
            try {
                // 尝试使用ConnectivityManager的网络请求
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Asks for any Wi-Fi transport rather than a specific SSID, so the system chooses
                // which saved network to bring up.
                val networkRequest =
                    NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build()
                // This asks for any Wi-Fi network. Its callback is released after 500 ms, and no
                // result is handled.
                val reconnectRequestCallback = object : ConnectivityManager.NetworkCallback() {
                    // 空实现，只是请求网络，不需要处理结果
                }
                // The request is held for only 500 ms before it is released below; a failure to
                // unregister is ignored.
                connectivityManager.requestNetwork(
                    networkRequest,
                    reconnectRequestCallback)
                // 500毫秒后注销本次请求的网络回调
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        connectivityManager.unregisterNetworkCallback(reconnectRequestCallback)
                    } catch (e: Exception) {
                        // 忽略
                    }
                }, 500)
                WIFILog("WifiConnector", "策略1执行完成")
            } catch (e: Exception) {
                WIFILog("WifiConnector", "策略1执行异常", e)
            }
        }
        return true
    }

    /**
     * 检查重连状态
     */
    private fun checkReconnectStatus(wifiManager: WifiManager) {
        // Uses the same match rule as the delayed check in reconnectToOriginalWifi, but on a
        // mismatch it opens the connectivity panel after a further 2000 ms.
        try {
            val finalWifiInfo = wifiManager.connectionInfo
            val finalSSID = finalWifiInfo.ssid?.replace("\"", "")
            WIFILog(
                "WifiConnector",
                "检查重连状态 - 当前连接: SSID=$finalSSID, networkId=${finalWifiInfo.networkId}"
            )

            if (finalSSID == originalWifiSSID && finalWifiInfo.networkId != -1) {
                WIFILog("WifiConnector", "成功重连到原始Wi-Fi")
            } else {
                WIFILog("WifiConnector", "重连可能失败，当前未连接到原始Wi-Fi")
                // 弹出Wi-Fi设置让用户手动处理
                Handler(Looper.getMainLooper()).postDelayed({
                    showWifiSettings()
                }, 2000)
            }
        } catch (e: Exception) {
            WIFILog("WifiConnector", "检查重连状态异常", e)
        }
    }

    /**
     * 重置原始Wi-Fi信息
     */
    private fun resetOriginalWifiInfo() {
        // Clearing these makes any later scheduleWifiReconnectCheck or reconnectToOriginalWifi do
        // no restore until the next connect records new values.
        hadWifiBeforeConnection = false
        originalWifiSSID = null
        originalWifiNetworkId = -1
    }

    /**
     * Treats any connected Wi-Fi as success, not only the original one: a networkId other than -1
     * and a non-empty SSID. It resets the stored info in every case.
     */
    private fun checkWifiReconnection() {
        try {
            val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = wm.connectionInfo
            val currentId = info.networkId
            val currentSSID = info.ssid?.replace("\"", "") ?: ""
            WIFILog("WifiConnector", "检查Wi-Fi重连状态: networkId=$currentId, SSID=$currentSSID")
            if (currentId != -1 && currentSSID.isNotEmpty()) {
                WIFILog("WifiConnector", "Wi-Fi已重连，无需弹出设置页面")
            } else {
                WIFILog("WifiConnector", "Wi-Fi未重连，弹出设置页面")
                showWifiSettings()
            }
        } catch (e: Exception) {
            WIFILog("WifiConnector", "检查Wi-Fi重连状态失败", e)
            showWifiSettings()
        }
        resetOriginalWifiInfo()
    }

    /**
     * 显示Wi-Fi设置页面，让用户手动操作
     */
    private fun showWifiSettings() {
        try {
            WIFILog("WifiConnector", "打开 Wi-Fi 设置页面，让用户手动连接")

            // 打开网络连接面板
            val intent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
            // NEW_TASK is needed because the context may not be an Activity. The internet
            // connectivity panel action exists only from Android 10, and a failed start is only
            // logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            WIFILog("WifiConnector", "打开 Wi-Fi 设置失败", e)
        }
    }

}
