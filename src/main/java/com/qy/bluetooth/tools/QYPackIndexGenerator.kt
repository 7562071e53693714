/*
 * Hands out indices 0 through 255 in turn, wrapping to 0 after 255; reset restarts at 0, and
 * sharedInstance is one lazily built shared generator.
 */
package com.qy.bluetooth.tools

import kotlin.LazyThreadSafetyMode

class QYPackIndexGenerator {
    private var index = 0

    fun reset() {
        index = 0
    }

    fun useIndex(): Int {
        val idx = index
        index++
        if (index > 0xFF) index = 0
        return idx
    }

    companion object {
        val sharedInstance: QYPackIndexGenerator by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { QYPackIndexGenerator() }
    }
}
