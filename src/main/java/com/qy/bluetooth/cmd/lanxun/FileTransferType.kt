package com.qy.bluetooth.cmd.lanxun

/**
 * 浏览器模式下，传输文件的类型
 */
enum class FileTransferType(val value: Int) {
    None(0x00),
    Status(0x01),
    ErrorCode(0x02),

    ContentType(0x03),
    FileSize(0x04),
    FileHash(0x05),
    FileName(0x06),
    CRC32(0x07),
    Offset(0x08),
    ChunkSize(0x09);

    companion object {
        /**
         * Unknown codes map to None (0x00), which is also a real wire value.
         */
        fun getTransferTypeWith(value: Int): FileTransferType {
            return values().firstOrNull() { it.value == value }
                ?: None
        }
    }
}
