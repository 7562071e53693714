/*
 * Maps request codes of the file transfer mode to enum constants; the codes jump from 0x09 to
 * 0x10.
 */
package com.qy.bluetooth.cmd.lanxun

/**
 * File Transfer模式下的请求类型
 */
enum class FileTransferRequestType(val value: Int) {
    Status(0x01),
    Mode(0x02),
    ApSSID(0x03),
    ApPassword(0x04),
    StaSSID(0x05),
    StaPassword(0x06),
    P2PSSID(0x07),
    P2PPassword(0x08),
    P2PRole(0x09),
    WifiConnectedStatus(0x10),
    WebServiceProtocol(0x11),
    WebServiceHost(0x12),
    WebServicePort(0x13),
    WebServicePath(0x14),
    WebServiceFileListName(0x15);

    companion object {
        /**
         * An unknown code, such as 0x0A, falls back to Status, so it cannot be told apart from a
         * real 0x01.
         */
        fun getTypeWith(value: Int): FileTransferRequestType {
            return values().firstOrNull() { it.value == value }
                ?: Status
        }
    }
}
