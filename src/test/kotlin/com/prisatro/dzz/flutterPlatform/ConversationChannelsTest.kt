package com.prisatro.dzz.flutterPlatform

import cloud.CloudServer
import com.daltenix.eyeEar.await
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.tone
import com.prisatro.dzz.DartSide
import com.prisatro.dzz.DartSide.Failure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.atomic.AtomicInteger

/** AI chat and the multimodal conversation with its memories, and the glasses asking the AI, as Dart drives them. */
@RunWith(RobolectricTestRunner::class)
class ConversationChannelsTest {
    @get:Rule
    val app = DartSide()

    /**
     * Each "result" event carries the whole list, so only the latest counts; before any event this
     * is empty.
     */
    private fun messages(channel: String): List<Map<*, *>> =
        app.payloads(channel, "result").lastOrNull()?.let { (it as List<*>).map { m -> m as Map<*, *> } }.orEmpty()

    @Test
    fun `a typed question is answered in the chat list, and the recorder is cancelled and the chat closed`() {
        app.initAiService()
        app.listen("chat_ai_events")
        assertEquals(true, app.call("chat_ai_methods", "sendText", mapOf("text" to "is it raining")))
        // Role 1 with isWaiting false marks a finished answer; the await repeats until such a
        // message is last.
        await { messages("chat_ai_events").lastOrNull()?.takeIf { it["role"] == 1 && it["isWaiting"] == false } }
        assertEquals(listOf("is it raining", "You said \"is it raining\"."), messages("chat_ai_events").takeLast(2).map { it["message"] })
        assertEquals(true, app.call("chat_ai_methods", "result"))
        assertEquals("idle", app.call("chat_ai_methods", "workStatus"))
        // Words cancelled while recording are not asked: the turn ends cancelled (status 3), unanswered.
        app.speak(tone(440.0, 400))
        assertEquals(true, app.call("chat_ai_methods", "startRecorder"))
        assertEquals("recording", app.call("chat_ai_methods", "workStatus"))
        // 800 ms of recording covers the 400 ms tone before the cancel.
        Thread.sleep(800)
        assertEquals(true, app.call("chat_ai_methods", "cancelRecorder"))
        assertEquals("idle", app.call("chat_ai_methods", "workStatus"))
        await { messages("chat_ai_events").lastOrNull()?.takeIf { it["status"] == 3 } }
        // The extra 1500 ms gives a late answer time to arrive. The next check shows none came:
        // after the two typed messages only an empty turn with status 3 remains.
        Thread.sleep(1500)
        assertEquals(listOf("" to 3), messages("chat_ai_events").drop(2).map { it["message"] to it["status"] })
        assertEquals(true, app.call("chat_ai_methods", "destroy"))
    }

    @Test
    fun `the multimodal session answers text, fetches, edits and deletes memories and marks a message`() {
        app.initAiService()
        app.listen("multimodal_events")
        var added: String? = null
        // The memory is added through the API, not the channel; its id lands in added and is used
        // by the edit and the delete.
        EApiCore.get().addMemory("coffee", "likes it black", MemoryType.MemoryTypeFact, { added = it }, { _, _ -> })
        await { added }

        assertEquals(true, app.call("multimodal_methods", "createMultimodalSession", mapOf("language" to "en")))
        assertEquals(true, app.call("multimodal_methods", "sendText", mapOf("text" to "what do I drink")))
        // Kept so the user message's id can be marked as a favourite later.
        val typed = await { messages("multimodal_events").lastOrNull { it["message"] == "what do I drink" } }
        val answer = await { messages("multimodal_events").lastOrNull()?.takeIf { it["role"] == 1 && it["isWaiting"] == false } }
        // The answer names the memory's title, which shows the session read the stored memory.
        assertEquals("You said \"what do I drink\". I remember: coffee.", answer["message"])

        assertEquals(true, app.call("multimodal_methods", "fetchMemory"))
        val fetched = app.awaitEvent("multimodal_events", "fetchMemory") as List<*>
        assertEquals(listOf("coffee" to "likes it black"), fetched.map { (it as Map<*, *>).let { m -> m["title"] to m["content"] } })
        assertEquals(true, app.call("multimodal_methods", "editMemory", mapOf("memoryId" to added, "topic" to "tea", "content" to "green")))
        // The edit and a fetch go out independently: fetch until the edit shows.
        await { app.call("multimodal_methods", "fetchMemory"); app.payloads("multimodal_events", "fetchMemory").find { "tea" in it.toString() } }
        // A blank topic is refused with INVALID_ARGS, as is a blank id for delete; a blank session
        // language gives INVALID_ARGUMENT instead.
        assertEquals(Failure("INVALID_ARGS"), app.call("multimodal_methods", "editMemory", mapOf("memoryId" to added, "topic" to " ")))
        assertEquals(true, app.call("multimodal_methods", "deleteMemory", mapOf("memoryIds" to listOf(added))))
        assertEquals(Failure("INVALID_ARGS"), app.call("multimodal_methods", "deleteMemory", mapOf("memoryIds" to listOf(" "))))

        assertEquals(true, app.call("multimodal_methods", "updateMessagePreference", mapOf("messageId" to typed["id"], "isFavorite" to true)))
        assertEquals(Failure("INVALID_ARGS"), app.call("multimodal_methods", "updateMessagePreference", mapOf("messageId" to 0)))
        assertEquals(Failure("INVALID_ARGUMENT"), app.call("multimodal_methods", "createMultimodalSession", mapOf("language" to " ")))
        assertEquals(true, app.call("multimodal_methods", "destroy"))
    }

    @Test
    fun `the wearer of BK glasses asks the AI, the turn shows on the multimodal list and the answer plays`() {
        app.initAiService()
        app.listen("multimodal_events")
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }

        // After the 400 ms tone come 900 × 32 = 28800 zero bytes, which at 16 kHz mono 16-bit (32
        // bytes per ms) is 900 ms of silence.
        app.connect("BK", "C0:FF:EE:00:05:03").pressAndSpeak(tone(440.0, 400) + ByteArray(900 * 32))
        // Waits up to 30 s for exactly two messages: the user's transcript and a finished AI
        // answer.
        val (user, ai) = await(30_000) { messages("multimodal_events").takeIf { it.size == 2 && it[1]["isWaiting"] == false } }
        assertTrue((user["message"] as String).startsWith("la la"))
        assertEquals("You said: ${user["message"]}.", ai["message"])
        val spoken = CloudServer.speak(ai["message"] as String).size
        await { played.get().takeIf { it == spoken } }
    }
}
