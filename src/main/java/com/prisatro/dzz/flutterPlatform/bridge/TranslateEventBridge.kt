/*
 * Sends translation events to Flutter as maps with eventType and payload, always posted to the
 * main thread.
 */
package com.prisatro.dzz.flutterPlatform.bridge

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/**
 * 翻译事件桥接类
 * 用于管理翻译相关的 EventChannel 事件
 */
object TranslateEventBridge {
    /** EventChannel 的事件接收器 */
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    
    /** 主线程处理器 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 设置 EventChannel 的事件接收器
     */
    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * 发送翻译事件到 Flutter 层
     */
    fun sendEvent(type: String, data: Map<String, Any>) {
        val event = mapOf("eventType" to type, "payload" to data)
        // The sink is read when the post runs, not when sendEvent is called, so an event whose
        // post runs while the sink is null is lost.
        mainHandler.post {
            eventSink?.success(event)
        }
    }
}
