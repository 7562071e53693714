package com.prisatro.dzz.flutterPlatform.bridge

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/**
 * 会议纪要事件桥接类
 */
object MeetingMinutesEventBridge {
    /** EventChannel 的事件接收器 */
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    
    /** 主线程处理器 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 设置 EventChannel 的事件接收器
     * @param sink 事件接收器实例
     */
    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * 发送会议纪要事件到 Flutter 层
     * @param type 事件类型
     * @param data 事件数据
     */
    fun sendEvent(type: String, data: Map<String, Any>) {
        // Every event has the same two keys: eventType and payload.
        val event = mapOf("eventType" to type, "payload" to data)
        // Reads the sink on the main thread at run time; if no listener is attached, the event is
        // lost without error.
        mainHandler.post {
            eventSink?.success(event)
        }
    }
}
