/*
 * Lists VAD reason codes; only Server, code 0, is defined.
 */
package com.qy.bluetooth.objects

enum class BKVadReasonType(val value: Int) {
    Server(0)
}
