/*
 * Binds one GATT connection to the BK send manager, acceptor and dispatcher singletons and brings
 * it to a ready state. Construction hands the gatt to BKSendManager. Service discovery then
 * records the notify and write characteristics of the fa00 service and an optional wx
 * characteristic of the 3802 service, and requests an MTU. The MTU callback passes the size on
 * and, after a 200 ms delay on the main thread, reports readiness only if both required
 * characteristics were found. Incoming notifications go to BKBluetoothAccept, and connection loss
 * is passed on to every BK singleton.
 */
package com.qy.bluetooth.adapters

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.executor.beken.BKBLEDispatch
import com.qy.bluetooth.executor.beken.BKBluetoothAccept
import com.qy.bluetooth.executor.beken.BKSendManager
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toHexString
import java.util.UUID

class BKAdapter(gatt: BluetoothGatt) : QYBaseAdapter(gatt) {

    private val TAG = "BK-Adapter"

    // 16-bit UUIDs, expanded against the Bluetooth base UUID when matching
    private val ServiceUUID = "fa00"
    private val WriteCharacteristicUUID = "ea02"
    private val NotifyCharacteristicUUID = "ea01"

    init {
        QYLogger.d(TAG, "init gatt=$gatt")
        // The send manager is a shared singleton, so each new adapter replaces the device that
        // earlier sends were aimed at.
        BKSendManager.sharedInstance.device = gatt
        acceptor = BKBluetoothAccept
        dispatcher = BKBLEDispatch
    }

    /**
     * The base class is notified first, then each BK singleton, because BKSendManager holds the
     * gatt and characteristics recorded by this adapter.
     */
    override fun onConnectionLost() {
        super.onConnectionLost()
        BKBluetoothAccept.onConnectionLost()
        BKSendManager.sharedInstance.onConnectionLost()
        BKBLEDispatch.onConnectionLost()
    }

    override fun onServicesDiscovered(services: List<BluetoothGattService>) {
        QYLogger.d(TAG, "onServicesDiscovered serviceCount=${services.size} services=$services")
        services.forEach { service ->
            service.characteristics.forEach {
                QYLogger.d(TAG, "service=${service.uuid} characteristic=${it.uuid} property=${it.properties} flags=${describeProperties(it)} descriptors=${it.descriptors.map { d -> d.uuid.toString() }}")
                // The 16-bit id is placed into the base UUID, so "fa00" becomes
                // "0000fa00-0000-1000-8000-00805f9b34fb". Because this is a string comparison, it
                // relies on UUID.toString giving lowercase hex.
                if (service.uuid.toString() == String.format("0000%s-0000-1000-8000-00805f9b34fb", ServiceUUID)) {
                    if (it.uuid.toString() == String.format("0000%s-0000-1000-8000-00805f9b34fb", NotifyCharacteristicUUID)) {
                        BKSendManager.sharedInstance.notifyCharacteristic = it
                        QYLogger.d(TAG, "BK notify characteristic matched uuid=${it.uuid} properties=${describeProperties(it)}")
                    }
                    if (it.uuid.toString() == String.format("0000%s-0000-1000-8000-00805f9b34fb", WriteCharacteristicUUID)) {
                        BKSendManager.sharedInstance.writeCharacteristic = it
                        QYLogger.d(TAG, "BK write characteristic matched uuid=${it.uuid} properties=${describeProperties(it)}")
                    }
                    // Every notify-capable characteristic in the fa00 service is registered, not
                    // just ea01. The map entry starts as false to mark it as not yet enabled.
                    // setCharacteristicNotification only registers locally and does not write the
                    // remote descriptor, which is why the cached CCCD value is logged next to the
                    // result.
                    if ((it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        notifyEnableMap[it.uuid.toString()] = false
                        val result = gatt.setCharacteristicNotification(it, true)
                        QYLogger.d(TAG, "setCharacteristicNotification service=${service.uuid} characteristic=${it.uuid} result=$result cccd=${describeCccd(it)}")
                    }
                }
                // Full 128-bit UUIDs are used here. Only the 4a02 characteristic of this service
                // is kept, and notification is enabled only if it has the notify property.
                if (service.uuid.toString() == "00003802-0000-1000-8000-00805f9b34fb") {
                    if (it.uuid.toString() == "00004a02-0000-1000-8000-00805f9b34fb") {
                        BKSendManager.sharedInstance.wxWriteCharacteristic = it
                        QYLogger.d(TAG, "BK wx characteristic matched uuid=${it.uuid} properties=${describeProperties(it)}")
                        if ((it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                            notifyEnableMap[it.uuid.toString()] = false
                            val result = gatt.setCharacteristicNotification(it, true)
                            QYLogger.d(TAG, "setCharacteristicNotification(wx) service=${service.uuid} characteristic=${it.uuid} result=$result cccd=${describeCccd(it)}")
                        }
                    }
                }
            }
        }
        QYLogger.d(TAG, "service discovery summary notify=${BKSendManager.sharedInstance.notifyCharacteristic?.uuid} write=${BKSendManager.sharedInstance.writeCharacteristic?.uuid} wx=${BKSendManager.sharedInstance.wxWriteCharacteristic?.uuid}")
        // The MTU is requested after every characteristic has been recorded. Setup continues in
        // onMTUChanged.
        requestMTU()
    }

    override fun onMTUChanged(mtuSize: Int) {
        QYLogger.d(TAG, "onMTUChanged mtu=$mtuSize notify=${BKSendManager.sharedInstance.notifyCharacteristic?.uuid} write=${BKSendManager.sharedInstance.writeCharacteristic?.uuid}")
        // The send manager gets the new size before readiness is checked, so any sending that
        // starts after onServiceBecomeReady already sees it.
        BKSendManager.sharedInstance.onMTUChanged(mtuSize)
        val handler = Handler(Looper.getMainLooper())
        // Each MTU change posts its own tryInit, so a repeated callback can report readiness more
        // than once.
        handler.postDelayed(::tryInit, 200)
    }

    /**
     * Failure is only logged. No MTU request follows, so tryInit never runs and the adapter never
     * reports ready.
     */
    override fun onServicesDiscoverFailed(error: QYPeripheralError) {
        QYLogger.d(TAG, "onServicesDiscoverFailed")
    }

    override fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic) {
        QYLogger.d(TAG, "onCharacteristicWrite characteristic=${characteristic.uuid} value=${characteristic.value?.toHexString()}")
    }

    override fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, error: QYPeripheralError) {
        QYLogger.d(TAG, "onCharacteristicWrite error=$error characteristic=${characteristic.uuid} value=${characteristic.value?.toHexString()}")
    }

    override fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        QYLogger.d(TAG, "onCharacteristicChanged characteristic=${characteristic.uuid} notify=${value.toHexString()}")
        // Every notification is forwarded, whichever characteristic it came from, together with
        // that characteristic.
        BKBluetoothAccept.onReceiveData(value, characteristic)
    }

    private fun tryInit() {
        QYLogger.d(TAG, "tryInit notify=${BKSendManager.sharedInstance.notifyCharacteristic?.uuid} write=${BKSendManager.sharedInstance.writeCharacteristic?.uuid} wx=${BKSendManager.sharedInstance.wxWriteCharacteristic?.uuid}")
        // Only the notify and write characteristics are required; a missing wx characteristic does
        // not block readiness. If either required one is absent, nothing retries.
        if (BKSendManager.sharedInstance.notifyCharacteristic != null &&
            BKSendManager.sharedInstance.writeCharacteristic != null){
            super.onServiceBecomeReady()
        } else {
            QYLogger.w(TAG, "tryInit skipped: BK characteristics not ready")
        }
    }

    /**
     * Each known property bit adds one name. For example, properties 0x12 (READ 0x02 plus NOTIFY
     * 0x10) give "READ|NOTIFY", and 0 gives "NONE".
     */
    private fun describeProperties(characteristic: BluetoothGattCharacteristic): String {
        val properties = mutableListOf<String>()
        val flags = characteristic.properties
        if (flags and BluetoothGattCharacteristic.PROPERTY_READ != 0) properties.add("READ")
        if (flags and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) properties.add("WRITE")
        if (flags and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) properties.add("WRITE_NO_RESP")
        if (flags and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) properties.add("NOTIFY")
        if (flags and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) properties.add("INDICATE")
        if (flags and BluetoothGattCharacteristic.PROPERTY_BROADCAST != 0) properties.add("BROADCAST")
        return if (properties.isEmpty()) "NONE" else properties.joinToString("|")
    }

    private fun describeCccd(characteristic: BluetoothGattCharacteristic): String {
        // 0x2902 is the standard Client Characteristic Configuration descriptor. The result is
        // "missing" when it is absent, the cached value in hex when there is one, and a null
        // marker otherwise.
        val descriptor = characteristic.getDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        ) ?: return "missing"
        return descriptor.value?.toHexString() ?: "present(value=null)"
    }
}
