// Stand-in for Flutter's io.flutter.plugin.common.StandardMethodCodec (the Flutter engine can't
// run here): method calls and their reply envelopes in the standard message format.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class StandardMethodCodec(private val messageCodec: StandardMessageCodec = StandardMessageCodec.INSTANCE) {
    fun encodeMethodCall(call: MethodCall): ByteBuffer = encode { write(it, call.method); write(it, call.arguments) }

    fun decodeMethodCall(message: ByteBuffer): MethodCall {
        message.order(ByteOrder.nativeOrder())
        val method = messageCodec.read(message)
        val arguments = messageCodec.read(message)
        require(method is String && !message.hasRemaining()) { "Method call corrupted" }
        return MethodCall(method, arguments)
    }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode { it.write(0); write(it, result) }

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer =
        encode { it.write(1); write(it, code); write(it, message); write(it, details) }

    /** Returns the result, or throws [FlutterException] for an error envelope. */
    fun decodeEnvelope(envelope: ByteBuffer): Any? {
        envelope.order(ByteOrder.nativeOrder())
        when (envelope.get().toInt()) {
            0 -> {
                val result = messageCodec.read(envelope)
                if (!envelope.hasRemaining()) return result
            }
            1 -> {
                val code = messageCodec.read(envelope)
                val message = messageCodec.read(envelope)
                val details = messageCodec.read(envelope)
                if (code is String && (message == null || message is String) && !envelope.hasRemaining()) {
                    throw FlutterException(code, message as String?, details)
                }
            }
        }
        throw IllegalArgumentException("Envelope corrupted")
    }

    /**
     * Nested here as StandardMethodCodec.FlutterException, whereas Flutter declares
     * FlutterException as a top-level class in this package, so code that names that class does
     * not reach this one.
     */
    class FlutterException(val code: String, message: String?, val details: Any?) : RuntimeException(message)

    private fun write(stream: ByteArrayOutputStream, value: Any?) = messageCodec.write(stream, value)

    private fun encode(body: (ByteArrayOutputStream) -> Unit): ByteBuffer {
        val bytes = ByteArrayOutputStream().also(body).toByteArray()
        return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).also { it.flip() }
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}
