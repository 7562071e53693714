/*
 * Links a Flutter EventChannel to MeetingMinutesEventBridge: when Dart starts listening, the
 * channel's sink goes to the bridge, and when Dart cancels, the bridge's sink is cleared.
 */
package com.prisatro.dzz.flutterPlatform.handler.event

import android.content.Context
import com.prisatro.dzz.flutterPlatform.bridge.MeetingMinutesEventBridge
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler

object MeetingMinutesEventChannelHandler {
    /**
     * Must match the Dart EventChannel name, or meeting-minutes events never reach Flutter.
     */
    private const val CHANNEL_NAME = "com.prisatro.dzz/meeting_minutes_events"

    /**
     * Must run with the engine the Dart side uses, since the channel is bound to that engine's
     * messenger.
     */
    fun registerWith(engine: FlutterEngine, context: Context) {
        EventChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).setStreamHandler(
            object : StreamHandler {
                override fun onListen(arguments: Any?, events: EventSink?) {
                    MeetingMinutesEventBridge.setEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    // Cleared so the bridge no longer holds a sink Dart has stopped listening on.
                    MeetingMinutesEventBridge.setEventSink(null)
                }
            }
        )
    }
}
