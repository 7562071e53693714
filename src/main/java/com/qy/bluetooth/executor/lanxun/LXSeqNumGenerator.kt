/*
 * Hands out sequence numbers cycling 0 through 15: use returns the current value, then advances,
 * wrapping to 0 after 15.
 */
package com.qy.bluetooth.executor.lanxun

//生成指令序列号
object LXSeqNumGenerator {
    var currentSeqNum: Int = 0

    fun use(): Int {
        val seqNum = currentSeqNum
        val max = 15 // range: [0x00-0x0F]
        if (seqNum >= max) {
            currentSeqNum = 0
        } else {
            currentSeqNum++
        }
        return seqNum
    }

    fun reset() {
        currentSeqNum = 0
    }
}
