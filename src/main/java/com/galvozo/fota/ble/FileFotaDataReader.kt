/*
 * Serves firmware bytes from a file opened by open(); size, hash and reads all need it open, and
 * close releases it. getHash and read seek where they need and then restore the file pointer, so
 * their calls leave its position unchanged.
 */
package com.galvozo.fota.ble

import com.galvozo.fota.manager.DataReader
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * 文件形式的 DataReader 实现，用于在 BLE 通道中参与 FOTA 数据传输。
 */
class FileFotaDataReader(private val filePath: String) : DataReader {
    private var raf: RandomAccessFile? = null

    override fun open() {
        raf = RandomAccessFile(filePath, "r")
    }

    /**
     * The file length is cast to Int, and an IOException is thrown when the file is not open.
     */
    override fun getSize(): Int = raf?.length()?.toInt() ?: throw IOException("not open")

    override fun getHash(): ByteArray {
        return try {
            // Returns the first four bytes of the file's MD5, or four -1 bytes when not open or on
            // any exception.
            val origPos = raf?.filePointer ?: return byteArrayOf(-1, -1, -1, -1)
            raf?.seek(0)
            val md = MessageDigest.getInstance("MD5")
            val buf = ByteArray(1024)
            var len: Int
            // The loop stops when read returns -1 at end of file or returns 0.
            while (raf?.read(buf).also { len = it ?: -1 } ?: -1 > 0) {
                md.update(buf, 0, len)
            }
            raf?.seek(origPos)
            val h = md.digest()
            byteArrayOf(h[0], h[1], h[2], h[3])
        } catch (e: Exception) {
            byteArrayOf(-1, -1, -1, -1)
        }
    }

    override fun read(srcPos: Int, dst: ByteArray, dstPos: Int, length: Int): Int {
        val r = raf ?: throw IOException("not open")
        val origPos = r.filePointer
        r.seek(srcPos.toLong())
        // This may be fewer than length, or -1 when srcPos is at or past the end of the file.
        val readLen = r.read(dst, dstPos, length)
        r.seek(origPos)
        return readLen
    }

    override fun close() {
        raf?.close()
        raf = null
    }
}
