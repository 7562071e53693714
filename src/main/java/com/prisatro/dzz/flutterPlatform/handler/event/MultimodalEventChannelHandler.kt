/*
 * Hands the sink of the multimodal event stream to MultimodalEventBridge while the Dart side
 * listens, so native code can emit multimodal events, and takes it back on cancel.
 */
package com.prisatro.dzz.flutterPlatform.handler.event

import android.content.Context
import com.prisatro.dzz.flutterPlatform.bridge.MultimodalEventBridge
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

object MultimodalEventChannelHandler {
    private const val CHANNEL_NAME = "com.prisatro.dzz/multimodal_events"

    fun registerWith(engine: FlutterEngine, context: Context) {
        EventChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).setStreamHandler(
            object : StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink?) {
                    // The StreamHandler signature allows a null sink, and the bridge receives the
                    // value unchanged.
                    MultimodalEventBridge.setEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    MultimodalEventBridge.setEventSink(null)
                }
            }
        )
    }
}
