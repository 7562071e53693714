package com.qy.bluetooth.tools

import java.nio.ByteBuffer
import java.nio.ByteOrder

// Returns up to `length` bytes starting at `from`
fun ByteArray.slice(from: Int, length: Int): ByteArray {
    // A negative start or a non-positive length yields an empty array rather than throwing.
    if (from < 0 || length <= 0) {
        return ByteArray(0) // Invalid range
    }
    // A start equal to the size passes this check and also yields an empty array. The end is
    // clamped to the size, so a short array gives fewer than `length` bytes.
    if (from > this.size) {
        return ByteArray(0) // Out of bounds
    }
    val to = Math.min(this.size, from + length)
    return this.sliceArray(from until to)
}

fun ByteArray.toIPV4(): String {
    if (this.size < 4) {
        return "0.0.0.0"
    }
    // Only the first four bytes are used. Bytes print unsigned, so -64 gives 192.
    return this.take(4).joinToString(".") { String.format("%d", it.toUByte().toInt()) }
}

fun ByteArray.toMAC(xor: Array<Int>? = null): String {
    if (this.size < 6) {
        return "00:00:00:00:00:00"
    }

    // A six-entry mask is applied byte by byte. Any size other than 1 or 6 is ignored and the
    // plain address is returned.
    if (xor != null && xor.size == 6) {
        val modifiedBytes = this.take(6).mapIndexed { index, byte -> byte.toUByte().toInt() xor xor[index] }
        // The 0xFF mask keeps one byte even when a mask entry is above 255. For example, 0x12 xor
        // 0xFF gives "ED".
        return modifiedBytes.take(6).joinToString(":") { String.format("%02X", it and 0xFF) }
    }

    // A one-entry mask is applied to every byte, and only the first six are shown.
    if (xor != null && xor.size == 1) {
        val modifiedBytes = this.mapIndexed { _, byte -> byte.toUByte().toInt() xor xor[0] }
        return modifiedBytes.take(6).joinToString(":") { String.format("%02X", it and 0xFF) }
    }

    return this.take(6).joinToString(":") { String.format("%02X", it.toUByte().toInt()) }
}

fun ByteArray.toHexString(): String {
    return this.joinToString(separator = "") { String.format("%02X", it.toUByte().toInt()) }
}

fun Int.toHexString(): String {
    // Pads to at least four digits, so 0x1A gives "001A". A negative value prints as its 32-bit
    // pattern, so -1 gives "FFFFFFFF".
    return String.format("%04X", this)
}

fun ByteArray.toVersion(): String {
    return this.joinToString(
        separator = "."
    ) { String.format("%d", it.toUByte().toInt()) }
}

fun ByteArray.toInt(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): Int {
    // Any order other than LITTLE_ENDIAN is read as big-endian. With little-endian, [0x34, 0x12]
    // gives 0x1234. An empty array gives 0, and bytes beyond four shift out.
    var data = if (order == ByteOrder.LITTLE_ENDIAN) this.reversedArray() else this
    var value = 0
    for (byte in data) {
        value = (value shl 8) or (byte.toUByte().toInt())
    }
    return value
}

fun ByteArray.toUInt32AsLong(byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN): Long {
    require(this.size == 4) { "ByteArray must be exactly 4 bytes long" }
    // The mask keeps the top bit as magnitude, so FF FF FF FF gives 4294967295, not -1.
    return ByteBuffer.wrap(this).order(byteOrder).int.toLong() and 0xFFFFFFFFL
}

fun UByteArray.toInt(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): Int {
    var data = if (order == ByteOrder.LITTLE_ENDIAN) this.reversedArray() else this
    var value = 0
    for (byte in data) {
        value = (value shl 8) or (byte.toInt() and 0xFF)
    }
    return value
}

fun Int.toByteArray32(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
    val buffer = ByteBuffer.allocate(4).order(order)
    buffer.putInt(this)
    return buffer.array()
}

fun Int.toByteArray16(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
    val buffer = ByteBuffer.allocate(2).order(order)
    // 0x12345 keeps 0x2345 and is written little-endian as 45 23.
    buffer.putShort((this and 0xFFFF).toShort()) // Ensure only last 2 bytes are used
    return buffer.array()
}

fun Int.toByteArray8(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
    val buffer = ByteBuffer.allocate(1).order(order)
    buffer.put((this and 0xFF).toByte()) // Ensure only last byte is used
    return buffer.array()
}

fun Long.toByteArray32(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
    // Ensure only the last 4 bytes are used (mask to 32 bits)
    val masked = (this and 0xFFFFFFFFL).toInt() // Convert Long to Int after masking
    val buffer = ByteBuffer.allocate(4).order(order)
    buffer.putInt(masked)
    return buffer.array()
}

fun Boolean.toByte(): Byte {
    return (if (this) 1 else 0).toByte()
}

fun Long.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
    val buffer = ByteBuffer.allocate(Long.SIZE_BYTES) // ByteBuffer for 8 bytes
    buffer.order(order) // Set byte order (Little or Big Endian)
    buffer.putLong(this) // Store the Long value into the buffer
    return buffer.array() // Return the byte array
}

fun ULong.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
    val buffer = ByteBuffer.allocate(Long.SIZE_BYTES) // ByteBuffer for 8 bytes
    buffer.order(order) // Set byte order (Little or Big Endian)
    buffer.putLong(this.toLong()) // Store the value into the buffer
    return buffer.array() // Return the byte array
}

fun UShort.toByteArray(order: ByteOrder = ByteOrder.LITTLE_ENDIAN): ByteArray {
    val buffer = ByteBuffer.allocate(2) // 2 bytes for Short
    buffer.order(order) // Set the byte order (Little Endian or Big Endian)
    buffer.putShort(this.toShort()) // Store the value in the buffer
    return buffer.array() // Return as a ByteArray
}
