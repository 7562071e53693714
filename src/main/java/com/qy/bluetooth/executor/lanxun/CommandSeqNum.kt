/*
 * Packs a 4-bit sequence number and an encryption flag into one byte, with bit 7 for encryption
 * and bits 4 to 6 always written as zero.
 */
package com.qy.bluetooth.executor.lanxun

class CommandSeqNum(num: Int, encrypted: Boolean) {

    var num = 0 //低4bit表示包序号
    val other = 0 //中间3bit表示预留字段
    var encrypted = 0 //最高1bit表示是否加密

    init {
        this.num = num
        this.encrypted = if (encrypted) 1 else 0
    }

    companion object {
        fun getObject(data: Byte): CommandSeqNum {
            var num = data.toInt()

            val seq = num.and(0x0F)
            // For example, byte 0x83 becomes -125; its low nibble gives 3, and shifting right 7
            // then masking gives 1, so it is encrypted.
            num = num.shr(7)
            val encrypted = num.and(0x01)
            return CommandSeqNum(seq, encrypted == 1)
        }
    }

    val value: Int
        get() = encrypted.and(0x01).shl(7) or other.and(0x07).shl(4) or num.and(0x0F)
}
