/*
 * Exercises the pigeon AI host API by sending encoded messages over the engine's Dart messenger,
 * as Dart would, and by capturing the callbacks the client sends back. Setup initialises
 * ContextHolder, MMKV and GPTCentral before the client registers. It then installs one handler per
 * callback channel, which stores the decoded first argument with its method name and replies with
 * an empty list. Each test signs in against the test cloud, calls a host method, and polls the
 * callback list until the expected results have arrived.
 */
package com.prisatro.dzz.flutterPlatform

import android.app.Application
import com.daltenix.eyeEar.await
import com.daltenix.eyeEar.cloud
import com.daltenix.eyeEar.signIn
import com.daltenix.eyeEar.tone
import com.prisatro.dzz.flutterPlatform.pigeon.AsrStreamStatus
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAiFlutterCallbacks
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAiHostApi
import com.prisatro.dzz.flutterPlatform.pigeon.InitRequest
import com.prisatro.dzz.flutterPlatform.pigeon.InitResult
import com.prisatro.dzz.flutterPlatform.pigeon.MeetingSummaryRequest
import com.prisatro.dzz.flutterPlatform.pigeon.MeetingSummaryResult
import com.prisatro.dzz.flutterPlatform.pigeon.MeetingSummaryStatus
import com.prisatro.dzz.flutterPlatform.pigeon.TranslateStartRequest
import com.prisatro.dzz.flutterPlatform.pigeon.TranslateStreamEvent
import com.prisatro.dzz.flutterPlatform.pigeon.TtsRequest
import com.prisatro.dzz.flutterPlatform.pigeon.TtsResult
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.mmkv.MMKVUtils
import com.qy.gpt.core.GPTCentral
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The pigeon AI client as Dart calls it, against the cloud stand-in and its speech service. */
@RunWith(RobolectricTestRunner::class)
class DzzAiClientNativeTest {
    /**
     * pigeon puts this prefix before ApiName.method, and host calls and callbacks share it.
     */
    private val prefix = "dev.flutter.pigeon.le_echo_flutter."
    private val app: Application = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val dart = engine.dartExecutor.dartMessenger
    private val codec = DzzAiHostApi.codec
    /**
     * A copy-on-write list lets await iterate it while callbacks are still being appended.
     */
    private val callbacks = CopyOnWriteArrayList<Pair<String, Any?>>()

    @Before
    fun registerAsTheRegistryDoes() {
        // These shared singletons are initialised before registration, so the client finds them
        // ready on its first call.
        ContextHolder.setApplication(app)
        MMKVUtils.getInstance().init(app)
        GPTCentral.init(app)
        DzzAiClientNative.register(engine.dartExecutor.binaryMessenger)
        // Each callback is recorded as its method name paired with its only decoded argument. An
        // empty list is the reply a void pigeon method expects.
        for (method in listOf("onDialogTranslate", "onSimultaneousTranslate", "onMeetingSummary", "onAsr", "onTts")) {
            dart.setMessageHandler(prefix + "DzzAiFlutterCallbacks.$method") { message, reply ->
                callbacks += method to (DzzAiFlutterCallbacks.codec.decodeMessage(message) as List<*>)[0]
                reply.reply(DzzAiFlutterCallbacks.codec.encodeMessage(emptyList<Any?>()))
            }
        }
    }

    /** Sends a host API call and returns its reply's value once it has come. */
    private fun call(method: String, request: Any): Any? {
        var reply: List<*>? = null
        // The reply lands in the send callback. await polls until it is set, and single() unwraps
        // the one-element list that pigeon puts a successful result in.
        dart.send(prefix + "DzzAiHostApi.$method", codec.encodeMessage(listOf(request))) { reply = codec.decodeMessage(it) as List<*> }
        return await { reply }.single()
    }

    /**
     * Returns the argument of every recorded callback for one method, in arrival order.
     */
    private fun received(method: String) = callbacks.filter { it.first == method }.map { it.second }

    @Test
    fun `initService signs the device in with the cloud and refuses an empty MAC`() {
        // A blank MAC is refused with INVALID_MAC even before the cloud is configured.
        assertEquals(InitResult(false, "INVALID_MAC", "mac is empty"), call("initService", InitRequest(" ", "channel-test")))
        cloud.configure()
        assertEquals(InitResult(true), call("initService", InitRequest("AA:BB:CC:00:00:09", "channel-test")))
    }

    @Test
    fun `dialog translation hears the mic, reports each phrase translated and its speech as a WAV file, and refuses no language`() {
        signIn()
        // A blank source language is refused with false at once, and the last assertion checks
        // that no simultaneous callback followed.
        assertEquals(false, call("startSimultaneousTranslate", TranslateStartRequest("d-0", " ", "fr")))
        assertEquals(true, call("startDialogTranslate", TranslateStartRequest("d-1", "en", "fr")))
        // The interpretation task opens its audio stream just after it starts.
        Thread.sleep(500)
        // The tone is fed in chunks of 1000 bytes, and then an empty chunk flagged as last marks
        // the end of speech.
        tone(440.0, 400).toList().chunked(1000).forEach { DzzAiClientNative.ingestPhoneMicPcm16kMono(it.toByteArray()) }
        DzzAiClientNative.ingestPhoneMicPcm16kMono(ByteArray(0), isLast = true)
        // Polls until a translation callback carries a speech file path, which marks the finished
        // phrase.
        val spoken = await { received("onDialogTranslate").map { it as TranslateStreamEvent }.find { it.ttsPath != null } }

        assertEquals(TranslateStreamEvent("d-1", "la la", "[fr] la la", spoken.ttsPath, 0, AsrStreamStatus.SINGLE_COMPLETED, "en", "fr"), spoken)
        assertTrue(received("onDialogTranslate").any { (it as TranslateStreamEvent).status == AsrStreamStatus.SINGLE_RECOGNIZING })
        // The WAV is a 44-byte header plus 1920 bytes per character of the translated text. "[fr]
        // la la" has 10 characters, so 44 + 19 200 = 19 244 bytes.
        assertEquals(44 + "[fr] la la".length * 1920L, File(spoken.ttsPath!!).length())
        assertEquals(emptyList<Any?>(), received("onSimultaneousTranslate"))
    }

    @Test
    fun `startTts speaks the text into a WAV file and reports it, and no file for nothing spoken`() {
        signIn()
        assertEquals(true, call("startTts", TtsRequest("t-1", "Hello there", "en-US")))
        assertEquals(true, call("startTts", TtsRequest("t-2", "", "en-US")))
        // Both requests report through onTts, and keying by qid keeps the checks independent of
        // their order.
        val results = await { received("onTts").takeIf { it.size == 2 } }.associateBy { (it as TtsResult).qid }

        // "Hello there" has 11 characters, giving 44 + 11 × 1920 = 21 164 bytes.
        assertEquals(44 + 11 * 1920L, File((results["t-1"] as TtsResult).ttsPath).length())
        // Empty text is still accepted, but it is reported with an empty path and no file.
        assertEquals(TtsResult("t-2", ""), results["t-2"])
    }

    @Test
    fun `a meeting summary is reported when the cloud has written it, and a failure with its reason`() {
        signIn()
        assertEquals(true, call("requestMeetingSummary", MeetingSummaryRequest("m-1", "2", "en", "We agreed on the plan. Ship it on Friday!")))
        // A blank text is not refused by the call. It comes back as a FAILED result with its
        // reason.
        assertEquals(true, call("requestMeetingSummary", MeetingSummaryRequest("m-2", "x", "en", " ")))
        await { received("onMeetingSummary").takeIf { it.size == 2 } }

        val summaries = received("onMeetingSummary").associateBy { (it as MeetingSummaryResult).qid }
        val done = summaries["m-1"] as MeetingSummaryResult
        // The input has 2 sentences and 9 words, and the summary quotes its first sentence.
        assertEquals("Interview notes (en): 2 sentences, 9 words. First: We agreed on the plan.", done.resultTxt)
        assertEquals(MeetingSummaryStatus.SUCCESS, done.status)
        assertEquals(MeetingSummaryResult("m-2", "nothing to summarise", "", MeetingSummaryStatus.FAILED), summaries["m-2"])
    }
}
