/*
 * Pairing outcome; OK also covers devices that are already paired.
 */
package com.qy.bluetooth.objects

enum class QYBluetoothPairResult {
    /**
     * 配对成功，或者当前手机与设备已配对
     */
    OK,

    // 设备没查找到
    DeviceNotFound
}
