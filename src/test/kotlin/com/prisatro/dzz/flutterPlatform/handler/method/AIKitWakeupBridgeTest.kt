package com.prisatro.dzz.flutterPlatform.handler.method

import android.app.Application
import com.prisatro.dzz.flutterPlatform.handler.event.DeviceEventChannelHandler
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AIKitWakeupBridgeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val replies = mutableListOf<Any?>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { replies += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
        override fun notImplemented() { replies += "notImplemented" }
    }

    /** 20 ms of 16 kHz PCM16 at one constant amplitude. */
    private fun pcm(amplitude: Int): ByteArray =
        ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(320) { putShort(amplitude.toShort()) } }.array()

    @Test
    fun `loud audio in a started session wakes with the loaded keyword on device_events`() {
        val engine = FlutterEngine(app)
        DeviceEventChannelHandler.registerWith(engine, app)
        val codec = StandardMethodCodec.INSTANCE
        val events = mutableListOf<Map<*, *>>()
        val dart = engine.dartExecutor.dartMessenger
        dart.setMessageHandler("com.prisatro.dzz/device_events") { message, _ -> events += codec.decodeEnvelope(message!!) as Map<*, *> }
        dart.send("com.prisatro.dzz/device_events", codec.encodeMethodCall(MethodCall("listen", null)))
        val keywords = File(app.filesDir, "keywords.txt").apply { writeText("小迪小迪;\n你好眼镜;\n") }

        AIKitWakeupBridge.handleInit(app, mapOf("appId" to "app", "apiKey" to "key", "apiSecret" to "secret",
            "abilityId" to "e867a88f2", "workDir" to File(app.filesDir, "aikit").path), result)
        AIKitWakeupBridge.handleLoadKeywordFile(mapOf("keywordPath" to keywords.path, "index" to 0), result)
        AIKitWakeupBridge.handleSpecifyDataset(mapOf("indexes" to listOf(0)), result)
        AIKitWakeupBridge.handleStartSession(mapOf("wakeupThreshold" to "0 0:1200"), result)
        ShadowLooper.idleMainLooper()
        AIKitWakeupBridge.handleWriteAudio(mapOf("audioData" to pcm(300), "status" to "begin"), result)
        ShadowLooper.idleMainLooper()
        val beforeLoud = events.map { it["eventType"] }
        AIKitWakeupBridge.handleWriteAudio(mapOf("audioData" to pcm(5000), "status" to "continue"), result)
        AIKitWakeupBridge.handleEndSession(result)
        AIKitWakeupBridge.handleUnInit(result)
        ShadowLooper.idleMainLooper()

        assertEquals(List(8) { true }, replies)
        assertEquals(listOf("wakeupAuthState", "wakeupEngineEvent"), beforeLoud)
        assertEquals(mapOf("type" to "REFUSED", "code" to 18004, "message" to "auth callback"), events[0]["payload"])
        assertEquals(mapOf("event" to 1, "eventName" to "start", "sessionActive" to true), events[1]["payload"])
        assertEquals("wakeupResult", events[2]["eventType"])
        assertEquals(
            mapOf("raw" to "{\"keyword\":\"小迪小迪\",\"ncm\":5000,\"ncmThresh\":1200}", "keyword" to "小迪小迪",
                "ncm" to "5000", "ncmThresh" to "1200"),
            events[2]["payload"],
        )
        assertEquals(mapOf("event" to 2, "eventName" to "end", "sessionActive" to false), events[3]["payload"])
        assertEquals(4, events.size)
    }
}
