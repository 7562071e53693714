/*
 * RecordingSmart collects everything a multimodal session reports so that tests can inspect it
 * from the test thread. SpeechJobsTest uses it for a spoken turn and for token handling, then
 * checks phrase recognition, text to speech and two kinds of simultaneous interpretation. Audio is
 * made by tone as 16 kHz 16-bit mono, 32 bytes per millisecond, and is fed in fixed-size chunks
 * with the last one flagged. Expected results follow rules the server keeps, such as 1920 bytes of
 * speech per character of text.
 */
package com.daltenix.eyeEar

import android.location.Location
import cloud.CloudServer
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.data.Text2AudioSilkyConfig
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.types.MGVADState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Records what a multimodal session reports. */
class RecordingSmart : IAbaseSmart {
    /**
     * Callbacks can come from other threads, so the lists are copy-on-write, audio is written and
     * read under its own lock, and the single-value fields are volatile.
     */
    val messages = CopyOnWriteArrayList<JsonObject>()
    val failures = CopyOnWriteArrayList<Pair<Int, String>>()
    val audio = ByteArrayOutputStream()
    @Volatile var audioDone: String? = null
    @Volatile var closed: Int? = null

    /**
     * Returns the messages whose type field matches; messages without one are skipped.
     */
    fun typed(type: String) = messages.filter { it["type"]?.asString == type }

    override fun onMessage(jsonText: String) { messages += JsonParser.parseString(jsonText).asJsonObject }
    override fun onMessageFinished(str: String?) { messages += JsonParser.parseString(str).asJsonObject }
    override fun onAudioData(bytes: ByteArray) = synchronized(audio) { audio.write(bytes) }
    override fun onAudioDataFinished(str: String?) { audioDone = str }
    override fun onVADCompleted() {}
    override fun onVADStateChanged(state: MGVADState, secondTimestamp: Long) {}
    override fun onIntentionAction(type: String, str: String) {}
    override fun onClosed(code: Int, reason: String) { closed = code }
    override fun onFailure(code: Int, reason: String) { failures += code to reason }
    override fun locationAction(): Location? = null
    override fun addressAction(): String? = null
}

/** The speech jobs through EApiCore: the multimodal session with the cloud stand-in, and the Microsoft Speech stand-in. */
@RunWith(RobolectricTestRunner::class)
class SpeechJobsTest {
    private val core get() = EApiCore.get()

    /**
     * Waits for either session.created or a failure, so each caller asserts which one came.
     */
    private fun openSession(smart: RecordingSmart) {
        core.createSession(null, SmartOptionModel.generator("en-US"), null, smart)
        await { smart.typed("session.created").firstOrNull() ?: smart.failures.firstOrNull() }
    }

    @Test
    fun aSpokenTurnIsHeardAnsweredAndSpoken() {
        signIn()
        val smart = RecordingSmart()
        openSession(smart)
        core.startSpeech(MGAudioInputMode.MGAudioInputModeManual)
        // 600 ms is 19200 bytes: eighteen 1024-byte chunks and a last one of 768, and only that
        // last one is flagged final.
        val chunks = tone(440.0, 600).toList().chunked(1024)
        chunks.forEachIndexed { i, chunk -> core.sendSpeechAudioData(chunk.toByteArray(), i == chunks.lastIndex) }
        await { smart.audioDone }

        assertEquals("la la la", smart.typed("response.created").first()["text"].asString)
        val answer = smart.typed("response.text.delta").joinToString("") { it["delta"].asString }
        assertEquals("You said: la la la.", answer)
        assertEquals(1, smart.typed("response.text.done").size)
        // All audio bytes received equal what CloudServer.speak yields for the whole answer, so no
        // chunk was lost or repeated.
        assertEquals(CloudServer.speak(answer).size, synchronized(smart.audio) { smart.audio.size() })

        core.stopSession(Session())
        // 1000 is the WebSocket normal-closure code.
        assertEquals(1000, await { smart.closed })
    }

    /**
     * An expiry set to now and a missing expiry each lead to a refreshed token and a working
     * session, while a token the server never issued fails with 10088.
     */
    @Test
    fun anExpiredTokenIsRefreshedAndAForeignOneRefused() {
        signIn()
        val expired = RecordingSmart()
        AppConfig.get().saveKeyResult(AppConfig.get().keyResult.copy(wsExpriceTime = System.currentTimeMillis()))
        openSession(expired)
        assertEquals(1, expired.typed("session.created").size)
        // The refreshed expiry lies more than eight hours ahead, 8 × 3600000 ms.
        assertTrue(AppConfig.get().keyResult.wsExpriceTime!! > System.currentTimeMillis() + 8 * 3600_000)
        // A key stored without an expiry is refreshed the same way.
        val unknown = RecordingSmart()
        AppConfig.get().saveKeyResult(AppConfig.get().keyResult.copy(wsExpriceTime = null))
        openSession(unknown)
        assertEquals(1, unknown.typed("session.created").size)

        val foreign = RecordingSmart()
        AppConfig.get().saveKeyResult(AppConfig.get().keyResult.copy(wsToken = "not-issued"))
        openSession(foreign)
        assertEquals(10088, foreign.failures.single().first)
    }

    @Test
    fun speechIsRecognisedPhraseByPhrase() {
        signIn()
        val results = CopyOnWriteArrayList<JsonObject>()
        core.startInternalAsrOverseas(AsrSilkyModel("en-US")) { results += JsonParser.parseString(it).asJsonObject }
        // 400 ms of tone, 700 ms of zeros and 400 ms of tone make 12800 + 22400 + 12800 = 48000
        // bytes, exactly 15 chunks of 3200, so index 14, which is pcm.size / 3200 - 1, is flagged
        // last.
        val pcm = tone(440.0, 400) + ByteArray(700 * 32) + tone(262.0, 400)
        pcm.toList().chunked(3200).forEachIndexed { i, chunk -> core.writeAsrInternalByBytesOverseas(chunk.toByteArray(), i == pcm.size / 3200 - 1) }
        await { results.find { it["reason"].asString == "SessionStopped" } }

        val phrases = results.filter { it["reason"].asString == "RecognizedSpeech" }
        assertEquals(listOf("la la", "do do"), phrases.map { it["text"].asString })
        // Offsets are in 100 ns ticks: the second phrase starts after 400 + 700 = 1100 ms,
        // 11000000 ticks, and lasts 400 ms, 4000000 ticks.
        assertEquals(listOf(0L, 11_000_000L), phrases.map { it["offset"].asLong })
        assertEquals(4_000_000L, phrases[1]["duration"].asLong)
        // Partial results arrive as well as the two final phrases.
        assertTrue(results.any { it["reason"].asString == "RecognizingSpeech" })
    }

    @Test
    fun textIsSpokenAsPcmThatFollowsItsLength() {
        signIn()
        val audio = ByteArrayOutputStream()
        var finished: Boolean? = null
        core.text2AudioInternalOverseas(Text2AudioSilkyBody("Hello there", Text2AudioSilkyConfig("en-US"), "q-tts"), { audio.write(it) }) { finished = it }
        assertEquals(true, await { finished })
        // Hello there has 11 characters, so 11 × 1920 = 21120 bytes.
        assertEquals(11 * 1920, audio.size())
    }

    @Test
    fun streamInterpretationTranslatesAndSpeaksEachPhrase() {
        signIn()
        val translated = CopyOnWriteArrayList<List<Any>>()
        val spoken = CopyOnWriteArrayList<Int>()
        var stopped = false
        // Spoken PCM is recorded by size only, and the translation callback's five arguments are
        // kept in order for the comparison below.
        core.startSimultaneousInterpretationOverseas(SimultaneousInterpretationStreamtrans("en", "de", "si-2"), { pcm, _, _, _ -> spoken += pcm.size },
            { throw AssertionError(it) }, onSessionStopped = { stopped = true },
            onTranslation = { reason, translations, qid, index, text -> translated += listOf(reason, translations, qid, index, text) })
        // One 400 ms phrase followed by 600 ms of zeros, 32000 bytes in all; the empty write
        // flagged last is sent only after the first spoken audio arrives.
        core.writeSimultaneousInterpretationOverseas(tone(440.0, 400) + ByteArray(600 * 32))
        await { spoken.firstOrNull() }
        core.writeSimultaneousInterpretationOverseas(ByteArray(0), true)
        await { stopped.takeIf { it } }

        // The target de comes back as de-DE, and the phrase is index 0 of session si-2.
        assertEquals(listOf("TranslatedSpeech", mapOf("de-DE" to "[de-DE] la la"), "si-2", 0, "la la"), translated.single { it[0] == "TranslatedSpeech" })
        // One spoken piece for the translated text: 13 characters × 1920 = 24960 bytes.
        assertEquals(listOf("[de-DE] la la".length * 1920), spoken)
    }

    @Test
    fun anInterpretationTaskRecognisesTranslatesAndSpeaks() {
        signIn()
        val translated = CopyOnWriteArrayList<List<Any>>()
        val spoken = CopyOnWriteArrayList<Pair<Int, String>>()
        var started = false
        var finished = false
        val body = SimultaneousInterpretationStreamtrans("en", "fr", "si-1")
        // The task is keyed by the body's qid, which startSimultaneousInterpretationByMsSdk
        // returns for the later writes and the stop.
        val id = core.startSimultaneousInterpretationByMsSdk(body, { pcm, isLast, _, _ -> spoken += pcm.size to isLast }, { throw AssertionError(it) },
            onSessionStarted = { started = true },
            onTranslation = { reason, translations, qid, index, text -> translated += listOf(reason, translations, qid, index, text) },
            onFinish = { finished = true })
        assertEquals("si-1", id)
        // The task opens its audio stream just after telling it started.
        await { started.takeIf { it } }
        Thread.sleep(200)
        // 12800 bytes of tone go in ten 1280-byte writes, none flagged last; stopping the task
        // ends the stream instead.
        tone(440.0, 400).toList().chunked(1280).forEach { core.writeSimultaneousInterpretationToTask(it.toByteArray(), false, id) }
        core.stopSimultaneousInterpretationOverseasToTask(id)
        await { finished.takeIf { it } }

        assertEquals(listOf("TranslatedSpeech", mapOf("fr" to "[fr] la la"), "si-1", 0, "la la"), translated.single())
        // A single piece of 10 × 1920 = 19200 bytes, with its last flag given as the string true.
        assertEquals(listOf("[fr] la la".length * 1920 to "true"), spoken)
    }
}
