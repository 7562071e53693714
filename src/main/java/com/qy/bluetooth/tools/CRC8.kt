package com.qy.bluetooth.tools

object CRC8 {
    private const val POLYNOMIAL = 0x07

    /**
     * CRC-8 with poly 0x07, init 0x00, no reflection and no final XOR; "123456789" gives 0xF4.
     */
    fun calculate(data: ByteArray): Byte {
        var crc = 0
        for (byte in data) {
            crc = crc xor (byte.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x80 != 0) (crc shl 1) xor POLYNOMIAL else crc shl 1
                crc = crc and 0xFF
            }
        }
        return crc.toByte()
    }
}
