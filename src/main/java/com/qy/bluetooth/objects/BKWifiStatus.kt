/*
 * Maps Wi-Fi status codes to OFF or ON; unknown codes give OFF.
 */
package com.qy.bluetooth.objects

enum class BKWifiStatus(val value: Int) {
    OFF(0), ON(1);
    companion object {
        fun getObject(value: Int): BKWifiStatus {
            return BKWifiStatus.entries.firstOrNull { it.value == value } ?: OFF
        }

    }
}
