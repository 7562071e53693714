/*
 * Checks the audio player bridge by calling its pigeon host API through the engine's Dart
 * messenger and collecting every PlayerEvent it sends back. Phone playback goes to Robolectric's
 * shadow AudioTrack, whose data listener captures the written bytes so they can be compared with
 * the WAV's PCM. awaitEvents idles the main looper while it polls, so queued event deliveries run.
 * Refused starts return false and still report STOPPED with a reason.
 */
package com.prisatro.dzz.flutterPlatform

import android.app.Application
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAudioPlayerFlutterApi
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAudioPlayerHostApi
import com.prisatro.dzz.flutterPlatform.pigeon.PlaybackAudioOutputTarget
import com.prisatro.dzz.flutterPlatform.pigeon.PlaybackPlayerState
import com.prisatro.dzz.flutterPlatform.pigeon.PlayerEvent
import com.prisatro.dzz.flutterPlatform.pigeon.StartPlaybackRequest
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class DzzAudioPlayerBridgeNativeTest {
    private val prefix = "dev.flutter.pigeon.le_echo_flutter."
    private val app: Application = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val dart = engine.dartExecutor.dartMessenger
    /**
     * This is a plain list, appended from the message handler and read only after awaitEvents.
     */
    private val events = mutableListOf<PlayerEvent>()

    @Before
    fun registerAsTheRegistryDoes() {
        DzzAudioPlayerBridgeNative.register(engine.dartExecutor.binaryMessenger, app.applicationContext)
        dart.setMessageHandler(prefix + "DzzAudioPlayerFlutterApi.onPlayerEvent") { message, reply ->
            events += (DzzAudioPlayerFlutterApi.codec.decodeMessage(message) as List<*>)[0] as PlayerEvent
            reply.reply(DzzAudioPlayerFlutterApi.codec.encodeMessage(emptyList<Any?>()))
        }
    }

    private fun startPlayback(request: StartPlaybackRequest): Any? = host("startPlayback", listOf(request))

    /**
     * Reads the result only if the reply came during send; otherwise it returns null. The
     * assertions on true and false rely on the reply arriving before send returns.
     */
    private fun host(method: String, args: List<Any?>?): Any? {
        var result: Any? = null
        val codec = DzzAudioPlayerHostApi.codec
        dart.send(prefix + "DzzAudioPlayerHostApi.$method", codec.encodeMessage(args)) {
            result = (codec.decodeMessage(it) as List<*>).single()
        }
        return result
    }

    /**
     * Polls for up to 5000 ms, idling the main looper every 10 ms step. On timeout it returns
     * silently and leaves the count check to the assertions.
     */
    private fun awaitEvents(count: Int) {
        val end = System.currentTimeMillis() + 5000
        while (events.size < count && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    /** 16 kHz mono 16-bit PCM in a WAV file, as DzzAiClientNative saves TTS answers. */
    private fun wavFile(pcm: ByteArray): File = File(app.filesDir, "tts_q1_0.wav").apply {
        // The header is for 16000 Hz, one channel and 16 bits, so the byte rate is 16000 × 2 =
        // 32000 and the block align is 2. The RIFF size is 36 plus the data length.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size)
        // Every call writes the same file name, so a later WAV replaces an earlier one.
        writeBytes(header.array() + pcm)
    }

    @Test
    fun `a WAV plays to the end on the phone with PLAYING then STOPPED at its length`() {
        // 4000 sine samples scaled by 8000 fill 8000 bytes. At 32000 bytes per second that lasts
        // 250 ms, the position reported with STOPPED.
        val pcm = ByteBuffer.allocate(8000).order(ByteOrder.LITTLE_ENDIAN)
            .apply { repeat(4000) { putShort((8000 * sin(it / 10.0)).toInt().toShort()) } }.array()
        val played = ByteArrayOutputStream()
        // The listener records everything written to the shadow AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.write(data) }

        val started = startPlayback(StartPlaybackRequest(wavFile(pcm).path, 0L, PlaybackAudioOutputTarget.PHONE))
        awaitEvents(2)

        assertEquals(true, started)
        assertEquals(
            listOf(PlayerEvent(PlaybackPlayerState.PLAYING, 0L), PlayerEvent(PlaybackPlayerState.STOPPED, 250L, "completed")),
            events,
        )
        // The played bytes equal the PCM exactly, so the header was skipped and nothing was added.
        assertArrayEquals(pcm, played.toByteArray())
        // Nothing is left to stop once it has ended.
        assertEquals(false, host("stopPlayback", null))
        // The refused stop sent no further event.
        assertEquals(2, events.size)
    }

    @Test
    fun `a file that is no WAV or a missing glasses output is refused with STOPPED and its reason`() {
        val notWav = File(app.filesDir, "note.txt").apply { writeText("hello") }
        // The text file fails the WAV check.
        assertEquals(false, startPlayback(StartPlaybackRequest(notWav.path, 0L, PlaybackAudioOutputTarget.PHONE)))
        // A valid WAV aimed at the glasses output is refused, because no device output is
        // connected here.
        assertEquals(false, startPlayback(StartPlaybackRequest(wavFile(ByteArray(3200)).path, 0L, PlaybackAudioOutputTarget.DEVICE)))
        awaitEvents(2)

        assertEquals(
            listOf(
                PlayerEvent(PlaybackPlayerState.STOPPED, 0L, "not a WAV file: ${notWav.path}"),
                PlayerEvent(PlaybackPlayerState.STOPPED, 0L, "device audio output not connected"),
            ),
            events,
        )
    }
}
