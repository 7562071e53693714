/*
 * Maps a numeric transfer state to Stopped or Transferring.
 */
package com.qy.bluetooth.cmd.lanxun

/**
 * 文件传输状态
 */
enum class FileTransferStatus(val value: Int) {
    // 已停止传输
    Stopped(0),

    // 正在传输中
    Transferring(1);

    companion object {
        /**
         * Any value other than 1, such as 2, yields Stopped.
         */
        fun getStatusWith(value: Int): FileTransferStatus {
            return values().firstOrNull() { it.value == value }
                ?: Stopped
        }
    }
}
