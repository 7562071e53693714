/*
 * Checks each packet arriving on the file-transfer channel before passing it on. Empty packets,
 * packets shorter than 12 bytes and any packet FileCommandHeader.getHeader cannot parse are
 * dropped. The CRC16 over the header data without its CRC field is then compared with the received
 * CRC. A mismatch goes to LXFileTransferManager.onCrcError with the raw bytes, and a match goes to
 * onReceiveFrame with the parsed header.
 */
package com.qy.bluetooth.executor.lanxun

import android.bluetooth.BluetoothGattCharacteristic

import com.qy.bluetooth.tools.CRC16
import com.qy.bluetooth.tools.QYLogger

object LXFileTransferAccept {

    private const val TAG = "LXFileTransferAccept"

    /**
     * 处理文件传输通道数据
     */
    fun onReceiveData(value: ByteArray, characteristic: BluetoothGattCharacteristic) {
        if (value.isEmpty()) return
        if (value.size < 12) {
            QYLogger.w(TAG, "drop too short packet len=${value.size}")
            return
        }

        val header = FileCommandHeader.getHeader(value) ?: return
        QYLogger.d(TAG, "recv sid=${header.sessionId} cmd=${header.command} flag=0x${String.format("%02X", header.flag.rawValue)} offset=${header.offset} payloadLen=${header.payloadLen}")

        // CRC
        val crcCalc = CRC16.calculate(header.makeDataWithoutCRC())
        if (crcCalc != header.crc) {
            QYLogger.w(TAG, "crc mismatch sid=${header.sessionId} cmd=${header.command} flag=${header.flag.rawValue} calc=$crcCalc recv=${header.crc}")
            LXFileTransferManager.onCrcError(header, value)
            return
        }

        QYLogger.d(TAG, "crc ok sid=${header.sessionId} cmd=${header.command} packetType=${header.flag.packetType} mode=${header.flag.mode}")
        LXFileTransferManager.onReceiveFrame(header)
    }
}
