package com.qy.bluetooth.objects

/**
 * @Description 蓝牙服务操作结果
 */
enum class QYBluetoothServiceRequestResult {
    OK,

    // 设备不支持
    BluetoothNotAvailable,

    // 蓝牙开关没开启
    BluetoothNotEnabled
}
