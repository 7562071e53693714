package com.prisatro.dzz.flutterPlatform.bridge

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/**
 * 同传翻译事件桥接类
 * 用于管理同传翻译相关的 EventChannel 事件
 */
object ListeningTranslationEventBridge {
    /** EventChannel 的事件接收器 */
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    
    /** 主线程处理器，用于在主线程中发送事件 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 设置 EventChannel 的事件接收器
     * @param sink 事件接收器实例
     */
    fun setEventSink(sink: EventChannel.EventSink?) {
        eventSink = sink
    }

    /**
     * 发送同传翻译事件到 Flutter 层
     * @param type 事件类型
     * @param data 事件数据
     */
    fun sendEvent(type: String, data: Map<String, Any>) {
        // The payload map is nested under payload, never merged into the top level.
        val event = mapOf("eventType" to type, "payload" to data)
        // Flutter expects EventSink calls on the main thread; the sink is read when the task runs,
        // so a null sink drops the event.
        mainHandler.post {
            eventSink?.success(event)
        }
    }
}
