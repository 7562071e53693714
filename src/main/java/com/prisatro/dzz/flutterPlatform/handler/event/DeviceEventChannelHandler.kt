/*
 * Links the device event stream to DeviceEventBridge, which holds the stream's sink while Dart
 * listens and loses it again once Dart cancels the subscription.
 */
package com.prisatro.dzz.flutterPlatform.handler.event

import android.content.Context
import com.prisatro.dzz.flutterPlatform.bridge.DeviceEventBridge
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

object DeviceEventChannelHandler {
    /**
     * Dart must open an EventChannel under exactly this name for onListen to fire; any other name
     * leaves the bridge without a sink.
     */
    private const val CHANNEL_NAME = "com.prisatro.dzz/device_events"

    fun registerWith(engine: FlutterEngine, context: Context) {
        EventChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).setStreamHandler(
            object : StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink?) {
                    DeviceEventBridge.setEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    DeviceEventBridge.setEventSink(null)
                }
            }
        )
    }
}
