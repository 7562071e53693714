/*
 * Base for peripheral adapters; it implements the delegate callbacks the GATT layer drives. A
 * subclass assigns acceptor and dispatcher in init and calls requestMTU after discovery.
 * requestMTU asks for 209 bytes after 500 ms and reports 23 through onMTUChanged if the request is
 * refused. It also schedules a 5 s fallback that reports 23. onServiceBecomeReady calls
 * dispatcher.initDevice once until onConnectionLost clears the flag.
 */
package com.qy.bluetooth.adapters

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.executor.core.IBLEDispatcher
import com.qy.bluetooth.executor.core.IBluetoothAcceptor
import com.qy.bluetooth.tools.QYLogger
import java.util.UUID

abstract class QYBaseAdapter(val gatt: BluetoothGatt) : QYPeripheralDelegate {

    open var mtuTimeoutHandler: Handler? = null
    open var mtuTimeoutRunnable: Runnable? = null

    init {
        mtuTimeoutHandler = Handler(Looper.getMainLooper())
    }
    /**
     * Keys are characteristic UUID strings, set to false when a subclass requests notifications.
     */
    protected val notifyEnableMap: MutableMap<String, Boolean> = mutableMapOf()

    /**
     * Both must be assigned in the subclass init, or onServiceBecomeReady throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var acceptor: IBluetoothAcceptor
    protected lateinit var dispatcher: IBLEDispatcher

    private var deviceInitialized = false

    open fun prepareAdapter() {
        QYLogger.d("BaseAdapter", "call prepareAdapter")

        // The boolean is only logged. Services arrive later through onServicesDiscovered.
        val success = gatt.discoverServices()
        QYLogger.d("BaseAdapter", "call prepareAdapter result=$success")
    }

    open fun onServiceBecomeReady() {
        QYLogger.d("BaseAdapter", "call onServiceBecomeReady deviceInitialized=$deviceInitialized")
        if(!deviceInitialized) {
            dispatcher.initDevice()
            deviceInitialized = true
        } else {
            QYLogger.d("BaseAdapter", "device has initialized")
        }
    }

    open fun requestMTU() {
        val deviceModel = Build.MANUFACTURER ?: "unknown"
        QYLogger.d("BaseAdapter", "call requestMTU device=$deviceModel/${Build.MODEL ?: "unknown"}")

        // 取消之前的超时任务
        mtuTimeoutRunnable?.let { mtuTimeoutHandler?.removeCallbacks(it) }

        Handler(Looper.getMainLooper()).postDelayed({
            // 23 is the default BLE ATT MTU used by both fallbacks.
            val success = gatt.requestMtu(209)
            QYLogger.d("BaseAdapter", "call requestMTU result=$success device=$deviceModel")
            // 如果 requestMtu 立即返回 false，立即触发回调
            if (!success) {
                QYLogger.e("BaseAdapter", "requestMtu returned false, fallback MTU=23 device=$deviceModel")
                onMTUChanged(23)
            }
        }, 500L)


        mtuTimeoutRunnable = Runnable {
            QYLogger.e("gatt", "MTU 超时无回调，强制使用 MTU=23 device=$deviceModel/${Build.MODEL ?: "unknown"}")
            onMTUChanged(23)
        }
        // Only a later requestMTU call removes this runnable in this class.
        mtuTimeoutHandler?.postDelayed(mtuTimeoutRunnable!!, 5000)
    }

    open fun onConnectionLost() {
        QYLogger.d("BaseAdapter", "call onConnectionLost")
        deviceInitialized = false
        notifyEnableMap.clear()
    }

    override fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, success: Boolean) {
        super.onDescriptorWrite(descriptor, success)
    }

    /**
     * This reads the locally cached descriptor value without querying the device. It is true only
     * when the first byte is 1, so the indication value or a value shorter than two bytes returns
     * false.
     */
    protected fun isNotificationEnabledSimplified(characteristic: BluetoothGattCharacteristic): Boolean {
        val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        if (descriptor != null) {
            val value = descriptor.value
            if (value != null && value.size >= 2) {
                return (value[0].toInt() and 0xFF) == 1
            }
        }
        return false
    }
}
