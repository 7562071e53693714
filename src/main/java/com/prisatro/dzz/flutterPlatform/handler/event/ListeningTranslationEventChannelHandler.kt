/*
 * Wires the listening-translation event stream to ListeningTranslationEventBridge: the sink
 * Flutter supplies on listen is stored in the bridge for sending events, and is replaced with null
 * when the Dart subscription ends.
 */
package com.prisatro.dzz.flutterPlatform.handler.event

import android.content.Context
import com.prisatro.dzz.flutterPlatform.bridge.ListeningTranslationEventBridge
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

object ListeningTranslationEventChannelHandler {
    private const val CHANNEL_NAME = "com.prisatro.dzz/listening_translation_events"

    fun registerWith(engine: FlutterEngine, context: Context) {
        // Setting a stream handler under the same name on this messenger replaces any handler
        // registered there before.
        EventChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).setStreamHandler(
            object : StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink?) {
                    ListeningTranslationEventBridge.setEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    ListeningTranslationEventBridge.setEventSink(null)
                }
            }
        )
    }
}
