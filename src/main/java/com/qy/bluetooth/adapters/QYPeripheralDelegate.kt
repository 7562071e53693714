/*
 * Callbacks through which the GATT layer reports discovery, characteristic writes, incoming data,
 * descriptor writes and MTU results to an adapter.
 */
package com.qy.bluetooth.adapters

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService

interface QYPeripheralDelegate {

    fun onServicesDiscovered(services: List<BluetoothGattService>)

    fun onServicesDiscoverFailed(error: QYPeripheralError)

    fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic)

    fun onCharacteristicWrite(
        characteristic: BluetoothGattCharacteristic,
        error: QYPeripheralError
    )

    fun onCharacteristicChanged(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    )

    /**
     * The empty default means implementers need not handle descriptor writes.
     */
    fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, success: Boolean) {}

    /**
     * MTU 协商完成回调
     */
    fun onMTUChanged(mtuSize: Int)
}
