/*
 * Maps Wi-Fi mode codes to AP, P2P or STA; getModeWith returns AP for any unknown code.
 */
package com.qy.bluetooth.cmd.lanxun

enum class WifiMode(val value: Int) {
    AP(0x01),
    P2P(0x02),
    STA(0x03);

    companion object {
        fun getModeWith(value: Int): WifiMode {
            return entries.find { it.value == value } ?: AP // default=0x01, AP
        }
    }
}
