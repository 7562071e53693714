/*
 * Holds the SSID, password and role of a P2P link; getRoleWith maps any unknown role code to
 * NotSpecified.
 */
package com.qy.bluetooth.cmd.lanxun

class P2PInfo {

    enum class Role(val value: Int) {
        NotSpecified(0),
        GC(1),
        GO(2);

        companion object {
            fun getRoleWith(value: Int): Role {
                return entries.find { it.value == value } ?: NotSpecified
            }
        }
    }

    var ssid: String = ""
    var password: String = ""
    var role: Role = Role.NotSpecified

}
