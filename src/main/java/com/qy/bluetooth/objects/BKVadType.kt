/*
 * Enumerates VAD types: Local is code 0, Remote is 1.
 */
package com.qy.bluetooth.objects

enum class BKVadType(val value: Int) {
    Local(0), Remote(1)
}
