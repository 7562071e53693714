package com.prisatro.dzz

import com.daltenix.eyeEar.await
import com.daltenix.eyeEar.cloud
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.commonutils.mmkv.MMKVUtils
import com.qy.gpt.core.ChatController
import com.qy.gpt.core.AIAuthState
import com.qy.gpt.core.GPTCentral
import com.qy.gpt.utils.AudioRecorderManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.nio.ByteBuffer
import stubs.device.Glasses
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Dart program's side of the app for the tests (a rule: `@get:Rule val app = DartSide()`):
 * MainActivity built under Robolectric (its own onCreate and channel registry) with the cloud
 * stand-in configured and the timeline storage chosen, and calls and event streams on
 * `com.prisatro.dzz/<name>` as Dart makes them. Afterwards the glasses are unbound, the phone's
 * recorder released and the conversation list emptied, as the app's singletons outlive a test.
 */
class DartSide : ExternalResource() {
    init {
        cloud.configure()
        MMKVUtils.getInstance().init(RuntimeEnvironment.getApplication())
        MMKVUtils.getInstance().putValue("gpt_storage_mode_timeline", true)
        mediaPlayerPlaysFiles()
    }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine!!.dartExecutor.dartMessenger
    private val codec = StandardMethodCodec.INSTANCE

    /** Every event heard: channel name (without the prefix), event type and payload. */
    val events = CopyOnWriteArrayList<Triple<String, String, Any?>>()

    data class Failure(val code: String)

    object NotImplemented

    private object Pending

    /** Calls a method and returns its reply (a Failure for an error), running the main looper until it comes. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 20_000): Any? {
        var reply: Any? = Pending
        dart.send("com.prisatro.dzz/$channel", codec.encodeMethodCall(MethodCall(method, arguments))) { bytes ->
            reply = if (bytes == null) NotImplemented else try {
                codec.decodeEnvelope(bytes)
            } catch (e: StandardMethodCodec.FlutterException) {
                Failure(e.code)
            }
        }
        await(timeoutMs) { if (reply === Pending) null else true }
        return reply
    }

    fun listen(vararg channels: String) = channels.forEach { channel ->
        dart.setMessageHandler("com.prisatro.dzz/$channel") { message, reply ->
            val event = codec.decodeEnvelope(message!!) as Map<*, *>
            events += Triple(channel, event["eventType"] as String, event["payload"])
            reply.reply(null)
        }
        call(channel, "listen")
    }

    fun payloads(channel: String, type: String): List<Any?> = events.filter { it.first == channel && it.second == type }.map { it.third }

    /** Runs the main looper until an event of the type has come on the channel, and returns its payload. */
    fun awaitEvent(channel: String, type: String, timeoutMs: Long = 20_000, where: (Any?) -> Boolean = { true }): Any? =
        await(timeoutMs) { events.firstOrNull { it.first == channel && it.second == type && where(it.third) }?.let { listOf(it.third) } }.single()

    override fun after() {
        QYBluetoothCentral.sharedInstance.unpair()
        runCatching { await(500) { null as Any? } }
        AudioRecorderManager.release()
        ChatController.clear()
    }

    /** Signs the app in with the cloud as Dart does once it knows the device: the AI service's initService. */
    fun initAiService(mac: String = "AA:BB:CC:DD:EE:01") {
        check(call("ai_service_methods", "initService", mapOf("mac" to mac)) == true)
        await { if (GPTCentral.getAuthState() == AIAuthState.Succeed) true else null }
    }

    /** The phone's microphone hears the PCM (16 kHz mono 16-bit) in real time from now on, then silence. */
    fun speak(pcm: ByteArray) {
        // A reader thread of a recording stopped just before ends after its current read.
        Thread.sleep(300)
        micHears(pcm)
    }

    /** Brings the glasses in range and connects them through the device channel, until they are ready. */
    fun connect(platform: String, mac: String): Glasses {
        val glasses = Glasses.comeInRange(platform, mac)
        call("device_methods", "startScan")
        check(call("device_methods", "connectToDevice", mapOf("deviceMacAddress" to mac, "autoConnect" to true)) == true)
        await { if (QYBluetoothCentral.sharedInstance.isReady) true else null }
        call("device_methods", "stopScan")
        return glasses
    }
}

/**
 * The phone's microphone hears the PCM (16 kHz mono 16-bit) in real time from now on, then silence;
 * the returned buffer has nothing left once all of it has been heard.
 */
fun micHears(pcm: ByteArray): ByteBuffer {
    val speech = ByteBuffer.wrap(pcm)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(size / 32L)
            val n = minOf(size, speech.remaining())
            speech.get(audioData, offset, n)
            audioData.fill(0, offset + n, offset + size)
            return size
        }
    })
    return speech
}

/**
 * The phone's MediaPlayer plays each file for its own length (a WAV's data bytes over its byte
 * rate, from its header) and calls [ended] with the file and its length once it has played it out.
 */
fun mediaPlayerPlaysFiles(ended: (File, Int) -> Unit = { _, _ -> }) {
    val source = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
    ShadowMediaPlayer.setMediaInfoProvider { dataSource ->
        val file = File(URI(source.get(dataSource) as String))
        val byteRate = RandomAccessFile(file, "r").use { it.seek(28); Integer.reverseBytes(it.readInt()) }
        val ms = ((file.length() - 44) * 1000 / byteRate).toInt()
        ShadowMediaPlayer.MediaInfo(ms, 0).apply { scheduleEventAtOffset(ms) { _, _ -> ended(file, ms) } }
    }
}
