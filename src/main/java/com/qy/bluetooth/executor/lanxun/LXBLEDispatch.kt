/*
 * Handles connection events for this device family. initDevice requests basic info and
 * file-transfer state, onLoadFirmwareInfo reports readiness and sets the central's isReady flag,
 * and onConnectionLost clears that flag.
 */
package com.qy.bluetooth.executor.lanxun

import com.qy.bluetooth.executor.core.IBLEDispatcher
import com.qy.bluetooth.executor.core.QYBluetoothAdapter
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.bluetooth.tools.QYLogger

object LXBLEDispatch: IBLEDispatcher {

    const val TAG = "LXBLEDispatch"

    override fun onConnectionLost() {
        QYLogger.d(TAG, "call onConnectionLost()")
        QYBluetoothCentral.sharedInstance.isReady = false
    }

    override fun initDevice() {
        QYLogger.d(TAG, "call initDevice()")
        LXBluetoothSend.getDeviceBasicInfo()
        LXBluetoothSend.getFileTransferState()
    }

    /**
     * 通知设备已就绪，并标记为可用
     */
    fun onLoadFirmwareInfo() {
        // The delegate is told the device is ready before isReady is set to true.
        QYBluetoothAdapter.sharedInstance.bluetoothDelegate?.get()?.onDeviceBecomeReady()
        QYBluetoothCentral.sharedInstance.isReady = true
    }
}
