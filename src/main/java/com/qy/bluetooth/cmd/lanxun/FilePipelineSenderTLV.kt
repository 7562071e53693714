/*
 * Decodes a file-pipeline TLV payload into a FilePipelineSenderTLV that has one nullable property
 * for each known field. getObjectFrom drops an optional leading zero byte and hands the rest to
 * FileTransferTLVCodec.parse. It then maps each entry's type through FileTransferType and fills
 * the matching property. The type of every entry is added to types, including types that no branch
 * decodes, so callers can check what arrived. A property stays null when its entry is missing or
 * too short.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toHexString
import com.qy.bluetooth.tools.toInt
import com.qy.bluetooth.tools.toUInt32AsLong
import java.nio.ByteOrder

class FilePipelineSenderTLV {
    var status: FilePipelineStatus? = null
    var errorCode: FilePipelineErrorCode? = null
    var contentType: FilePipelineContentType? = null
    var fileSize: Long? = null
    var fileHash: String? = null
    var fileName: String? = null
    var crc32: Long? = null
    var offset: Long? = null
    var chunkSize: Int? = null
    val types = mutableSetOf<FileTransferType>()

    companion object {
        fun getObjectFrom(data: ByteArray): FilePipelineSenderTLV {
            val response = FilePipelineSenderTLV()

            // A leading zero byte is dropped before the TLV entries are parsed
            val mData = if (data.isNotEmpty() && data[0] == 0.toByte()) {
                data.sliceArray(1 until data.size)
            } else {
                data
            }
            val tlvList = FileTransferTLVCodec.parse(mData, 1)

            tlvList.forEach {
                // The mapped type is recorded before decoding, so types contains it even when the
                // when below ignores it.
                val t = FileTransferType.getTransferTypeWith(it.type)
                response.types.add(t)

                when (t) {
                    FileTransferType.Status -> {
                        // An empty value reads as 0. Byte.toInt sign-extends, so 0xFF becomes -1,
                        // which matches no status and, like 0, yields ACK.
                        val v = it.value.firstOrNull()?.toInt() ?: 0
                        response.status = FilePipelineStatus.getStatusWith(v)
                    }
                    FileTransferType.ErrorCode -> {
                        val v = it.value.firstOrNull()?.toInt() ?: 0
                        response.errorCode = FilePipelineErrorCode.getErrorCodeWith(v)
                    }
                    FileTransferType.ContentType -> {
                        val v = it.value.firstOrNull()?.toInt() ?: 0
                        response.contentType = FilePipelineContentType.getContentTypeWith(v)
                    }
                    FileTransferType.FileSize -> {
                        // A value shorter than four bytes is ignored and fileSize stays null; only
                        // the first four bytes of a longer value are used.
                        if (it.value.size >= 4) {
                            response.fileSize = it.value.slice(0, 4).toUInt32AsLong()
                        }
                    }
                    FileTransferType.FileHash -> {
                        // The hash is stored as the hex text of every value byte, with no length
                        // check.
                        response.fileHash = (it.value).toHexString()
                    }
                    FileTransferType.FileName -> {
                        response.fileName = it.value.toString(Charsets.UTF_8)
                    }
                    FileTransferType.CRC32 -> {
                        // CRC32 follows the same four-byte rule as FileSize.
                        if (it.value.size >= 4) {
                            response.crc32 = it.value.slice(0, 4).toUInt32AsLong()
                        }
                    }
                    FileTransferType.Offset -> {
                        if (it.value.size >= 4) {
                            response.offset = it.value.slice(0, 4).toUInt32AsLong()
                        }
                    }
                    FileTransferType.ChunkSize -> {
                        if (it.value.size >= 2) {
                            // Chunk size reads the first two bytes as little-endian, so bytes 00
                            // 02 give 512.
                            response.chunkSize = it.value.slice(0, 2).toInt(ByteOrder.LITTLE_ENDIAN)
                        }
                    }
                    else -> {}
                }
            }

            return response
        }
    }
}
