// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec (the Flutter engine can't
// run here). It writes and reads Flutter's standard binary message format, little-endian, so
// pigeon codecs that subclass it work as on a device.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        val bytes = stream.toByteArray()
        return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).also { it.flip() }
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        message.order(ByteOrder.nativeOrder())
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    // StandardMethodCodec writes and reads several values in one message through these.
    internal fun write(stream: ByteArrayOutputStream, value: Any?) = writeValue(stream, value)

    internal fun read(buffer: ByteBuffer): Any? = readValue(buffer)

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        // A BigInteger falls through to the final throw here, whereas Flutter's codec writes it as
        // a hex string under its own type byte. Any Collection, a Set too, goes out as a list,
        // where Flutter's codec accepts only a List and throws for other collections.
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Short, is Byte -> { stream.write(INT); writeInt(stream, (value as Number).toInt()) }
            is Long -> { stream.write(LONG); writeLong(stream, value) }
            is Float, is Double -> {
                stream.write(DOUBLE); writeAlignment(stream, 8)
                writeLong(stream, java.lang.Double.doubleToLongBits((value as Number).toDouble()))
            }
            is CharSequence -> { stream.write(STRING); writeBytes(stream, value.toString().toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { stream.write(BYTE_ARRAY); writeBytes(stream, value) }
            is IntArray -> {
                stream.write(INT_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 4)
                value.forEach { writeInt(stream, it) }
            }
            is LongArray -> {
                stream.write(LONG_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 8)
                value.forEach { writeLong(stream, it) }
            }
            is DoubleArray -> {
                stream.write(DOUBLE_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 8)
                value.forEach { writeLong(stream, java.lang.Double.doubleToLongBits(it)) }
            }
            is FloatArray -> {
                stream.write(FLOAT_ARRAY); writeSize(stream, value.size); writeAlignment(stream, 4)
                value.forEach { writeInt(stream, java.lang.Float.floatToIntBits(it)) }
            }
            is Collection<*> -> { stream.write(LIST); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            is Array<*> -> { stream.write(LIST); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            is Map<*, *> -> {
                stream.write(MAP); writeSize(stream, value.size)
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    /**
     * Flutter's BigInteger type byte is not handled here and is reported as a corrupted message,
     * whereas Flutter's codec reads it back as a BigInteger.
     */
    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> { readAlignment(buffer, 8); buffer.getDouble() }
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTE_ARRAY -> readBytes(buffer)
        INT_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 4); IntArray(n) { buffer.getInt() } }
        LONG_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 8); LongArray(n) { buffer.getLong() } }
        DOUBLE_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 8); DoubleArray(n) { buffer.getDouble() } }
        FLOAT_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 4); FloatArray(n) { buffer.getFloat() } }
        LIST -> { val n = readSize(buffer); ArrayList<Any?>(n).apply { repeat(n) { add(readValue(buffer)) } } }
        MAP -> { val n = readSize(buffer); HashMap<Any?, Any?>().apply { repeat(n) { put(readValue(buffer), readValue(buffer)) } } }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val BYTE_ARRAY = 8
        private const val INT_ARRAY = 9
        private const val LONG_ARRAY = 10
        private const val DOUBLE_ARRAY = 11
        private const val LIST = 12
        private const val MAP = 13
        private const val FLOAT_ARRAY = 14
        private val LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN

        @JvmStatic
        protected fun writeSize(stream: ByteArrayOutputStream, value: Int) = when {
            value < 254 -> stream.write(value)
            value <= 0xffff -> { stream.write(254); writeChar(stream, value) }
            else -> { stream.write(255); writeInt(stream, value) }
        }

        /**
         * Private here, while Flutter's codec gives subclasses a protected writeChar, along with
         * writeDouble and writeFloat.
         */
        private fun writeChar(stream: ByteArrayOutputStream, value: Int) = writeLittle(stream, value.toLong(), 2)

        @JvmStatic
        protected fun writeInt(stream: ByteArrayOutputStream, value: Int) = writeLittle(stream, value.toLong(), 4)

        @JvmStatic
        protected fun writeLong(stream: ByteArrayOutputStream, value: Long) = writeLittle(stream, value, 8)

        private fun writeLittle(stream: ByteArrayOutputStream, value: Long, bytes: Int) {
            val order = if (LITTLE_ENDIAN) 0 until bytes else (bytes - 1 downTo 0)
            for (i in order) stream.write((value ushr (8 * i)).toInt() and 0xff)
        }

        @JvmStatic
        protected fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
            writeSize(stream, bytes.size)
            stream.write(bytes, 0, bytes.size)
        }

        @JvmStatic
        protected fun writeAlignment(stream: ByteArrayOutputStream, alignment: Int) {
            val mod = stream.size() % alignment
            if (mod != 0) repeat(alignment - mod) { stream.write(0) }
        }

        @JvmStatic
        protected fun readSize(buffer: ByteBuffer): Int {
            // An empty buffer fails this check with an IllegalArgumentException, whereas Flutter's
            // readSize reads on and throws a BufferUnderflowException.
            require(buffer.hasRemaining()) { "Message corrupted" }
            return when (val value = buffer.get().toInt() and 0xff) {
                254 -> buffer.getChar().code
                255 -> buffer.getInt()
                else -> value
            }
        }

        @JvmStatic
        protected fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(readSize(buffer)).also { buffer.get(it) }

        @JvmStatic
        protected fun readAlignment(buffer: ByteBuffer, alignment: Int) {
            val mod = buffer.position() % alignment
            if (mod != 0) buffer.position(buffer.position() + alignment - mod)
        }
    }
}
