/*
 * Drives each cloud job of EApiCore end to end against the local CloudServer: sign-in, memories,
 * translation, streamed chat, meeting summaries, image recognition, transcription tasks and the
 * refusal of services. Every test first calls signIn, which reconfigures the server and the config
 * and waits for the upload keys. Each job's callback then writes into a local holder, and await
 * runs the main looper until that holder turns non-null. Holders shared with callback threads are
 * CopyOnWriteArrayLists, and boolean results go through takeIf so that await keeps waiting while
 * they are false.
 */
package com.daltenix.eyeEar

import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.ChatRequestBody
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.interfaces.IPollingEvent
import com.daltenix.eyeEar.interfaces.IResultCallback
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The cloud client's jobs through EApiCore, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    /**
     * A getter, so each use asks EApiCore.get() again rather than holding one instance.
     */
    private val core get() = EApiCore.get()

    /**
     * Parses a reply that must be a JSON object; arrays or plain text make asJsonObject throw.
     */
    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /**
     * The returned keys must name this device, point the socket at the local server and carry the
     * speech key, and a second device that was never signed in must be turned away.
     */
    @Test
    fun initSignsTheDeviceInAndKeepsItsKeys() {
        val key = signIn("AA:BB:CC:00:00:11")
        assertEquals("AA:BB:CC:00:00:11", key.mac)
        assertTrue(key.wsUrl!!.startsWith("ws://127.0.0.1:"))
        // The speech key came from the Azure-config request, as the init result carries none.
        assertTrue(key.overseasConfig.ak.startsWith("speech-") && key.overseasConfig.sn == "loopback")
        assertTrue(AppConfig.get().getConfig().accessKey.isNotEmpty())
        // The upload keys are what signIn waits on last; their host is the server's base URL plus
        // oss.
        assertEquals(cloud.baseUrl + "oss", AppConfig.get().getConfig().stsUploadModel!!.host)

        var error: String? = null
        // Success writes a sentinel rather than nothing, so a wrongful success fails the assertion
        // below instead of timing out.
        core.initCore(InitBody("AA:BB:CC:00:00:12", ""), { error = "succeeded" }, { error = it })
        assertTrue(await { error }.contains("unknown device"))
    }

    /**
     * Walks one memory through add, fetch, edit and delete, then deletes it again to reach the
     * error path.
     */
    @Test
    fun memoriesAreAddedFetchedEditedAndDeleted() {
        signIn("AA:BB:CC:00:00:21")
        val errors = CopyOnWriteArrayList<Pair<String, Int>>()
        val onError = { message: String, code: Int -> errors += message to code; Unit }
        // Each call starts a new fetch into a fresh holder, so await sees only that call's list;
        // the arguments ask for facts with 0 and 10.
        fun fetch(): List<MemoryData> {
            var list: List<MemoryData>? = null
            core.fetchMemory(null, MemoryType.MemoryTypeFact, 0, 10, { list = it }, onError)
            return await { list }
        }
        var id: String? = null
        core.addMemory("coffee", "likes it black", MemoryType.MemoryTypeFact, { id = it }, onError)
        // Waits for the new id, which the edit and both deletes reuse.
        await { id }
        assertEquals(listOf("coffee"), fetch().map { it.topic })

        var edited = false
        core.editeMemory(id!!, "tea", "green, no sugar", { edited = true }, onError)
        // await needs a non-null value, so takeIf turns false into null and keeps it waiting.
        await { edited.takeIf { it } }
        // After the edit a single memory remains, and its content is a map holding the new text
        // under the key content.
        assertEquals(mapOf("content" to "green, no sugar"), fetch().single().content)

        var deleted = false
        core.deleteMemory(id!!, { deleted = true }, onError)
        await { deleted.takeIf { it } }
        assertTrue(fetch().isEmpty())

        core.deleteMemory(id!!, {}, onError)
        // errors is shared by every call above, so the 404 can be read as the first entry only
        // because none of the earlier calls failed.
        assertEquals(404, await { errors.firstOrNull() }.second)
    }

    /**
     * The server echoes the source under src and returns the text prefixed with the target code,
     * as in [fr] good morning, under both text and dst.
     */
    @Test
    fun textIsTranslated() {
        signIn()
        var reply: String? = null
        core.translateOverseas(TranslateBody("good morning", "en", "fr")) { reply = it }
        val data = json(await { reply }).getAsJsonObject("data")
        assertEquals("[fr] good morning", data["text"].asString)
        assertEquals("[fr] good morning", data["dst"].asString)
        assertEquals("good morning", data["src"].asString)
    }

    @Test
    fun chatRepliesStreamInChunksWithAndWithoutSearch() {
        signIn()
        // Runs the same question with search off, then on; the last constructor argument is the
        // search flag.
        for (search in listOf(false, true)) {
            val chunks = CopyOnWriteArrayList<JsonObject>()
            var failure: String? = null
            val body = NetChatBody("q-$search", param = ChatRequestBody.Oversea("q-$search", "is it raining", "MAC", true, 2000, null, "en-US", null, search))
            core.chatWithBodyOverseasNew(body, object : IResultCallback {
                override fun onFail(code: Int?, error: String?) { failure = "$code $error" }
                override fun onSuccess(json: String?) { chunks += json(json!!) }
            })
            // Streaming ends when a failure comes or the newest chunk mentions stop; chunks is
            // read while callbacks may still be adding to it.
            await { failure ?: chunks.lastOrNull()?.takeIf { it.toString().contains("\"stop\"") } }
            assertEquals(null, failure)
            val choices = chunks.map { it.getAsJsonArray("choices")[0].asJsonObject }
            val text = choices.joinToString("") { it.getAsJsonObject("delta")["content"].asString }
            // More than two chunks shows the answer was split, and every chunk carries the
            // question id.
            assertTrue(chunks.size > 2 && chunks.all { it["qid"].asString == "q-$search" })
            assertEquals(if (search) "Searched the web for \"is it raining\": 3 terms, 1 messages in this thread." else "You said \"is it raining\".", text)
        }
    }

    /**
     * Templates come from one call; the summary request with template 2 is polled by EApiCore,
     * hence the longer 30 s wait.
     */
    @Test
    fun meetingSummaryIsPolledUntilDone() {
        signIn()
        var templates: String? = null
        core.queryMeetingSummaryTemp { templates = it }
        assertEquals("Interview notes", json(await { templates }).getAsJsonArray("data")[1].asJsonObject["name"].asString)

        var summary: String? = null
        // The error handler comes first and prefixes its value with error, so a failure shows up
        // in the message instead of passing as a summary.
        core.queryMeetingSummary(MeetingSummaryBody(2, "We agreed on the plan. Ship it on Friday!", "en"), { summary = "error $it" }) { summary = it }
        val data = json(await(30_000) { summary }).getAsJsonObject("data")
        assertEquals(2, data["status"].asInt)
        // Worked example: We agreed on the plan. has 5 words and Ship it on Friday! has 4, giving
        // 2 sentences and 9 words, with the first sentence quoted.
        assertEquals("Interview notes (en): 2 sentences, 9 words. First: We agreed on the plan.", data["resultTxt"].asString)
    }

    /**
     * The image is written to the app cache and sent by path; its answer comes back in pieces that
     * are joined in arrival order.
     */
    @Test
    fun anUploadedImageIsRecognisedAsAStream() {
        signIn()
        val png = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        png.writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 4, 0, 0, 0, 3, 8, 6, 0, 0, 0))
        val chunks = CopyOnWriteArrayList<String?>()
        core.recognitionImageV2(RecognitionImageBody("what is this", png.path, "q-img", "user")) { chunks += it }
        // Keeps joining until the text ends with the final this., since any earlier prefix is
        // still incomplete.
        val text = await { chunks.joinToString("").takeIf { it.endsWith("this.") } }
        assertEquals("The image is a 4x3 PNG of 29 bytes. You asked: what is this.", text)
    }

    /**
     * The task is checked twice: its status by query, and its transcript and summary through the
     * polling listener.
     */
    @Test
    fun aTranscriptionTaskIsPolledAndItsResultsSent() {
        signIn()
        val events = CopyOnWriteArrayList<String>()
        core.addPollingEvent(object : IPollingEvent {
            override fun onEvent(json: String) { events += json }
        })
        val wav = File(RuntimeEnvironment.getApplication().cacheDir, "talk.wav")
        // A 44-byte header with only RIFF set, then 400 ms of 262 Hz tone, which is 400 × 32 =
        // 12800 bytes at 16 kHz 16-bit mono.
        wav.writeBytes(ByteArray(44).also { "RIFF".toByteArray().copyInto(it) } + tone(262.0, 400))
        var taskId: String? = null
        core.createTaskAfterWheel(TaskBody(wav, "en")) { taskId = it }
        assertTrue(await { taskId }.isNotEmpty())

        var info: String? = null
        core.queryTranTask(TaskInfoBody(taskId)) { info = it }
        assertEquals("COMPLETED", json(await { info }).getAsJsonObject("data").getAsJsonObject("Data")["TaskStatus"].asString)

        val event = json(await { events.firstOrNull() })
        assertEquals("do do", event.getAsJsonObject("first")["Text"].asString)
        // The summary's 0.4 s matches the 400 ms of tone written.
        assertTrue(event.getAsJsonObject("second")["Summary"].asString.startsWith("A recording of 0.4 s"))
    }

    /**
     * With supportFun cleared from the stored keys, chat, a multimodal session and meeting
     * templates are all refused.
     */
    @Test
    fun servicesTheDeviceIsNotEnteredForAreRefused() {
        signIn()
        AppConfig.get().saveKeyResult(AppConfig.get().keyResult.copy(supportFun = null))
        var failure: String? = null
        core.chatWithBodyOverseasNew(NetChatBody("q", param = ChatRequestBody.Oversea("q", "hi", "MAC", true, 2000, null, "en", null, false)),
            object : IResultCallback {
                override fun onFail(code: Int?, error: String?) { failure = "$code" }
                override fun onSuccess(json: String?) { failure = "answered" }
            })
        // Checked without await, so the refusal has to reach onFail before chatWithBodyOverseasNew
        // returns.
        assertEquals("-1", failure)
        val smart = RecordingSmart()
        core.createSession(null, SmartOptionModel.generator("en-US"), null, smart)
        assertEquals(-1, smart.failures.single().first)
        var notice: String? = null
        core.queryMeetingSummaryTemp { notice = it }
        // The template call still answers, but with a notice that is not a JSON object.
        assertFalse(notice!!.startsWith("{"))
    }
}
