/*
 * Attaches all Flutter communication for one engine in a fixed order: the event-channel handlers
 * first, then the method-channel handlers, then the native bridge host APIs. Every handler's
 * registerWith receives the same engine and context. The bridges are bound directly to the
 * engine's Dart executor binary messenger instead of receiving the engine.
 */
package com.prisatro.dzz.flutterPlatform

import android.content.Context

import com.prisatro.dzz.flutterPlatform.handler.event.ChatAIEventChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.event.DeviceEventChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.event.ListeningTranslationEventChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.event.MultimodalEventChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.event.PlatformEventChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.event.TranslateEventChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.method.AIServiceMethodChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.method.ChatAIMethodChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.method.CommandMethodChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.method.DeviceMethodChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.method.ListeningTranslationMethodChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.method.MeetingMinutesMethodChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.method.MultimodalMethodChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.method.PlatformMethodChannelHandler
import com.prisatro.dzz.flutterPlatform.handler.method.TranslateMethodChannelHandler

import io.flutter.embedding.engine.FlutterEngine

import com.prisatro.dzz.flutterPlatform.handler.event.MeetingMinutesEventChannelHandler

/**
 * 平台通道注册管理器
 * 用于管理各个平台功能模块的 EventChannel 和 MethodChannel 注册
 */
object PlatformChannelRegistry {
    
    /**
     * 注册所有平台通道
     * 这些通道用于 Flutter 和原生平台之间的通信
     * 
     * @param engine Flutter 引擎实例
     * @param context 应用上下文
     */
    fun registerWith(engine: FlutterEngine, context: Context) {
        // 注册所有 EventChannel
        PlatformEventChannelHandler.registerWith(engine, context)
        ChatAIEventChannelHandler.registerWith(engine, context)
        MultimodalEventChannelHandler.registerWith(engine, context)
        TranslateEventChannelHandler.registerWith(engine, context)
        ListeningTranslationEventChannelHandler.registerWith(engine, context)
        MeetingMinutesEventChannelHandler.registerWith(engine, context)
        // The event handlers are listed in registration order. Each one is registered before any
        // method handler runs its own registerWith.
        DeviceEventChannelHandler.registerWith(engine, context)

        // 注册所有 MethodChannel
        PlatformMethodChannelHandler.registerWith(engine, context)
        AIServiceMethodChannelHandler.registerWith(engine, context)
        ChatAIMethodChannelHandler.registerWith(engine, context)
        CommandMethodChannelHandler.registerWith(engine, context)
        MultimodalMethodChannelHandler.registerWith(engine, context)
        TranslateMethodChannelHandler.registerWith(engine, context)
        ListeningTranslationMethodChannelHandler.registerWith(engine, context)
        MeetingMinutesMethodChannelHandler.registerWith(engine, context)
        // DeviceMethodChannelHandler is also called directly by PlatformEventMediator, which hands
        // it every downloaded file through tryAutoExportSyncedMedia. Its static state is therefore
        // shared between the channel and the import flow.
        DeviceMethodChannelHandler.registerWith(engine, context)

        // 注册原生桥接 API 宿主实现
        DzzAiClientNative.register(engine.dartExecutor.binaryMessenger)
        DzzAudioRecorderBridgeNative.register(engine.dartExecutor.binaryMessenger)
        // The audio player bridge is given context.applicationContext rather than the passed
        // context, so it never holds an Activity even when one is passed to registerWith.
        DzzAudioPlayerBridgeNative.register(
            engine.dartExecutor.binaryMessenger,
            context.applicationContext
        )
        // One-click login is the last registration. After registerWith returns, every handler and
        // bridge listed here is attached to this engine.
        DzzOneClickLoginBridgeNative.register(engine.dartExecutor.binaryMessenger)
    }
}
