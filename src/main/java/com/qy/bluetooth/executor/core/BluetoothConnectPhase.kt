/*
 * Enumerates the Bluetooth connection phases, from not required through connected or failed.
 */
package com.qy.bluetooth.executor.core

/**
 * 蓝牙连接阶段
 */
enum class BluetoothConnectPhase {
    NotRequired, Disconnected, Searching, Connecting, Connected, ConnectFailed;
}
