/*
 * Holds a type, length and value triple; type stays zero.
 */
package com.qy.bluetooth.executor.lanxun

class CommandTLV {
    val type = 0x00
    var length = 0x00
    var value = ByteArray(0)
}
