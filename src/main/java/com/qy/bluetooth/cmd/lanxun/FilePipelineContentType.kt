/*
 * Maps a numeric content type to an enum value, and any value that matches no entry falls back to
 * None.
 */
package com.qy.bluetooth.cmd.lanxun

enum class FilePipelineContentType(val value: Int) {
    None(0),
    Image(1),
    Video(2),
    Audio(3),
    Txt(4),
    Binary(5);

    companion object {
        fun getContentTypeWith(value: Int): FilePipelineContentType {
            return FilePipelineContentType.entries.find {
                it.value == value
            }?: None
        }
    }
}
