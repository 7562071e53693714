// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (the Flutter engine can't run here).
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}
