// Stand-in for Flutter's io.flutter.plugin.common.BasicMessageChannel (the Flutter engine can't run
// here), the channel pigeon's generated APIs use.
package io.flutter.plugin.common

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>,
) {
    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    @JvmOverloads
    fun send(message: T?, callback: Reply<T>? = null) {
        messenger.send(name, codec.encodeMessage(message), callback?.let { c ->
            BinaryMessenger.BinaryReply { reply -> c.reply(codec.decodeMessage(reply)) }
        })
    }

    fun setMessageHandler(handler: MessageHandler<T>?) {
        // A handler that throws lets the exception reach the sender here, whereas Flutter's
        // channel logs it and replies null.
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                h.onMessage(codec.decodeMessage(message)) { r -> reply.reply(codec.encodeMessage(r)) }
            }
        })
    }
}
