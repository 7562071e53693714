/*
 * Exercises face-to-face translation, listening interpretation and meeting minutes by feeding a
 * recorded sound to the mic and reading back events, stored history and playback. Each test signs
 * in the AI service, listens on its event channels and sets languages. It queues speech before
 * starting the recorder and waits for the last phrase's event before stopping. Results are then
 * saved, listed, played, summarised and deleted through the same channel, with refusals returned
 * as Failure codes.
 */
package com.prisatro.dzz.flutterPlatform

import com.daltenix.eyeEar.await
import com.daltenix.eyeEar.tone
import com.prisatro.dzz.DartSide
import com.prisatro.dzz.DartSide.Failure
import com.qy.gpt.utils.AudioPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Face-to-face translation, listening interpretation and meeting minutes, as Dart drives them. */
@RunWith(RobolectricTestRunner::class)
class TranslationChannelsTest {
    @get:Rule
    val app = DartSide()
    // Two phrases with a pause between them: the speech stand-in hears "la la" and "do do".
    private val speech = tone(440.0, 400) + ByteArray(700 * 32) + tone(262.0, 400) + ByteArray(900 * 32)

    /**
     * Language settings are passed as maps that carry a code key.
     */
    private fun code(code: String) = mapOf("code" to code)

    /**
     * Turns a list of maps into one row per map, holding the values at the given keys in key
     * order. A missing key gives null, and anything other than a list of maps throws
     * ClassCastException.
     */
    private fun texts(list: Any?, vararg keys: String) = (list as List<*>).map { m -> keys.map { (m as Map<*, *>)[it] } }

    /**
     * A fixed summary request using template 2, which summaryTemplateType lists as Interview
     * notes. Its content of two sentences and four words shows up in the expected summary text.
     */
    private fun summary(taskID: Any?) = mapOf("taskID" to taskID, "content" to "We agreed. Ship it!", "templateId" to 2, "language" to "en")

    @Test
    fun `face-to-face translation hears the mic and keeps, lists and deletes the results`() {
        app.initAiService()
        app.listen("translate_events")
        val t = "translate_methods"
        // Stopping before any start fails, because no recorder exists yet.
        assertEquals(Failure("RECORDER_NOT_INIT"), app.call(t, "stopRecorder"))
        // Both sides of the pair are required, and an unknown code such as xx is refused.
        assertEquals(Failure("MISSING_LANGUAGE_CODE"), app.call(t, "setLanguageConfig", mapOf("translatorFromLanguage" to code("en"))))
        assertEquals(Failure("UNSUPPORTED_LANGUAGE"), app.call(t, "setLanguageConfig",
            mapOf("translatorFromLanguage" to code("en"), "translatorToLanguage" to code("xx"))))
        assertEquals(true, app.call(t, "setLanguageConfig", mapOf("translatorFromLanguage" to code("en"), "translatorToLanguage" to code("fr"))))
        // The stored setting comes back enriched with the language's display name and native name.
        assertEquals(code("fr") + mapOf("name" to "法语", "native" to "Français"), (app.call(t, "getLanguageConfig") as Map<*, *>)["translatorToLanguage"])

        // Speech is queued before the recorder starts, so the mic delivers it from the first read.
        app.speak(speech)
        assertEquals(true, app.call(t, "startRecorder", mapOf("role" to 0)))
        // Waiting for the second phrase's result ensures both phrases were handled before
        // stopping.
        app.awaitEvent("translate_events", "result") { (it as Map<*, *>)["originalText"] == "do do" }
        assertEquals(true, app.call(t, "stopRecorder"))
        val results = app.payloads("translate_events", "result").map { it as Map<*, *> }
        // Results arrive in speech order, and each translation is the source text prefixed with
        // the target code.
        assertEquals(listOf(listOf("la la", "[fr] la la"), listOf("do do", "[fr] do do")), texts(results, "originalText", "translationText"))

        val task = results[0]["taskID"]
        // saveResult takes the task id as its qid. An unknown id returns false rather than a
        // Failure.
        assertEquals(true, app.call(t, "saveResult", mapOf("qid" to task)))
        assertEquals(false, app.call(t, "saveResult", mapOf("qid" to "no-such-task")))
        // The daily list holds exactly one entry: the saved task.
        assertEquals(listOf(listOf(task)), texts(app.call(t, "latestPerDailyResult"), "taskID"))
        // Playback takes the sentence's own qid, and the file played is named after it.
        assertEquals(true, app.call(t, "playAudio", mapOf("qid" to results[0]["qid"], "role" to 0)))
        // The sentence's translation plays on the phone to its end.
        assertEquals(results[0]["qid"], AudioPlayer.getCurrentFile()?.name)
        // Polls until the player has no current file, which means playback reached its end.
        await { if (AudioPlayer.getCurrentFile() == null) true else null }
        assertEquals(setOf("la la", "do do"), texts(app.call(t, "latestPerDailyDetails", mapOf("taskID" to task)), "originalText").flatten().toSet())
        // Its "qid" names the task, as for saveResult.
        assertEquals(true, app.call(t, "deleteResult", mapOf("qid" to task)))
        // After deletion the task's details are an empty list, not null.
        assertEquals(emptyList<Any>(), app.call(t, "latestPerDailyDetails", mapOf("taskID" to task)))
        assertEquals(true, app.call(t, "destroy"))
    }

    @Test
    fun `listening interpretation streams phrases, keeps and lists them and summarises the task`() {
        app.initAiService()
        // Summaries of this channel's tasks arrive on the meeting-minutes event channel, so both
        // channels are heard.
        app.listen("listening_translation_events", "meeting_minutes_events")
        val l = "listening_translation_methods"
        assertEquals(true, app.call(l, "setLanguageConfig", mapOf("translatorFromLanguage" to code("en"), "translatorToLanguage" to code("de"))))
        app.speak(speech)
        assertEquals(true, app.call(l, "startRecording"))
        val last = app.awaitEvent("listening_translation_events", "result") { (it as Map<*, *>)["sourceText"] == "do do" } as Map<*, *>
        assertEquals(true, app.call(l, "stopRecording"))
        // For listening interpretation the target code reaches the translator as de-DE.
        assertEquals("[de-DE] do do", last["targetText"])
        assertTrue(listOf("la la", "[de-DE] la la") in texts(app.payloads("listening_translation_events", "result"), "sourceText", "targetText"))

        val task = last["taskID"]
        // Here saveResult is keyed by the segment id rather than the task id.
        assertEquals(true, app.call(l, "saveResult", mapOf("qid" to last["segmentId"])))
        assertTrue(listOf(task) in texts(app.call(l, "taskResult"), "taskID"))
        // A stored segment may keep an earlier partial text (results come from parallel coroutines).
        val details = texts(app.call(l, "taskDetails", mapOf("taskID" to task)), "sourceText", "segmentId", "segmentIndex")
        // The second phrase is stored at segment index 1.
        assertTrue(details.any { it[0].toString().startsWith("do") && it[2] == 1 })
        // A segment's saved speech plays on the phone.
        assertEquals(true, app.call(l, "playAudio", mapOf("segmentId" to details[0][1], "segmentIndex" to details[0][2])))
        // The played file is named segmentId_segmentIndex.
        assertEquals("${details[0][1]}_${details[0][2]}", AudioPlayer.getCurrentFile()?.name)
        assertEquals(true, app.call(l, "summary", summary(task)))
        // The summary comes from the cloud, so the wait allows 40 seconds.
        val summary = app.awaitEvent("meeting_minutes_events", "summaryResult", 40_000) as Map<*, *>
        // The content "We agreed. Ship it!" gives two sentences, four words and the first sentence
        // "We agreed."
        assertEquals(task to "Interview notes (en): 2 sentences, 4 words. First: We agreed.", summary["taskID"] to summary["paragraphSummary"])
        // A request with only the task id, lacking content, template and language, is refused with
        // MISSING_VALUE.
        assertEquals(Failure("MISSING_VALUE"), app.call(l, "summary", mapOf("taskID" to task)))
        assertEquals(true, app.call(l, "deleteResult", mapOf("qid" to last["segmentId"])))
        assertEquals(true, app.call(l, "destroy"))
    }

    @Test
    fun `meeting minutes transcribe the mic, keep the meeting in the history and summarise it`() {
        app.initAiService()
        app.listen("meeting_minutes_events")
        val m = "meeting_minutes_methods"
        // Meeting minutes take only a source language.
        assertEquals(true, app.call(m, "setLanguageConfig", mapOf("meetingMinutesFromLanguage" to code("en"))))
        assertEquals(Failure("UNSUPPORTED_LANGUAGE"), app.call(m, "setLanguageConfig", mapOf("meetingMinutesFromLanguage" to code("xx"))))
        assertEquals(code("en") + mapOf("name" to "英文", "native" to "English"),
            (app.call(m, "getLanguageConfig") as Map<*, *>)["meetingMinutesFromLanguage"])
        app.speak(speech)
        assertEquals(true, app.call(m, "startRecording"))
        app.awaitEvent("meeting_minutes_events", "result") { (it as Map<*, *>)["result"] == "do do" }
        // stopRecording returns the new task id, which the history and summary calls then use.
        val task = app.call(m, "stopRecording")

        assertTrue(listOf(task) in texts(app.call(m, "historyResult"), "taskID"))
        val detail = app.call(m, "historyDetail", mapOf("taskID" to task)) as Map<*, *>
        // Offsets are milliseconds into the recording. The second tone starts after 400 ms of tone
        // and 700 ms of silence, giving 1100. Items with empty text are dropped before comparing.
        assertEquals(listOf(listOf("la la", 0L), listOf("do do", 1100L)),
            texts(detail["meetingMinutesItemModels"], "result", "offset").filter { it[0] != "" })
        // An unknown task gives null rather than a Failure.
        assertEquals(null, app.call(m, "historyDetail", mapOf("taskID" to "no-such-task")))
        assertEquals(listOf(listOf(2, "Interview notes")), texts(app.call(m, "summaryTemplateType"), "id", "name").filter { it[0] == 2 })
        assertEquals(true, app.call(m, "summary", summary(task)))
        val summary = app.awaitEvent("meeting_minutes_events", "summaryResult", 40_000) as Map<*, *>
        assertEquals(task to "Interview notes (en): 2 sentences, 4 words. First: We agreed.", summary["taskID"] to summary["paragraphSummary"])
        assertEquals(true, app.call(m, "destroy"))
    }
}
