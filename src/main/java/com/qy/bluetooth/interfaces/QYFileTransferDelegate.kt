package com.qy.bluetooth.interfaces

import com.qy.bluetooth.cmd.lanxun.FileCommand
import com.qy.bluetooth.cmd.lanxun.FilePipelineContentType
import com.qy.bluetooth.cmd.lanxun.FilePipelineErrorCode
import java.io.File

/**
 * 蓝迅 FFF3 文件通道回调
 */
interface QYFileTransferDelegate {
    /**
     * The device offers a file; the returned file is written, null rejects it.
     */
    fun onIncomingFileOffer(
        sessionId: Int,
        command: FileCommand,
        contentType: FilePipelineContentType,
        fileName: String?,
        fileSize: Long?,
        fileHashHex: String?,
        crc32: Long?,
    ): File?

    fun onFileTransferProgress(sessionId: Int, command: FileCommand, transferredBytes: Long, totalBytes: Long?)

    /**
     * file is null for an upload to the device.
     */
    fun onFileTransferCompleted(sessionId: Int, command: FileCommand, file: File?)

    fun onFileTransferFailed(sessionId: Int, command: FileCommand, error: FilePipelineErrorCode)
}
