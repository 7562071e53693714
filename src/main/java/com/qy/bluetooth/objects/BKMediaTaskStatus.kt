/*
 * Decodes media task status codes 0–3 and 0xFF; any other code, such as 4, decodes as Idle.
 */
package com.qy.bluetooth.objects

enum class BKMediaTaskStatus(val value: Int) {
    Idle(0), Working(1), Processing(2), Busy(3), MemoryFull(0xFF);
    companion object {
        fun getObject(value: Int): BKMediaTaskStatus {
           return when (value) {
                0 -> BKMediaTaskStatus.Idle
                1 -> BKMediaTaskStatus.Working
                2 -> BKMediaTaskStatus.Processing
                3 -> BKMediaTaskStatus.Busy
               // 0xFF is matched as an Int, so callers must pass the byte unsigned (255), not -1.
               0xFF -> BKMediaTaskStatus.MemoryFull
                else -> BKMediaTaskStatus.Idle
            }
        }

    }
}
