// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor (the engine is a
// host program that can't run here). It joins the platform side and the Dart side in-process:
// what the platform sends reaches the handlers the Dart side set, and the other way round.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class DartExecutor : BinaryMessenger {
    private val platformHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    val binaryMessenger: BinaryMessenger
        get() = this

    /** The Dart program's end of the connection. */
    val dartMessenger: BinaryMessenger = object : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
            deliver(platformHandlers[channel], message, callback)

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
            register(dartHandlers, channel, handler)
    }

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
        deliver(dartHandlers[channel], message, callback)

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
        register(platformHandlers, channel, handler)

    private fun register(
        handlers: MutableMap<String, BinaryMessenger.BinaryMessageHandler>,
        channel: String,
        handler: BinaryMessenger.BinaryMessageHandler?,
    ) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    private fun deliver(
        handler: BinaryMessenger.BinaryMessageHandler?,
        message: ByteBuffer?,
        callback: BinaryMessenger.BinaryReply?,
    ) {
        if (handler == null) {
            callback?.reply(null)
            return
        }
        val replied = AtomicBoolean()
        handler.onMessage(message) { reply ->
            check(replied.compareAndSet(false, true)) { "Reply already submitted" }
            callback?.reply(reply)
        }
    }
}
