package com.qy.bluetooth.cmd.lanxun

/**
 * 媒体文件类型
 */
enum class MediaFileType(val value: Int) {
    // 所有媒体文件类型
    ALL(0),
    // 只针对照片文件
    PHOTO(1),
    // 针对视频文件
    VIDEO(2),
    // 针对录音文件
    AUDIO(3);
}
