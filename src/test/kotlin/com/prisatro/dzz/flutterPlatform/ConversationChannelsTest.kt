package com.prisatro.dzz.flutterPlatform

import com.daltenix.eyeEar.await
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.MemoryType
import com.prisatro.dzz.DartSide
import com.prisatro.dzz.DartSide.Failure
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AI chat and the multimodal conversation with its memories, as Dart drives them. */
@RunWith(RobolectricTestRunner::class)
class ConversationChannelsTest {
    @get:Rule
    val app = DartSide()

    private fun messages(channel: String): List<Map<*, *>> =
        app.payloads(channel, "result").lastOrNull()?.let { (it as List<*>).map { m -> m as Map<*, *> } }.orEmpty()

    @Test
    fun `a typed question is answered in the chat list, and the recorder is cancelled and the chat closed`() {
        app.initAiService()
        app.listen("chat_ai_events")
        assertEquals(true, app.call("chat_ai_methods", "sendText", mapOf("text" to "is it raining")))
        await { messages("chat_ai_events").lastOrNull()?.takeIf { it["role"] == 1 && it["isWaiting"] == false } }
        assertEquals(listOf("is it raining", "You said \"is it raining\"."), messages("chat_ai_events").takeLast(2).map { it["message"] })
        assertEquals(true, app.call("chat_ai_methods", "result"))
        assertEquals("idle", app.call("chat_ai_methods", "workStatus"))
        assertEquals(true, app.call("chat_ai_methods", "startRecorder"))
        assertEquals("recording", app.call("chat_ai_methods", "workStatus"))
        assertEquals(true, app.call("chat_ai_methods", "cancelRecorder"))
        assertEquals(true, app.call("chat_ai_methods", "destroy"))
    }

    @Test
    fun `the multimodal session answers text, fetches, edits and deletes memories and marks a message`() {
        app.initAiService()
        app.listen("multimodal_events")
        var added: String? = null
        EApiCore.get().addMemory("coffee", "likes it black", MemoryType.MemoryTypeFact, { added = it }, { _, _ -> })
        await { added }

        assertEquals(true, app.call("multimodal_methods", "createMultimodalSession", mapOf("language" to "en")))
        assertEquals(true, app.call("multimodal_methods", "sendText", mapOf("text" to "what do I drink")))
        val typed = await { messages("multimodal_events").lastOrNull { it["message"] == "what do I drink" } }

        assertEquals(true, app.call("multimodal_methods", "fetchMemory"))
        val fetched = app.awaitEvent("multimodal_events", "fetchMemory") as List<*>
        assertEquals(listOf("coffee" to "likes it black"), fetched.map { (it as Map<*, *>).let { m -> m["title"] to m["content"] } })
        assertEquals(true, app.call("multimodal_methods", "editMemory", mapOf("memoryId" to added, "topic" to "tea", "content" to "green")))
        // The edit and a fetch go out independently: fetch until the edit shows.
        await { app.call("multimodal_methods", "fetchMemory"); app.payloads("multimodal_events", "fetchMemory").find { "tea" in it.toString() } }
        assertEquals(Failure("INVALID_ARGS"), app.call("multimodal_methods", "editMemory", mapOf("memoryId" to added, "topic" to " ")))
        assertEquals(true, app.call("multimodal_methods", "deleteMemory", mapOf("memoryIds" to listOf(added))))
        assertEquals(Failure("INVALID_ARGS"), app.call("multimodal_methods", "deleteMemory", mapOf("memoryIds" to listOf(" "))))

        assertEquals(true, app.call("multimodal_methods", "updateMessagePreference", mapOf("messageId" to typed["id"], "isFavorite" to true)))
        assertEquals(Failure("INVALID_ARGS"), app.call("multimodal_methods", "updateMessagePreference", mapOf("messageId" to 0)))
        assertEquals(Failure("INVALID_ARGUMENT"), app.call("multimodal_methods", "createMultimodalSession", mapOf("language" to " ")))
        assertEquals(true, app.call("multimodal_methods", "destroy"))
    }
}
