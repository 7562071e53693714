/*
 * Opens an LE GATT connection to one device and drives a fixed chain of callbacks: connecting
 * starts service discovery, discovery looks up the two OTA characteristics and enables
 * notifications on the incoming one, that descriptor write leads to an MTU request, and the MTU
 * result marks the link ready and tells the listener. Outgoing bytes, whether from ABOta or direct
 * calls, are written without response to the outgoing characteristic, and notifications are passed
 * to the listener. The GATT handle, characteristics, MTU and ready flag are shared between caller
 * threads and GATT callback threads, and close clears them.
 */
package com.galvozo.fota.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.galvozo.fota.abota.ABOta
import java.util.UUID

/**
 * BLE GATT 连接与 FOTA 特征直通通道。
 * 负责建立 GATT、发现服务、收发 OTA 数据。
 */
@SuppressLint("MissingPermission")
class BleFotaGattTransport(
    private val context: Context,
    private val bleDevice: BluetoothDevice,
) : ABOta.SendCallback {
    private val otaServiceUuid = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")
    private val otaDataInUuid = UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb")
    private val otaDataOutUuid = UUID.fromString("0000ff15-0000-1000-8000-00805f9b34fb")
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn on
     * notifications.
     */
    private val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private var bluetoothGatt: BluetoothGatt? = null
    private var dataInCharacteristic: BluetoothGattCharacteristic? = null
    private var dataOutCharacteristic: BluetoothGattCharacteristic? = null

    var eventListener: FotaBleEventListener? = null

    @Volatile
    var isReady = false
        private set

    /**
     * 23 is the default ATT MTU, so packets are 20 bytes until onMtuChanged stores the negotiated
     * value.
     */
    @Volatile
    private var mtu = 23 // 默认 MTU，协商后更新

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    gatt.discoverServices()
                }
                // Only the flag is cleared here; the GATT handle and characteristics remain until
                // close() runs.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    isReady = false
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                findCharacteristics()
            } else {
                // Failed discovery tears down the whole connection without any listener callback.
                close()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The listener gets null, not the written bytes, once per successful write
                // completion.
                eventListener?.onSend(null)
            }
        }

        // Older Android versions call this overload and deliver the data through
        // characteristic.value; newer versions call the overload below.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            characteristic.value?.let { value ->
                eventListener?.onReceive(value)
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            eventListener?.onReceive(value)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // If enabling notifications fails, no MTU is requested and the link never becomes
            // ready. 517 is the largest MTU Android will request.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 请求 MTU 提升传输速率
                gatt.requestMtu(517)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // The granted value is stored whatever the status. For example, 247 gives
            // getMaxPacketSize() = 244.
            this@BleFotaGattTransport.mtu = mtu
            isReady = true
            eventListener?.onBluetoothReady()
        }
    }

    /** 建立 GATT 直连。 */
    fun open() {
        bluetoothGatt = bleDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** 关闭GATT连接。 */
    fun close() {
        bluetoothGatt?.close()
        bluetoothGatt = null
        dataInCharacteristic = null
        dataOutCharacteristic = null
        isReady = false
    }

    /**
     * 获取单次 OTA 包可载荷的最大长度。
     * 含义：ATT MTU 减去 ATT 层固定开销。
     */
    fun getMaxPacketSize(): Int = mtu - 3

    /** ABOta.SendCallback 实现。 */
    override fun sendData(data: ByteArray) {
        send(data)
    }

    /** 发送数据 */
    fun send(data: ByteArray) {
        // Data is silently dropped before the characteristics are found or after close().
        val ch = dataOutCharacteristic ?: return
        val gatt = bluetoothGatt ?: return
        ch.value = data
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        gatt.writeCharacteristic(ch)
    }

    private fun findCharacteristics() {
        val gatt = bluetoothGatt ?: return
        val service = gatt.getService(otaServiceUuid) ?: return
        dataInCharacteristic = service.getCharacteristic(otaDataInUuid)
        dataOutCharacteristic = service.getCharacteristic(otaDataOutUuid)
        // If DataIn is missing, no descriptor write follows, so the MTU step and the ready
        // callback never happen.
        if (dataOutCharacteristic == null) return
        
        // 开启 DataIn 通知
        dataInCharacteristic?.let { inCh ->
            if (gatt.setCharacteristicNotification(inCh, true)) {
                // A missing descriptor also stops the chain before the MTU request.
                val descriptor = inCh.getDescriptor(cccdUuid) ?: return
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("MissingPermission")
                gatt.writeDescriptor(descriptor)
            }
        }
    }
}
