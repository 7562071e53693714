/*
 * Maps Wi-Fi mode codes to Client or Hotspot; unknown codes give Client.
 */
package com.qy.bluetooth.objects

enum class BKWifiMode(val value: Int) {
    Client(0), Hotspot(1);
    companion object {
        fun getObject(value: Int): BKWifiMode {
            return BKWifiMode.entries.firstOrNull { it.value == value }  ?: Client
        }

    }
}
