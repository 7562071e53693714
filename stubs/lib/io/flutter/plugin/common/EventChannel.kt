// Stand-in for Flutter's io.flutter.plugin.common.EventChannel (the Flutter engine can't run here):
// Dart's "listen" and "cancel" calls reach the StreamHandler, events go back as success envelopes.
package io.flutter.plugin.common

import java.util.concurrent.atomic.AtomicReference

class EventChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: StandardMethodCodec = StandardMethodCodec.INSTANCE,
) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    /**
     * Only success is declared here; Flutter's EventSink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        val active = AtomicReference<EventSink?>()
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = codec.decodeMethodCall(message!!)
                when (call.method) {
                    "listen" -> {
                        if (active.get() != null) h.onCancel(null)
                        val sink = object : EventSink {
                            override fun success(event: Any?) {
                                if (active.get() === this) messenger.send(name, codec.encodeSuccessEnvelope(event))
                            }
                        }
                        active.set(sink)
                        // A throw from onListen leaves this sink active and propagates to the
                        // sender, whereas Flutter catches it, clears the sink and replies an error
                        // envelope.
                        h.onListen(call.arguments, sink)
                        reply.reply(codec.encodeSuccessEnvelope(null))
                    }
                    "cancel" -> {
                        if (active.getAndSet(null) == null) {
                            reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null))
                        } else {
                            h.onCancel(call.arguments)
                            reply.reply(codec.encodeSuccessEnvelope(null))
                        }
                    }
                    else -> reply.reply(null)
                }
            }
        })
    }
}
