/*
 * Decodes a two-byte battery reply: level from byte 0 and state from byte 1, both unsigned. A
 * shorter payload leaves both values at zero.
 */
package com.qy.bluetooth.models

/**
 * 电池相关数据
 */
class QYBatteryModel {
    var batteryState = 0

    var batteryLevel = 0

    companion object {
        internal fun getModel(value: ByteArray): QYBatteryModel {
            val model = QYBatteryModel()
            if (value.size >= 2) {
                model.batteryLevel = value[0].toInt() and 0xff

                model.batteryState = value[1].toInt() and 0xff
            }

            return model
        }
    }
}
