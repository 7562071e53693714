/*
 * Wraps the platform BluetoothAdapter as one lazily created singleton. setAppContext must run
 * first: it stores the application context that connectDevice reads, and it registers one receiver
 * that forwards Bluetooth on/off to QYBluetoothCentral and then to the delegate. Scan results
 * collect in the discovered list, which findPeripheralByMac searches. connectDevice records
 * connectingPeripheral and keeps the GATT handle; onLeConnected and onConnectionLost update that
 * handle, and disconnect uses it. Unbinding and reconnection read the bound MAC from UserDefaults,
 * and onAppDestroy stops the scan and unregisters the receiver.
 */
package com.qy.bluetooth.executor.core

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.qy.bluetooth.interfaces.QYBluetoothEventDelegate
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.bluetooth.models.QYPeripheralModel
import com.qy.bluetooth.objects.QYBluetoothPairResult
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.UserDefaults
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 系统蓝牙层：扫描、LE 连接、配对与解绑，以及蓝牙开关监听
 */
@SuppressLint("MissingPermission")
class QYBluetoothAdapter private constructor() {

    companion object {
        /**
         * Created on first access; the private constructor makes this the only instance.
         */
        val sharedInstance: QYBluetoothAdapter by lazy { QYBluetoothAdapter() }
        private const val TAG = "QYBluetoothAdapter"
    }

    /**
     * Set only by setAppContext; reading context before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    val context: Context
        get() = appContext

    /**
     * Held weakly, and every call site goes through delegate?.get()?, so a delegate that has been
     * collected simply receives nothing.
     */
    private var delegate: WeakReference<QYBluetoothEventDelegate>? = null
    val bluetoothDelegate: WeakReference<QYBluetoothEventDelegate>?
        get() = delegate

    // 正在连接（或已连接）的外设，连接成功时据此选择 BK / LX 适配器
    var connectingPeripheral: QYPeripheralModel? = null
    /**
     * Handle from the last connectGatt or onLeConnected; null after onConnectionLost, and then
     * disconnect does nothing.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * A copy-on-write list, so findPeripheralByMac and the toList snapshot iterate a stable copy
     * while the scan callback appends.
     */
    private val discovered = CopyOnWriteArrayList<QYPeripheralModel>()
    /**
     * Lets startScan and stopScan act once per scan; onScanFailed also clears it.
     */
    private var scanning = false
    private var stateReceiver: BroadcastReceiver? = null

    fun setAppContext(context: Context) {
        appContext = context.applicationContext ?: context
        // Only the first call registers a receiver; later calls just refresh appContext.
        if (stateReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Transitional states such as turning on or turning off match neither branch and
                // are ignored; ERROR is the fallback when the extra is missing.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_ON -> {
                        // In both branches the central is notified before the delegate.
                        QYBluetoothCentral.sharedInstance.onBluetoothPoweredOn()
                        delegate?.get()?.onBluetoothStateChanged(true)
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        QYBluetoothCentral.sharedInstance.onBluetoothPoweredOff()
                        delegate?.get()?.onBluetoothStateChanged(false)
                    }
                }
            }
        }
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // API 33 added the overload that takes an export flag; older versions only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
        stateReceiver = receiver
    }

    fun setBluetoothDelegate(value: WeakReference<QYBluetoothEventDelegate>?) {
        delegate = value
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and every caller treats null
     * as unavailable.
     */
    private fun adapter(): BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    fun isServiceAvailable(): Boolean = adapter() != null

    fun isBluetoothEnabled(): Boolean = adapter()?.isEnabled ?: false

    /**
     * Bond state of the peripheral being connected, else of the bound MAC; BOND_NONE without either.
     */
    fun bondState(): Int {
        // A connecting peripheral takes priority even when a different MAC is bound.
        connectingPeripheral?.let { return it.device.bondState }
        return remoteDevice(UserDefaults.bindDeviceMac())?.bondState ?: BluetoothDevice.BOND_NONE
    }

    private fun remoteDevice(mac: String): BluetoothDevice? {
        // Rejects malformed or blank MACs first, because getRemoteDevice throws
        // IllegalArgumentException for them.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) return null
        return adapter()?.getRemoteDevice(mac)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            // Matched by exact address; a repeated advertisement only refreshes rssi and does not
            // notify the delegate.
            val known = discovered.firstOrNull { it.macAddress == device.address }
            if (known != null) {
                known.rssi = result.rssi
                return
            }
            // serviceUUIDs must be set before platform is first read: it is derived from them once.
            val peripheral = QYPeripheralModel(device).apply {
                rssi = result.rssi
                // The name falls back from the advertised scan record to the device's cached name,
                // then to empty.
                deviceName = result.scanRecord?.deviceName ?: device.name ?: ""
                macAddress = device.address
                serviceUUIDs = result.scanRecord?.serviceUuids?.map { shortUuid(it.uuid.toString()) }
                    ?.toTypedArray() ?: arrayOf()
            }
            discovered.add(peripheral)
            QYLogger.d(TAG, "discovered name=${peripheral.deviceName} mac=${peripheral.macAddress} platform=${peripheral.platform}")
            // The delegate gets a fresh copy of the whole list each time a new peripheral is
            // added.
            delegate?.get()?.onDiscoverPeripherals(discovered.toList())
        }

        override fun onScanFailed(errorCode: Int) {
            QYLogger.e(TAG, "scan failed errorCode=$errorCode")
            // Clearing the flag lets the next startScan try again.
            scanning = false
        }
    }

    // "00000301-0000-1000-8000-00805f9b34fb" gives "0301"; UUIDs off the Bluetooth base stay whole.
    private fun shortUuid(uuid: String): String {
        // Only the 16-bit form is shortened; "12345678-0000-1000-8000-00805f9b34fb" does not start
        // with "0000", so it keeps its full text.
        return if (uuid.startsWith("0000") && uuid.endsWith("-0000-1000-8000-00805f9b34fb")) {
            uuid.substring(4, 8).uppercase()
        } else {
            uuid
        }
    }

    /**
     * Starts an LE scan with a fresh discovered list; a scan already running is left as it is.
     */
    fun startScan() {
        if (scanning) return
        // A disabled or missing adapter returns before the list is cleared, so earlier results
        // stay.
        val scanner = adapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: run {
            QYLogger.w(TAG, "startScan: bluetooth unavailable")
            return
        }
        // Cleared before the platform call; if startScan throws, the list stays empty and scanning
        // stays false.
        discovered.clear()
        try {
            scanner.startScan(scanCallback)
            scanning = true
        } catch (e: Exception) {
            QYLogger.e(TAG, "startScan failed: $e")
        }
    }

    fun stopScan() {
        if (!scanning) return
        // Cleared before the stop call, so a stop that throws still leaves the flag off.
        scanning = false
        try {
            adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            QYLogger.e(TAG, "stopScan failed: $e")
        }
    }

    fun findPeripheralByMac(mac: String): QYPeripheralModel? {
        // Searches only peripherals from the current or latest scan, since startScan clears the
        // list; the match ignores case.
        return discovered.firstOrNull { it.macAddress.equals(mac, ignoreCase = true) }
    }

    /**
     * Starts the LE connection; the result arrives through callback. requiresBT also starts a bond
     * when the device is not bonded yet.
     */
    fun connectDevice(device: QYPeripheralModel, requiresBT: Boolean, callback: BluetoothGattCallback): QYBluetoothPairResult {
        val adapter = adapter()
        // An off or missing adapter reports DeviceNotFound, the same result as a connect that
        // throws.
        if (adapter == null || !adapter.isEnabled) {
            QYLogger.w(TAG, "connectDevice: bluetooth unavailable")
            return QYBluetoothPairResult.DeviceNotFound
        }
        // Read by the central in onLEConnectionSucceed, so it is set before connecting.
        connectingPeripheral = device
        return try {
            // Bonding starts only from BOND_NONE, so BOND_BONDING skips it; the createBond result
            // is only logged, and connectGatt runs either way.
            if (requiresBT && device.device.bondState == BluetoothDevice.BOND_NONE) {
                QYLogger.d(TAG, "createBond mac=${device.macAddress} result=${device.device.createBond()}")
            }
            // autoConnect false requests a direct attempt, and TRANSPORT_LE forces LE on dual-mode
            // devices; OK means the attempt started, not that it connected.
            gatt = device.device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            QYBluetoothPairResult.OK
        } catch (e: Exception) {
            QYLogger.e(TAG, "connectDevice failed: $e")
            QYBluetoothPairResult.DeviceNotFound
        }
    }

    fun onLeConnected(gatt: BluetoothGatt) {
        // Replaces the handle from connectDevice with the one the GATT callback reported.
        this.gatt = gatt
    }

    fun onConnectionLost() {
        gatt = null
    }

    fun disconnect() {
        try {
            // Only requests the disconnect; gatt keeps its value until onConnectionLost clears it.
            gatt?.disconnect()
        } catch (e: Exception) {
            QYLogger.e(TAG, "disconnect failed: $e")
        }
    }

    /**
     * Removes the bond of the peripheral last connected.
     */
    fun unbindBT() {
        // Does nothing while connectingPeripheral is null.
        connectingPeripheral?.let { removeBond(it.device) }
    }

    fun unbindBT(mac: String) {
        remoteDevice(mac)?.let { removeBond(it) }
    }

    // removeBond is not public API, so it is reached by reflection.
    private fun removeBond(device: BluetoothDevice) {
        // An unbonded device has nothing to remove, so reflection is skipped.
        if (device.bondState == BluetoothDevice.BOND_NONE) return
        try {
            // The hidden method's return value is logged as is; any reflection failure is caught
            // and logged.
            val result = device.javaClass.getMethod("removeBond").invoke(device)
            QYLogger.d(TAG, "removeBond mac=${device.address} result=$result")
        } catch (e: Exception) {
            QYLogger.e(TAG, "removeBond failed: $e")
        }
    }

    /**
     * Connects to the bound device when the phone has it bonded; otherwise the callback gets true:
     * the user has to connect by hand.
     */
    fun reconnectToBondedDevice(callback: (isManualRequired: Boolean) -> Unit) {
        val mac = UserDefaults.bindDeviceMac()
        // Any exception from bondedDevices is treated as no bonded match.
        val bonded = try {
            adapter()?.bondedDevices?.firstOrNull { it.address.equals(mac, ignoreCase = true) }
        } catch (e: Exception) {
            null
        }
        // A blank bound MAC, or a MAC that is no longer in the bonded set, asks the user to
        // connect by hand.
        if (mac.isBlank() || bonded == null) {
            callback(true)
            return
        }
        val platform = UserDefaults.bindDevicePlatform()
        // The platform comes from the stored binding because there is no scan record here.
        val peripheral = QYPeripheralModel(bonded, platform).apply {
            macAddress = bonded.address
            deviceName = bonded.name ?: ""
        }
        val result = QYBluetoothCentral.sharedInstance.pair(peripheral, UserDefaults.pairOperation())
        // Only a pair result of OK gives callback(false).
        callback(result != QYBluetoothPairResult.OK)
    }

    fun onAppDestroy() {
        stopScan()
        stateReceiver?.let {
            try {
                appContext.unregisterReceiver(it)
            } catch (e: Exception) {
                QYLogger.e(TAG, "unregisterReceiver failed: $e")
            }
        }
        // Cleared even if unregistering threw, so a later setAppContext registers a new receiver.
        stateReceiver = null
    }
}
