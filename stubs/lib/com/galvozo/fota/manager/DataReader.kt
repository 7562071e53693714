// Stand-in for the vendor FOTA SDK (an Android library, not served): where the firmware image is
// read from.
package com.galvozo.fota.manager

interface DataReader {
    fun open()

    fun getSize(): Int

    fun getHash(): ByteArray

    fun read(srcPos: Int, dst: ByteArray, dstPos: Int, length: Int): Int

    fun close()
}
