/*
 * Connects a Flutter event stream to ChatAIEventBridge: when Dart starts listening, the stream's
 * sink goes to the bridge so it can push chat AI events, and on cancel the sink is cleared.
 */
package com.prisatro.dzz.flutterPlatform.handler.event

import android.content.Context
import com.prisatro.dzz.flutterPlatform.bridge.ChatAIEventBridge
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

object ChatAIEventChannelHandler {
    private const val CHANNEL_NAME = "com.prisatro.dzz/chat_ai_events"

    fun registerWith(engine: FlutterEngine, context: Context) {
        EventChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).setStreamHandler(
            object : StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink?) {
                    ChatAIEventBridge.setEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    // Clearing the sink stops the bridge from sending into a stream that Dart has
                    // already closed.
                    ChatAIEventBridge.setEventSink(null)
                }
            }
        )
    }
}
