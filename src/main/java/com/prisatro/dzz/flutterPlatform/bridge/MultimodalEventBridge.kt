/*
 * Posts multimodal events to Flutter on the main thread as eventType/payload maps. The last
 * opusWorkingStatus payload is remembered, so setting a non-null sink replays it once. Other event
 * types sent before a sink exists are dropped.
 */
package com.prisatro.dzz.flutterPlatform.bridge

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

object MultimodalEventBridge {
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 最近一次 opusWorkingStatus 负载，在 EventChannel 监听后补发，避免监听晚于首条事件导致首包丢失 */
    @Volatile
    private var lastOpusWorkingStatusPayload: Any? = null

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
        if (sink != null) {
            lastOpusWorkingStatusPayload?.let { payload ->
                val event = mapOf("eventType" to "opusWorkingStatus", "payload" to payload)
                mainHandler.post { eventSink?.success(event) }
            }
        }
    }

    fun sendEvent(type: String, data: Any) {
        if (type == "opusWorkingStatus") {
            lastOpusWorkingStatusPayload = data
        }
        val event = mapOf("eventType" to type, "payload" to data)
        mainHandler.post { eventSink?.success(event) }
    }
}
