/*
 * Maps file-transfer command codes 0x20–0x22 to constants; an unknown code falls back to
 * FileUpload.
 */
package com.qy.bluetooth.cmd.lanxun

enum class FileCommand(val value: Int) {
    FileUpload(0x20),

    FileReceive(0x21),

    AIRecognizePhoto(0x22)
    ;

    companion object {
        fun getCommandWith(value: Int): FileCommand {
            return values().firstOrNull { it.value == value } ?: FileUpload
        }
    }
}
