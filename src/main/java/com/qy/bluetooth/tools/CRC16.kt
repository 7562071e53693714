/*
 * Computes a 16-bit CRC-CCITT over a byte array, MSB first, with polynomial 0x1021, start value
 * 0xFFFF and no final XOR; an empty array returns 0xFFFF.
 */
package com.qy.bluetooth.tools

object CRC16 {
    private const val POLYNOMIAL = 0x1021
    private const val INITIAL    = 0xFFFF
    private const val FINAL_XOR  = 0x0000
    private const val MASK       = 0xFFFF

    /**
     * 计算 CRC16-CCITT
     * @param data 要校验的字节数组
     * @return 16 位 CRC 值
     */
    fun calculate(data: ByteArray): Int {
        var crc = INITIAL
        for (byte in data) {
            // Each byte enters the high 8 bits; masking with 0xFF keeps negative bytes from
            // sign-extending.
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) {
                    (crc shl 1) xor POLYNOMIAL
                } else {
                    crc shl 1
                }
                crc = crc and MASK
            }
        }
        return (crc xor FINAL_XOR) and MASK
    }
}
