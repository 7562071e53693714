/*
 * Maps an integer code to a pre-connection pairing mode; unknown codes fall back to AUTO.
 */
package com.qy.bluetooth.objects

/**
 * @Description 蓝牙连接前配对操作
 */
enum class QYBluetoothPairOperation(val value: Int) {

    AUTO(0),
    BindEDR(1),
    OnlyLE(2);

    companion object {
        fun getObject(value: Int): QYBluetoothPairOperation {
            return entries.firstOrNull { it.value == value } ?: AUTO
        }
    }

}
