/*
 * Enumerates the Bluetooth profile kinds: LE, HFP and A2DP.
 */
package com.qy.bluetooth.objects

/**
 * @Description 蓝牙服务类型
 */
enum class QYBluetoothProfile {
    LE,
    HFP,
    A2DP
}
