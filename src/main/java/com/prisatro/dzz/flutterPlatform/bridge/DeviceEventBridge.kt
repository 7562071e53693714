/*
 * Holds the Flutter sink for device events and wraps each event as a map with eventType plus
 * payload when data is given. The sink is read only when the main-thread post runs, so events
 * whose post runs while no sink is set are dropped.
 */
package com.prisatro.dzz.flutterPlatform.bridge

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/**
 * 设备事件桥接
 * sendEvent 可在非主线程调用，内部切到主线程再 success。
 */
object DeviceEventBridge {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var eventSink: EventChannel.EventSink? = null

    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * 发送设备事件到 Flutter 端。
     * @param type 事件类型
     * @param data 事件负载，可为 null（部分事件无 payload）
     */
    fun sendEvent(type: String, data: Map<String, Any?>? = null) {
        val map = if (data != null) mapOf("eventType" to type, "payload" to data)
        else mapOf("eventType" to type)
        mainHandler.post {
            eventSink?.success(map)
        }
    }
}
