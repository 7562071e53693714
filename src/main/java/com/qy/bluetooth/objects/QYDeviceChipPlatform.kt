/*
 * Maps an integer chip-platform code to its entry, returning Unknown for any code outside 0 to 4.
 */
package com.qy.bluetooth.objects

/**
 * @Description 设备芯片平台
 */
enum class QYDeviceChipPlatform(val value: Int) {
    Unknown(0),
    Realtek(1),
    Jieli(2),
    BK(3),
    Lanxun(4);

    companion object {
        fun getObject(value: Int): QYDeviceChipPlatform {
            return entries.firstOrNull { it.value == value } ?: Unknown
        }
    }
}
