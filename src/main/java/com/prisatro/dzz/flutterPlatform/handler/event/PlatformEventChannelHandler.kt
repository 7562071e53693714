/*
 * Opens the platform event stream and keeps its sink both here and in PlatformEventBridge while
 * Dart listens. sendEvent wraps a type and payload into one map and delivers it through the local
 * sink on the main thread; with no listener the event is dropped.
 */
package com.prisatro.dzz.flutterPlatform.handler.event

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.prisatro.dzz.flutterPlatform.bridge.PlatformEventBridge
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

object PlatformEventChannelHandler {
    private const val CHANNEL_NAME = "com.prisatro.dzz/platform_events"

    private var eventSink: EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun registerWith(engine: FlutterEngine, context: Context) {
        EventChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).setStreamHandler(
            object : StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink?) {
                    eventSink = events
                    PlatformEventBridge.setEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                    PlatformEventBridge.setEventSink(null)
                }
            }
        )
    }

    fun sendEvent(eventType: String, payload: Map<String, Any> = emptyMap()) {
        val event = mapOf("eventType" to eventType, "payload" to payload)
        // EventSink calls must run on the platform thread, so delivery is posted to the main
        // looper. The sink is read only when the post runs, so an event sent just before cancel is
        // lost. Example: sendEvent("ready") emits {eventType=ready, payload={}}.
        mainHandler.post {
            eventSink?.success(event)
        }
    }

}
