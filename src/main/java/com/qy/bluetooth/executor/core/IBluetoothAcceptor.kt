package com.qy.bluetooth.executor.core

import android.bluetooth.BluetoothGattCharacteristic

/**
 * 蓝牙数据接收者
 */
interface IBluetoothAcceptor {
    /**
     * 收到蓝牙连接的数据
     */
    fun onReceiveData(value: ByteArray, characteristic: BluetoothGattCharacteristic)

    /**
     * 上层通知蓝牙已断开，后续不要执行写操作
     */
    fun onConnectionLost()

    /**
     * 接收数据超时
     */
    fun onReceivingTimeout()
}
