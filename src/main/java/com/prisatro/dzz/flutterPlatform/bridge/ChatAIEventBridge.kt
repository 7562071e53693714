package com.prisatro.dzz.flutterPlatform.bridge

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

/**
 * ChatAI 事件桥接类
 * 用于管理 ChatAI 相关的 EventChannel 事件
 * 负责将事件从原生平台发送到 Flutter 层
 */
object ChatAIEventBridge {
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
        // Passing null detaches the listener, and every later sendEvent quietly does nothing.
        eventSink = sink
    }

    /**
     * 发送事件到 Flutter 层
     * @param type 事件类型
     * @param data 事件数据
     */
    fun sendEvent(type: String, data: Any) {
        val event = mapOf("eventType" to type, "payload" to data)
        // The sink is read when the posted task runs, so events sent before a listener attaches
        // are dropped.
        mainHandler.post { eventSink?.success(event) }
    }
}
