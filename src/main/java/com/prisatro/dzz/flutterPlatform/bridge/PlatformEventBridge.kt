/*
 * Posts platform events to the Flutter sink on the main thread. Null data gives a map with
 * eventType only; otherwise a payload key is added. Events posted while no sink is set are
 * dropped.
 */
package com.prisatro.dzz.flutterPlatform.bridge

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

object PlatformEventBridge {
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    fun sendEvent(type: String, data: Any? = null) {
        val event = if (data == null) {
            mapOf("eventType" to type)
        } else {
            mapOf("eventType" to type, "payload" to data)
        }
        mainHandler.post { eventSink?.success(event) }
    }
}
