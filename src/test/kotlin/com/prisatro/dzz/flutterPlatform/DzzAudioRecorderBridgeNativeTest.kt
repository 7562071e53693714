/*
 * Runs the phone mic recorder and the AI client's speech recognition together through their pigeon
 * host APIs, as Dart would call them. Both bridges register on one engine. One handler per
 * callback channel decodes the first argument into a shared list, so recorder events and ASR
 * results interleave in arrival order and are told apart by type. In the main test, micHears makes
 * the microphone hear two tones with a pause between them. Recognition starts before recording,
 * and recording stops only once that audio is used up.
 */
package com.prisatro.dzz.flutterPlatform

import android.app.Application
import com.daltenix.eyeEar.await
import com.daltenix.eyeEar.signIn
import com.daltenix.eyeEar.tone
import com.prisatro.dzz.flutterPlatform.pigeon.AsrRequest
import com.prisatro.dzz.micHears
import com.prisatro.dzz.flutterPlatform.pigeon.AsrStreamEvent
import com.prisatro.dzz.flutterPlatform.pigeon.AsrStreamStatus
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAiFlutterCallbacks
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAiHostApi
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAudioRecorderFlutterApi
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAudioRecorderHostApi
import com.prisatro.dzz.flutterPlatform.pigeon.RecorderEvent
import com.prisatro.dzz.flutterPlatform.pigeon.RecordingSessionRequest
import com.qy.commonutils.common.ContextHolder
import com.qy.gpt.utils.AudioRecorderManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MessageCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** The phone mic recorder as Dart drives it, feeding the AI client's speech recognition. */
@RunWith(RobolectricTestRunner::class)
class DzzAudioRecorderBridgeNativeTest {
    private val prefix = "dev.flutter.pigeon.le_echo_flutter."
    private val app: Application = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val dart = engine.dartExecutor.dartMessenger
    /**
     * Both listeners share this list. Copy-on-write lets await iterate it while callbacks append.
     */
    private val received = CopyOnWriteArrayList<Any?>()

    @Before
    fun registerAsTheRegistryDoes() {
        ContextHolder.setApplication(app)
        DzzAiClientNative.register(engine.dartExecutor.binaryMessenger)
        DzzAudioRecorderBridgeNative.register(engine.dartExecutor.binaryMessenger)
        listen("DzzAiFlutterCallbacks.onAsr", DzzAiFlutterCallbacks.codec)
        listen("DzzAudioRecorderFlutterApi.onRecorderEvent", DzzAudioRecorderFlutterApi.codec)
    }

    /**
     * Releasing after each test means no test starts with an initialised recorder, and the refusal
     * test relies on that.
     */
    @After
    fun releaseRecorder() = AudioRecorderManager.release()

    /**
     * Records the first decoded argument and replies with an empty list, the reply a void pigeon
     * callback expects.
     */
    private fun listen(channel: String, codec: MessageCodec<Any?>) = dart.setMessageHandler(prefix + channel) { message, reply ->
        received += (codec.decodeMessage(message) as List<*>)[0]
        reply.reply(codec.encodeMessage(emptyList<Any?>()))
    }

    /**
     * Reads the reply straight after send, so the !! throws if the host method did not reply
     * during send.
     */
    private fun call(api: String, method: String, codec: MessageCodec<Any?>, vararg args: Any): Any? {
        var reply: List<*>? = null
        dart.send(prefix + "$api.$method", codec.encodeMessage(args.toList())) { reply = codec.decodeMessage(it) as List<*> }
        return reply!!.single()
    }

    private fun recorder(method: String, vararg args: Any) = call("DzzAudioRecorderHostApi", method, DzzAudioRecorderHostApi.codec, *args)

    @Test
    fun `speech from the phone mic streams into recognised ASR events until recording stops`() {
        signIn()
        // Only this test initialises the app's recorder; without it startRecording is refused, as
        // the second test shows.
        AudioRecorderManager.init(app)
        // The microphone hears two tones with a pause between them, in real time, then silence.
        val speech = micHears(tone(440.0, 400) + ByteArray(700 * 32) + tone(262.0, 400))
        assertEquals(true, call("DzzAiHostApi", "startAsr", DzzAiHostApi.codec, AsrRequest("a-1", "en")))
        assertEquals(true, recorder("startRecording", RecordingSessionRequest("s-1", 1)))
        // Waits until the mic buffer is drained, then sleeps 800 ms more before stopping.
        await { speech.takeIf { !it.hasRemaining() } }
        Thread.sleep(800)
        assertEquals(true, recorder("stopRecording"))
        await { received.filterIsInstance<RecorderEvent>().takeIf { it.size == 2 } }
        // Waits for exactly two completed phrases, one for each tone.
        val phrases = await { received.filterIsInstance<AsrStreamEvent>().filter { it.status == AsrStreamStatus.SINGLE_COMPLETED }.takeIf { it.size == 2 } }

        // Recorder states are 1 on start and 2 on stop, both for session s-1.
        assertEquals(listOf(RecorderEvent("s-1", 1), RecorderEvent("s-1", 2)), received.filterIsInstance<RecorderEvent>())
        // Each phrase carries a start and a length. The second starts at 11 000 000 and has the
        // same 4 000 000 length as the first.
        assertEquals(
            listOf(AsrStreamEvent("a-1", AsrStreamStatus.SINGLE_COMPLETED, "la la", 0, 4_000_000), AsrStreamEvent("a-1", AsrStreamStatus.SINGLE_COMPLETED, "do do", 11_000_000, 4_000_000)),
            phrases,
        )
        // A second stop finds nothing recording and returns false.
        assertEquals(false, recorder("stopRecording"))
    }

    @Test
    fun `without the app's recorder recording is refused with a stop event`() {
        // Without init, startRecording returns false yet still sends a state-2 event carrying the
        // reason.
        assertEquals(false, recorder("startRecording", RecordingSessionRequest("s-2")))
        assertEquals(listOf(RecorderEvent("s-2", 2, "recorder not initialised")), await { received.takeIf { it.isNotEmpty() } })
    }
}
