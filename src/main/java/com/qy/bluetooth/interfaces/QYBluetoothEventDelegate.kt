package com.qy.bluetooth.interfaces

import com.qy.bluetooth.models.QYPeripheralModel

/**
 * 蓝牙连接事件
 */
interface QYBluetoothEventDelegate {
    // LE 连接建立
    fun onDeviceConnected()

    // LE 连接断开（含蓝牙关闭）
    fun onDeviceDisconnected()

    // 设备初始化完成，可以发送指令
    fun onDeviceBecomeReady()

    /**
     * The peripherals found by the running scan so far, on each new one.
     */
    fun onDiscoverPeripherals(peripherals: List<QYPeripheralModel>) {}

    /**
     * The phone's Bluetooth was switched on or off.
     */
    fun onBluetoothStateChanged(enabled: Boolean) {}
}
