/*
 * Keeps one shared central that pairs with a single bound peripheral, tracks its LE link and
 * reconnects it after drops or Bluetooth power-on. The pair method saves the binding (MAC,
 * platform, operation) in UserDefaults, decides between LE-only and classic transport, and asks
 * QYBluetoothAdapter to connect with the shared gattCallback. That callback's state changes drive
 * onLEConnectionSucceed, which creates the platform adapter that later GATT events are forwarded
 * to, and onLEConnectionLost, which tears down the send managers and schedules a retry on the
 * main-looper handler. lastPeripheral and lastRequiresBT are the state every reconnect path reads.
 * initContext must run before anything that reads UserDefaults.
 */
package com.qy.bluetooth.managers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.adapters.BKAdapter
import com.qy.bluetooth.adapters.LXAdapter
import com.qy.bluetooth.adapters.QYBaseAdapter
import com.qy.bluetooth.adapters.QYPeripheralError
import com.qy.bluetooth.executor.beken.BKSendManager
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.executor.core.OpusManager
import com.qy.bluetooth.executor.core.QYBluetoothAdapter
import com.qy.bluetooth.executor.core.QYSendManager
import com.qy.bluetooth.executor.lanxun.LXFileTransferManager
import com.qy.bluetooth.interfaces.QYBluetoothEventDelegate
import com.qy.bluetooth.interfaces.QYCommandDelegate
import com.qy.bluetooth.interfaces.QYFileTransferDelegate
import com.qy.bluetooth.interfaces.QYLogOutputListener
import com.qy.bluetooth.models.QYPeripheralModel
import com.qy.bluetooth.objects.QYBluetoothPairOperation
import com.qy.bluetooth.objects.QYBluetoothPairResult
import com.qy.bluetooth.objects.QYDeviceChipPlatform
import com.qy.bluetooth.objects.QYDeviceOTAState
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.UserDefaults
import java.lang.ref.WeakReference

class QYBluetoothCentral private constructor() {

    companion object {
        /**
         * Lazily created on first access; the private constructor means every caller shares this
         * instance's timers, flags and delegates.
         */
        val sharedInstance: QYBluetoothCentral by lazy { QYBluetoothCentral() }
    }

    /**
     * Only read back by getLogListener; setLogEnabled sends its listener straight to QYLogger and
     * leaves this field unchanged.
     */
    private var logListener: QYLogOutputListener? = null
    /**
     * The delegate setters below forward the same weak reference to the managers, so the caller
     * must keep a strong reference for callbacks to keep arriving.
     */
    private var commandDelegate: WeakReference<QYCommandDelegate>? = null
    private var fileTransferDelegate: WeakReference<QYFileTransferDelegate>? = null
    private var bluetoothDelegate: WeakReference<QYBluetoothEventDelegate>? = null
    /**
     * Created on each LE connect and set to null on loss or power-off; the GATT callbacks below
     * return early or skip the call while it is null.
     */
    private var peripheralAdapter: QYBaseAdapter? = null
    /**
     * Target of performReconnect; while non-null, a link loss or power-on schedules a reconnect.
     * Only unpair sets it back to null.
     */
    private var lastPeripheral: QYPeripheralModel? = null
    /**
     * Transport chosen when lastPeripheral was stored, reused by performReconnect so a retry uses
     * the same link type as the original pair.
     */
    private var lastRequiresBT: Boolean = false
    /**
     * Bound to the main looper, so the delayed reconnect, auto-scan and prepareAdapter runnables
     * all run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so cancelReconnect can remove the pending post; without that, an older runnable could
     * fire alongside a newer one.
     */
    private var reconnectRunnable: Runnable? = null
    private var autoScanRunnable: Runnable? = null
    private val autoScanIntervalMs: Long = 2000L
    /**
     * Set to true only by the STATE_CONNECTED path; loss, power-off and unpair set it back to
     * false.
     */
    private var _isConnected: Boolean = false
    var isReady: Boolean = false

    init {
        QYLogger.d("BluetoothCentral", "call init")
    }

    /**
     * Sets the app context and UserDefaults first, because startAutoReconnect reads the saved
     * binding from UserDefaults right after.
     */
    fun initContext(context: Context) {
        QYBluetoothAdapter.sharedInstance.setAppContext(context)
        UserDefaults.initialize(context)
        // 初始化完成后自动尝试重连已绑定设备
        startAutoReconnect()
    }

    fun deinit() {
        QYBluetoothAdapter.sharedInstance.onAppDestroy()
    }

    /**
     * Turns console output on or off and installs the listener in QYLogger for this session.
     */
    fun setLogEnabled(console: Boolean, outputListener: QYLogOutputListener?) {
        QYLogger.setConsoleEnabled(console)
        QYLogger.setLogListener(outputListener)
    }

    //MARK:-- Public getters / setters

    fun getCommandDelegate(): WeakReference<QYCommandDelegate>? = commandDelegate
    /**
     * Also hands the reference to QYSendManager so command replies reach the same delegate without
     * a second registration.
     */
    fun setCommandDelegate(value: WeakReference<QYCommandDelegate>?) {
        commandDelegate = value
        // Propagate to send manager
        QYSendManager.sharedInstance.commandDelegate = value
    }

    fun getFileTransferDelegate(): WeakReference<QYFileTransferDelegate>? = fileTransferDelegate
    /**
     * Also assigned to LXFileTransferManager, which reports transfer progress through it.
     */
    fun setFileTransferDelegate(value: WeakReference<QYFileTransferDelegate>?) {
        fileTransferDelegate = value
        // Propagate to file transfer manager
        LXFileTransferManager.delegate = value
    }

    fun getBluetoothDelegate(): WeakReference<QYBluetoothEventDelegate>? = bluetoothDelegate
    fun setBluetoothDelegate(value: WeakReference<QYBluetoothEventDelegate>?) {
        bluetoothDelegate = value
        QYBluetoothAdapter.sharedInstance.setBluetoothDelegate(value)
    }

    fun getLogListener(): QYLogOutputListener? = logListener
    fun setLogListener(value: QYLogOutputListener?) {
        logListener = value
        QYLogger.setLogListener(value)
    }

    fun isServiceAvailable(): Boolean {
        return QYBluetoothAdapter.sharedInstance.isServiceAvailable()
    }

    fun isBluetoothEnabled(): Boolean {
        return QYBluetoothAdapter.sharedInstance.isBluetoothEnabled()
    }

    /**
     * Reflects only the LE GATT state tracked by this class, not the system bond or classic link.
     */
    fun isConnected(): Boolean = _isConnected

    fun bondState(): Int {
        return QYBluetoothAdapter.sharedInstance.bondState()
    }

    fun startScan() {
        QYBluetoothAdapter.sharedInstance.startScan()
    }

    fun stopScan() {
        QYBluetoothAdapter.sharedInstance.stopScan()
    }

    /**
     * Three paths: the saved device is already discovered (pair now); Bluetooth is on but the
     * device is unseen (scan for autoScanIntervalMs, then pair or connect directly); Bluetooth is
     * off (build the model from the MAC and only remember it until power-on). Any exception is
     * logged and swallowed.
     */
    fun startAutoReconnect(){
        try {
            val savedMac = UserDefaults.bindDeviceMac()
            val savePlatform = UserDefaults.bindDevicePlatform()
            val operation = UserDefaults.pairOperation()
            // A blank MAC means nothing is bound, for example after unpair removed it, so nothing
            // happens.
            if (!savedMac.isBlank()) {
                QYLogger.d("Central", "found saved bind mac=$savedMac, platform=$savePlatform attempting auto-reconnect setup")
                // Try to find device in current discovered list by MAC
                var found = QYBluetoothAdapter.sharedInstance.findPeripheralByMac(savedMac)
                // If not found locally, attempt to construct from adapter (may be needed for direct connect)
                if (found == null) {
                    if (QYBluetoothAdapter.sharedInstance.isBluetoothEnabled()) {
                        // bluetooth is on but device not present in discovered list: start a short scan
                        // to give system a chance to discover the saved device, then attempt direct connect
                        // using BluetoothDevice API as a fallback.
                        QYLogger.d("Central", "device not in discovered list, start short scan to find saved mac=$savedMac")
                        QYBluetoothAdapter.sharedInstance.startScan()
                        // cancel previous if any
                        autoScanRunnable?.let { handler.removeCallbacks(it) }
                        // Runs once 2000 ms after the scan starts and looks for the saved MAC in
                        // the discovered list again.
                        autoScanRunnable = Runnable {
                            // check again
                            val retry = QYBluetoothAdapter.sharedInstance.findPeripheralByMac(savedMac)
                            if (retry != null) {
                                QYLogger.d("Central", "found saved mac during scan, stopping scan and pairing")
                                QYBluetoothAdapter.sharedInstance.stopScan()
                                // pair saves the binding again and connects; its
                                // rememberLastPeripheral also calls cancelReconnect, which clears
                                // autoScanRunnable too.
                                pair(retry, operation)
                                autoScanRunnable = null
                            } else {
                                QYLogger.d("Central", "saved mac not found during short scan, stopping scan and attempting direct connect")
                                QYBluetoothAdapter.sharedInstance.stopScan()
                                // fallback: build peripheral from BluetoothDevice and attempt connect
                                try {
                                    // getRemoteDevice throws IllegalArgumentException for a
                                    // malformed address, which the catch below logs instead of
                                    // crashing the timer.
                                    val btAdapter = BluetoothAdapter.getDefaultAdapter()
                                    val device = btAdapter?.getRemoteDevice(savedMac)
                                    val peripheral = device?.let { QYPeripheralModel(it, savePlatform).apply { macAddress = savedMac } }
                                    peripheral?.let {
                                        pair(it, operation)
                                    }
                                } catch (e: Exception) {
                                    QYLogger.e("Central", "invalid saved mac format: $e")
                                }
                                autoScanRunnable = null
                            }
                        }
                        handler.postDelayed(autoScanRunnable!!, autoScanIntervalMs)
                        // Returns here so the code below does not also pair; the delayed runnable
                        // now owns the connect attempt.
                        return
                    } else {
                        // bluetooth is off -> build peripheral from BluetoothDevice as fallback and remember for auto reconnect
                        try {
                            val btAdapter = BluetoothAdapter.getDefaultAdapter()
                            val device = btAdapter?.getRemoteDevice(savedMac)
                            // Builds the model without any scan; found stays null if there is no
                            // adapter or the MAC is invalid.
                            found = device?.let { QYPeripheralModel(it, savePlatform).apply { macAddress = savedMac } }
                        } catch (e: Exception) {
                            QYLogger.e("Central", "invalid saved mac format: $e")
                        }
                    }
                }
                if (found != null) {
                    // if bluetooth already enabled, immediately try connect; otherwise remember for BT power-on
                    if (QYBluetoothAdapter.sharedInstance.isBluetoothEnabled()) {
                        QYLogger.d("Central", "bluetooth enabled -> attempting pair for saved mac=$savedMac")
                        pair(found, operation)
                    } else {
                        QYLogger.d("Central", "bluetooth not enabled -> remembering peripheral for auto reconnect mac=$savedMac")
                        // requiresBT follows the saved operation and the platform, as in pair, so the
                        // power-on reconnect uses the same transport.
                        val requiresBT = when (operation) {
                            QYBluetoothPairOperation.AUTO -> when (found.platform) {
                                QYDeviceChipPlatform.Unknown, QYDeviceChipPlatform.Realtek -> false
                                QYDeviceChipPlatform.Jieli -> found.otaState == QYDeviceOTAState.Normal
                                QYDeviceChipPlatform.BK, QYDeviceChipPlatform.Lanxun -> true
                            }
                            QYBluetoothPairOperation.OnlyLE -> false
                            QYBluetoothPairOperation.BindEDR -> true
                        }
                        rememberLastPeripheral(found, requiresBT)
                    }
                }
            }
        } catch (e: Exception) {
            QYLogger.e("Central", "error during auto-reconnect setup: $e")
        }
    }

    /**
     * Persists the binding before connecting, so a crash or restart still finds it in
     * startAutoReconnect. Returns the adapter's result, which only says whether the connect was
     * started; success arrives later via gattCallback.
     */
    fun pair(device: QYPeripheralModel, operation: QYBluetoothPairOperation = QYBluetoothPairOperation.AUTO): QYBluetoothPairResult {
        // Save bind info
        UserDefaults.setBindDeviceMac(device.macAddress)
        UserDefaults.setBindDevicePlatform(device.platform)
        UserDefaults.setPairOperation(operation)

        QYLogger.d("Central", "pair name=${device.deviceName} mac=${device.macAddress} service=${device.serviceUUIDs.joinToString(",")} platform=${device.platform}")

        // Example: AUTO with a BK device gives true (classic), AUTO with Realtek gives false (LE
        // only), OnlyLE always gives false regardless of platform.
        val requiresBT = when (operation) {
            QYBluetoothPairOperation.AUTO -> {
                when (device.platform) {
                    QYDeviceChipPlatform.Unknown, QYDeviceChipPlatform.Realtek -> false // 未知 or Realtek 走 BLE
                    QYDeviceChipPlatform.Jieli -> device.otaState == QYDeviceOTAState.Normal // 只有杰理正常状态走 EDR
                    QYDeviceChipPlatform.BK -> true // BK 走 EDR
                    QYDeviceChipPlatform.Lanxun -> true // 兰讯 走 EDR
                }
            }
            QYBluetoothPairOperation.OnlyLE -> false
            QYBluetoothPairOperation.BindEDR -> true
        }

        // Stored before connecting, which also cancels any pending reconnect so an older timer
        // does not start a second connect over this one.
        rememberLastPeripheral(device, requiresBT)
        return QYBluetoothAdapter.sharedInstance.connectDevice(device, requiresBT, gattCallback)
    }

    /**
     * Looks only in the adapter's discovered list; unlike startAutoReconnect it never builds a
     * device from the MAC, so an unseen device gives DeviceNotFound.
     */
    fun pair(mac: String, operation: QYBluetoothPairOperation = QYBluetoothPairOperation.AUTO): QYBluetoothPairResult {
        // First, try devices discovered by the adapter
        val discovered = QYBluetoothAdapter.sharedInstance.findPeripheralByMac(mac)
        if (discovered != null) {
            return pair(discovered, operation)
        }
        QYLogger.d("Central", "pair by mac failed: device not found in discovered list mac=$mac")
        return QYBluetoothPairResult.DeviceNotFound
    }

    /**
     * The callback is told whether the user must finish the reconnect by hand.
     */
    fun reconnectToBondedDevice(onManualRequired: ((Boolean) -> Unit)? = null) {
        QYBluetoothAdapter.sharedInstance.reconnectToBondedDevice { isManualRequired ->
            onManualRequired?.invoke(isManualRequired)
        }
    }

    /**
     * Any pending reconnect or auto-scan is cancelled because the stored target has just changed.
     */
    private fun rememberLastPeripheral(device: QYPeripheralModel, requiresBT: Boolean) {
        lastPeripheral = device
        lastRequiresBT = requiresBT
        cancelReconnect()
    }

    /**
     * Does nothing while FOTA has disabled auto-reconnect or the device is already connected.
     */
    private fun scheduleReconnect() {
        if (!autoReconnectEnabled) {
            QYLogger.d("Central", "autoReconnect disabled, skipping scheduleReconnect")
            return
        }

        // Cancelling first keeps at most one reconnect timer pending, even when loss and power-on
        // events both arrive.
        cancelReconnect()
        if (isConnected()) {
            QYLogger.d("Central", "device already connected, skipping scheduleReconnect")
            return
        }

        // Fixed 5000 ms, no backoff: each failed attempt re-arms itself through performReconnect,
        // so retries repeat every 5 s until connectDevice returns OK, the device connects or
        // reconnect is disabled.
        val delay = 5L * 1000L
        QYLogger.d("Central", "scheduling reconnect delay=$delay")
        reconnectRunnable = Runnable { performReconnect() }
        handler.postDelayed(reconnectRunnable!!, delay)
    }

    private fun performReconnect() {
        val device = lastPeripheral
        if (device == null) {
            QYLogger.d("Central", "no last peripheral to reconnect")
            return
        }
        QYLogger.d("Central", "attempting reconnect ${device.deviceName} ${device.macAddress}")
        // Uses the stored transport so the retry matches how the device was first paired.
        val result = QYBluetoothAdapter.sharedInstance.connectDevice(device, lastRequiresBT, gattCallback)
        when (result) {
            QYBluetoothPairResult.OK -> {
                // success: wait for the connection state callback
            }
            else -> {
                // failed, schedule another reconnect
                QYLogger.d("Central", "connectDevice returned $result, scheduling next attempt")
                // Goes back through scheduleReconnect, so its enabled and connected checks apply
                // to every retry.
                scheduleReconnect()
            }
        }
    }

    /**
     * Removes both timers, so callers that change the target or disconnect stop the reconnect and
     * the auto-scan together.
     */
    private fun cancelReconnect() {
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = null
        autoScanRunnable?.let { handler.removeCallbacks(it) }
        autoScanRunnable = null
    }

    fun unpair(): QYBluetoothPairResult {
        QYLogger.d("Central", "unpair")
        _isConnected = false

        // Stop any active scanning to release system resources
        stopScan()

        // Cancel reconnect timers and clear last peripheral so Central won't retry
        cancelReconnect()
        // Clearing the target before disconnecting means the coming disconnect callback finds no
        // lastPeripheral and schedules no reconnect.
        lastPeripheral = null
        lastRequiresBT = false

        QYBluetoothAdapter.sharedInstance.disconnect()
        QYBluetoothAdapter.sharedInstance.unbindBT()
        QYBluetoothAdapter.sharedInstance.unbindBT(UserDefaults.bindDeviceMac())
        // Resets BK send state right away instead of waiting for the disconnect callback.
        BKSendManager.sharedInstance.onConnectionLost()
        // 清除保存的绑定信息
        UserDefaults.removeBindDeviceMac()
        UserDefaults.removeBindDevicePlatform()
        UserDefaults.removePairOperation()
        return QYBluetoothPairResult.OK
    }

    ///MARK: -- 连接成功

    private fun onLEConnectionSucceed(gatt: BluetoothGatt) {
        // Marks the link up, tells the platform-aware send paths which chip is connected, then
        // creates the adapter that handles service discovery and traffic.
        _isConnected = true

        val platform = QYBluetoothAdapter.sharedInstance.connectingPeripheral!!.platform
        BluetoothSendHub.setCurrentPlatform(platform)
        QYSendManager.sharedInstance.currentPlatform = platform
        // Only BK gets BKAdapter; every other platform, including Jieli, Realtek and Unknown, gets
        // LXAdapter.
        when (platform) {
            QYDeviceChipPlatform.BK -> {
                QYLogger.d("Central", "connected device platform is BK")
                peripheralAdapter = BKAdapter(gatt = gatt)
            }
            else -> {
                QYLogger.d("Central", "connected device platform is other")
                peripheralAdapter = LXAdapter(gatt = gatt)
            }
        }

        // Prepared 2000 ms later; the safe call means nothing runs if the link dropped meanwhile
        // and the adapter was cleared.
        handler.postDelayed({ peripheralAdapter?.prepareAdapter() }, 2000)
        QYBluetoothAdapter.sharedInstance.onLeConnected(gatt)

        bluetoothDelegate?.get()?.onDeviceConnected()
    }

    private fun onLEConnectionLost(gatt: BluetoothGatt) {
        // Clears state in the adapter, the send managers and the audio manager before telling the
        // delegate, so a delegate that reconnects at once starts from a clean state.
        _isConnected = false
        // 清除 QYBluetoothAdapter 中的状态
        QYBluetoothAdapter.sharedInstance.onConnectionLost()
        BKSendManager.sharedInstance.onConnectionLost()
        OpusManager.onConnectionLost()
        peripheralAdapter?.onConnectionLost()
        peripheralAdapter = null
        bluetoothDelegate?.get()?.onDeviceDisconnected()
        // Refresh the GATT cache, then close the gatt.
        // This runs even when autoReconnect is off.
        refreshAndCloseGatt(gatt)
        if (lastPeripheral != null) {
            // Set by prepareBluetoothForFota, so the disconnect it causes does not trigger a
            // reconnect during the update.
            if (suppressReconnectForFota) {
                QYLogger.d("Central", "FOTA 流程中断开 LE，跳过自动重连")
            } else {
                // 检查蓝牙是否开启，蓝牙没开就不重连，等待 onBluetoothPoweredOn 回调再重连
                if (isBluetoothEnabled()) {
                    scheduleReconnect()
                } else {
                    QYLogger.d("Central", "蓝牙已关闭，不进行重连")
                }
            }
        }
    }

    /**
     * Public hook for the power-on event; scheduleReconnect still applies its FOTA and
     * already-connected checks.
     */
    fun onBluetoothPoweredOn() {
        QYLogger.d("Central", "onBluetoothPoweredOn called lastPeripheral:${lastPeripheral != null}")
        // If we previously connected and lost connection, try to reconnect when BT powers on
        if (lastPeripheral != null) {
            scheduleReconnect()
        }
    }

    /**
     * Same teardown as a lost link but without closing a GATT or scheduling a reconnect;
     * lastPeripheral is kept so power-on can reconnect.
     */
    fun onBluetoothPoweredOff() {
        QYLogger.d("Central", "onBluetoothPoweredOff called")
        cancelReconnect()
        autoScanRunnable?.let { handler.removeCallbacks(it); autoScanRunnable = null }
        // 通知连接断开，让 Central 清理资源和更新状态
        _isConnected = false
        QYBluetoothAdapter.sharedInstance.onConnectionLost()
        BKSendManager.sharedInstance.onConnectionLost()
        OpusManager.onConnectionLost()
        peripheralAdapter?.onConnectionLost()
        peripheralAdapter = null
        bluetoothDelegate?.get()?.onDeviceDisconnected()
    }

    /**
     * 刷新 GATT 缓存并关闭连接
     * 使用反射调用 gatt.refresh()
     */
    private fun refreshAndCloseGatt(gatt: BluetoothGatt) {
        // refresh is not public API, so it is looked up by reflection; failure is only logged, and
        // close runs in its own try so it happens either way.
        try {
            val method = BluetoothGatt::class.java.getMethod("refresh")
            // A return value that is not a Boolean is logged as false.
            val result = method.invoke(gatt) as? Boolean ?: false
            QYLogger.d("Central", "gatt.refresh() result=$result")
        } catch (e: Exception) {
            QYLogger.w("Central", "gatt.refresh() reflection failed: $e")
        }
        try {
            gatt.close()
            QYLogger.d("Central", "gatt.close() done")
        } catch (e: Exception) {
            QYLogger.e("Central", "gatt.close() exception: $e")
        }
    }

    /**
     * Forwards to OpusManager to reset its recording status.
     */
    fun resetAudioRecoderStatus() {
        OpusManager.resetAudioRecoderStatus()
    }

    // FOTA 在蓝牙断开/恢复期间抑制自动重连
    private var autoReconnectEnabled: Boolean = true
    /**
     * Set only by prepareBluetoothForFota and cleared only by resumeBluetoothAfterFota; together
     * with autoReconnectEnabled it stops both the loss path and scheduleReconnect from
     * reconnecting.
     */
    private var suppressReconnectForFota: Boolean = false
    /**
     * Lets callers check whether the current disconnect was caused by FOTA preparation.
     */
    fun isFotaDisconnectPending(): Boolean = suppressReconnectForFota

    /**
     * FOTA 流程中调用：
     * 1. 断开 LE 连接
     * 2. 临时关闭自动重连
     */
    fun prepareBluetoothForFota() {
        QYLogger.d("Central", "prepareBluetoothForFota")
        // Flags are set before disconnect so the resulting loss callback already sees reconnect as
        // suppressed.
        suppressReconnectForFota = true
        autoReconnectEnabled = false
        cancelReconnect()
        QYBluetoothAdapter.sharedInstance.disconnect()
    }

    /**
     * FOTA 流程结束后恢复蓝牙连接
     * @return 配对结果，没有可用设备时为 DeviceNotFound
     */
    fun resumeBluetoothAfterFota(): QYBluetoothPairResult {
        QYLogger.d("Central", "resumeBluetoothAfterFota")
        // Re-enables reconnect before pairing, so later drops of the new link reconnect as usual.
        suppressReconnectForFota = false
        autoReconnectEnabled = true

        // Prefers the in-memory target; after a restart it falls back to the saved binding, and if
        // that is also missing it returns DeviceNotFound without connecting.
        val target = lastPeripheral ?: buildPeripheralFromSavedBinding()
        ?: return QYBluetoothPairResult.DeviceNotFound

        // Uses the saved operation so the transport choice matches the original pair; pair stores
        // the binding again.
        return pair(target, UserDefaults.pairOperation())
    }

    /**
     * Returns null for a blank MAC, no Bluetooth adapter or a malformed address; otherwise uses
     * the saved MAC as both LE and classic address.
     */
    private fun buildPeripheralFromSavedBinding(): QYPeripheralModel? {
        val mac = UserDefaults.bindDeviceMac()
        if (mac.isBlank()) return null

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return null
        val device = try {
            adapter.getRemoteDevice(mac)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val platform = UserDefaults.bindDevicePlatform()
        return QYPeripheralModel(device, platform).apply {
            macAddress = mac
            btAddress = mac
        }
    }

    /**
     * The one callback object passed to every connectDevice call, so all GATT events land in the
     * handlers below.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            QYLogger.d("BluetoothGattCallback", "onConnectionStateChange status=$status newState=$newState")
            // 0 and 2 are the BluetoothProfile disconnected and connected states; connecting and
            // disconnecting states and the status code are only logged.
            when (newState) {
                0 -> {
                    QYLogger.d("gatt", "STATE_DISCONNECTED")
                    onLEConnectionLost(gatt)
                }
                2 -> {
                    QYLogger.d("gatt", "STATE_CONNECTED")
                    onLEConnectionSucceed(gatt)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            QYLogger.d("BluetoothGattCallback", "onServicesDiscovered status=$status")
            // Events arriving after the adapter was cleared by a loss are dropped.
            val ada = peripheralAdapter ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val services = gatt.services
                ada.onServicesDiscovered(services)
            } else {
                ada.onServicesDiscoverFailed(QYPeripheralError.PeripheralServiceNotFound)
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val ada = peripheralAdapter ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ada.onCharacteristicWrite(characteristic)
            } else {
                ada.onCharacteristicWrite(characteristic, QYPeripheralError.CharacteristicWriteFailed)
            }
        }

        // Older overload that reads the value from the characteristic; the overload below receives
        // it as a parameter, and both go to the same adapter method.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val ada = peripheralAdapter ?: return
            ada.onCharacteristicChanged(characteristic, characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            val ada = peripheralAdapter ?: return
            ada.onCharacteristicChanged(characteristic, value)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            val ada = peripheralAdapter ?: return
            // A null descriptor is ignored; otherwise the adapter gets a success flag instead of
            // the raw status.
            descriptor ?: return
            QYLogger.d("BluetoothGattCallback", "onDescriptorWrite uuid=${descriptor.uuid} status=$status")
            ada.onDescriptorWrite(descriptor, status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            // Used only in the log lines below.
            val device = Build.MANUFACTURER ?: "unknown"
            // 取消已注册的 MTU 超时检测（由 Adapter 管理）
            peripheralAdapter?.let { ada ->
                ada.mtuTimeoutRunnable?.let { r ->
                    peripheralAdapter?.mtuTimeoutHandler?.removeCallbacks(r)
                }
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                QYLogger.d("gatt", "MTU 协商成功。mtu=$mtu device=$device")
                // 通过 Adapter 的 callback 传递真实 MTU（减 3 字节 ATT 头）
                peripheralAdapter?.onMTUChanged(mtu - 3)
            } else {
                QYLogger.e("gatt", "MTU 协商失败！ status=$status device=$device")
                // MTU 协商失败，使用默认值 20（23 - 3）
                peripheralAdapter?.onMTUChanged(20)
            }
        }
    }
}
