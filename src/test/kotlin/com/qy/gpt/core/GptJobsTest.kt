/*
 * Each test calls start(mode), which sets up the app as its startup does, configures the cloud
 * object, prepares GPT and waits until authentication has succeeded and the upload model config is
 * present. The test then feeds audio or text into a controller, waits with await for a delegate or
 * callback result, and checks stored rows and saved speech files. The delegate and the callbacks
 * collect into CopyOnWriteArrayLists, because results arrive on other threads while the test
 * thread polls them. stop destroys GPT and resets the PCM player after every test.
 */
package com.qy.gpt.core

import android.app.Application
import android.content.pm.PackageInfo
import cloud.CloudServer
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.await
import com.daltenix.eyeEar.cloud
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.tone
import com.qy.bluetooth.GlassesLink
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.LanguageType
import com.qy.commonutils.common.LanguageUtil
import com.qy.commonutils.mmkv.MMKVUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.MeetingMinutesItemBean
import com.qy.litepal.bean.SimultaneousInterpretationBean
import com.qy.litepal.bean.TranslationBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.common.DBUtils
import com.qy.litepal.db.AIChatMessageDB
import com.qy.litepal.db.AIChatMessageItemDB
import com.qy.litepal.db.MeetingMinutesDB
import com.qy.litepal.db.MusicDB
import com.qy.litepal.db.SimultaneousInterpretationDB
import com.qy.litepal.db.TranslationDB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.device.Glasses
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The GPT jobs through the controllers, called as the app's handlers and mediator call them,
 * against the cloud stand-in (and the glasses stand-in for the multimodal turn).
 */
@RunWith(RobolectricTestRunner::class)
class GptJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    // A device of its own for each test, so the cloud's memories and the history don't carry over.
    private val mac = "AA:BB:CC:" + UUID.randomUUID().toString().take(6).chunked(2).joinToString(":").uppercase(Locale.US)
    private val lists = CopyOnWriteArrayList<List<ConversationModel>>()
    private val memories = CopyOnWriteArrayList<List<ECMemoryResult>>()
    /**
     * Volatile, so the test thread's await sees increments made from the callback thread.
     */
    @Volatile private var pcmPlayed = 0
    private val delegate = object : ChatControllerDelegate {
        override fun onConversationUpdate(conversations: List<ConversationModel>, resetAutoScroll: Boolean) {
            lists += conversations
        }
        override fun onFetchMemoryResult(list: List<ECMemoryResult>) { memories += list }
        override fun onConversationAudioResponseCreated() {}
        override fun onConversationAudioResponse(audioData: ByteArray, endFlag: Boolean) {}
        override fun onConversationTakePicture() {}
        override fun onConversationStartVideo() {}
        override fun onConversationStartRecordVoice() {}
        override fun onCancelConversation() {}
        override fun onConversationIntentionAction() {}
        override fun onConversationPhotoRecognition(prompt: String) {}
        override fun onPcmPlayCompleted() { pcmPlayed++ }
    }

    /** MainActivity's start, then AI init against the cloud stand-in (ai_service initService). */
    private fun start(mode: StorageMode) {
        ContextHolder.setApplication(app)
        MMKVUtils.getInstance().init(app)
        GPTCentral.init(app, mode)
        GPTCentral.initConfig("channel-test")
        DBUtils.init(app)
        MmkvSettingsUtils.saveUserID("u1")
        MmkvSettingsUtils.saveMacAddress(mac)
        ChatController.delegate = delegate
        ChatController.clear()
        // Gives Robolectric's MediaPlayer shadow info for every data source (200 and 0), so any
        // media the code plays has a known length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        cloud.configure()
        // Local config starts from its defaults in every test.
        AppConfig.get().update(AppConfig.LocalConfig())
        GPTCentral.prepareGPT()
        await { AppConfig.get().getConfig().stsUploadModel?.takeIf { GPTCentral.getAuthState() == AIAuthState.Succeed } }
    }

    @After
    fun stop() {
        GPTCentral.destroyGPT()
        GPTCentral.resetPcmPlayer()
    }

    /**
     * Gives an empty list until the first update, so awaits can poll from the very start.
     */
    private val shown get() = lists.lastOrNull().orEmpty()

    /**
     * Splits the PCM into 1024-byte chunks, each written with end false, then writes an empty
     * array with end true. For example, 2500 bytes go out as 1024, 1024 and 452, then the end
     * marker.
     */
    private fun speak(pcm: ByteArray, write: (ByteArray, Boolean) -> Unit) {
        pcm.toList().chunked(1024).forEach { write(it.toByteArray(), false) }
        write(ByteArray(0), true)
    }

    @Test
    fun chatTurnIsHeardAnsweredStoredAndListedInBothModes() {
        for (mode in listOf(StorageMode.PAIRED, StorageMode.TIMELINE)) {
            start(mode)
            // chat_ai_methods startRecording / stopRecording
            val qid = UUID.randomUUID().toString()
            // The controller learns of the turn before ASR starts, so the question exists under
            // qid when the transcript arrives.
            ChatController.onUserSpeech(qid)
            AIController.startChatAsr(qid, LanguageUtil.systemLanguage().code)
            speak(tone(440.0, 600) + ByteArray(600 * 32), AIController::inputAsrAudio)
            val answer = "You said \"la la la\"."
            // Waits until the last shown message is the full answer and no longer waiting.
            await { shown.lastOrNull()?.takeIf { it.message == answer && !it.waiting } }

            // chat_ai_methods result: the turn comes back from the database.
            ChatController.clear()
            ChatController.prepareConversationList(CapabilityType.CHAT)
            assertEquals(mode.name, listOf("la la la", answer), shown.takeLast(2).map { it.message })
            // Paired mode stores one turn row with both messages; timeline mode stores one row per
            // message.
            val stored = if (mode == StorageMode.PAIRED) {
                AIChatMessageDB.findByQid(qid.uppercase(Locale.US), CapabilityType.CHAT)!!.let { listOf(it.userMessage, it.aiMessage) }
            } else {
                AIChatMessageItemDB.findByQid(qid.uppercase(Locale.US), CapabilityType.CHAT).map { it.message }
            }
            assertEquals(mode.name, listOf("la la la", answer), stored)
            // The answer is spoken into Music/ChatTTS.
            val tts = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC), "ChatTTS")
            // await returns the total size of the ChatTTS files once it is positive.
            assertTrue(mode.name, await { tts.listFiles()?.sumOf { it.length() }?.takeIf { it > 0 } } > 0)
            // chat_ai_methods workStatus: the answered turn is over.
            assertEquals(mode.name, GPTStatus.IDLE, GPTCentral.getStatus())

            // A turn whose answer the service refuses is over too, with no answer left waiting.
            AppConfig.get().saveKeyResult(AppConfig.get().keyResult.copy(supportFun = null))
            val refused = UUID.randomUUID().toString().uppercase(Locale.US)
            ChatController.onUserSpeech(refused)
            AIController.startChatAsr(refused, LanguageUtil.systemLanguage().code)
            speak(tone(440.0, 600) + ByteArray(600 * 32), AIController::inputAsrAudio)
            // Waits until the refused turn's transcript is shown and GPT is back to IDLE.
            await { shown.find { it.qid == refused && it.message == "la la la" }?.takeIf { GPTCentral.getStatus() == GPTStatus.IDLE } }
            assertTrue(mode.name, shown.none { it.qid == refused && it.role.isAI() && it.waiting })
            // GPT is destroyed at the end of each pass, so the next pass's start begins fresh.
            GPTCentral.destroyGPT()
        }
    }

    @Test
    fun typedChatTextIsAnsweredLikeASpokenOne() {
        start(StorageMode.TIMELINE)
        // chat_ai_methods sendText
        val qid = UUID.randomUUID().toString()
        // Typed input skips ASR; the answer repeats the text back in the same form as for speech.
        ChatController.onUserInput(qid, "how far is the moon", CapabilityType.CHAT)
        await { shown.lastOrNull()?.takeIf { !it.waiting && it.message.isNotEmpty() } }
        assertEquals(listOf("how far is the moon", "You said \"how far is the moon\"."),
            AIChatMessageItemDB.findByQid(qid.uppercase(Locale.US), CapabilityType.CHAT).map { it.message })
    }

    @Test
    fun translationSentenceIsStoredWithItsSpeech() {
        start(StorageMode.TIMELINE)
        val beans = CopyOnWriteArrayList<TranslationBean>()
        TranslateController.setCallback(object : TranslateController.TranslateCallback {
            override fun onTranslateList(list: List<TranslationBean>, resetAutoScroll: Boolean) {}
            override fun onTranslateBean(bean: TranslationBean, resetAutoScroll: Boolean) { beans += bean }
            override fun onTranslateFail() {}
        })
        // translate_methods setLanguageConfig, startRecording, stopRecording
        TranslateController.setTranslate(LanguageType.EN, LanguageType.DE)
        TranslateController.role = 0
        TranslateController.startInternalAsr()
        // writeAsrInternalByBytes takes (bytes, end), the same shape that speak writes with.
        speak(tone(440.0, 400) + ByteArray(700 * 32), TranslateController::writeAsrInternalByBytes)
        val bean = await { beans.firstOrNull() }
        assertEquals("la la", bean.fromContent)
        assertEquals("[de] la la", bean.toContent)
        // The device is new, so this bean must be the only translation stored for it.
        assertEquals(listOf(bean.qid), TranslationDB.getTranslationBeanList(mac).map { it.qid })
        // Both sentences are spoken into their files; the translation is played.
        val input = TranslateController.getTranslateTTSInputAudioFile(app, bean.qid!!)
        val output = TranslateController.getTranslateTTSOutputAudioFile(app, bean.qid!!)
        // The output file is still being written while it grows, so the test waits until its
        // length equals the synthesised translation. The input file is checked after that.
        await { output.length().takeIf { it == CloudServer.speak(bean.toContent!!).size.toLong() } }
        assertEquals(CloudServer.speak("la la").size.toLong(), input.length())
        TranslateController.removeCallback()
    }

    @Test
    fun interpretationSegmentIsStoredAndItsSpeechSaved() {
        start(StorageMode.TIMELINE)
        MmkvSettingsUtils.saveTranscriptionFromLanguage(LanguageType.EN.code)
        MmkvSettingsUtils.saveTranscriptionToLanguage(LanguageType.DE.code)
        val segments = CopyOnWriteArrayList<SimultaneousInterpretationBean>()
        SIController.setCallback(object : SIController.SimultaneousInterpretationCallback {
            override fun onSimultaneousInterpretationBean(bean: SimultaneousInterpretationBean) { segments += bean }
            override fun onSimultaneousInterpretationList(list: List<SimultaneousInterpretationBean>) {}
        })
        // listening_translation_methods startRecording
        SIController.startSimultaneousInterpretation()
        val task = SIController.qid
        // All the audio goes in one write with end false; the end-flagged write only comes at
        // cleanup.
        SIController.writeSimultaneousInterpretation(tone(440.0, 400) + ByteArray(600 * 32), false)
        // The phrase's translation is spoken into <task>_<index> once it is final.
        val speech = SIController.getSimultaneousInterpretationTTSAudioFile(app, "${task}_0")
        await { speech.length().takeIf { it == CloudServer.speak("[de-DE] la la").size.toLong() } }
        val segment = await { segments.lastOrNull { it.sourceText == "la la" } }
        assertEquals("[de-DE] la la", segment.targetText)
        assertEquals(0, segment.segmentIndex)
        // Its row is kept under the task (the SDK hands results on from parallel coroutines, so an
        // earlier partial result may be the last one written).
        assertTrue(SimultaneousInterpretationDB.queryAllSimultaneousInterpretationByTaskId(task)
            .any { it.segmentIndex == 0 && it.targetText.orEmpty().startsWith("[de-DE] la") && it.fromLang == "en" && it.toLang == "de" })
        // The end-flagged empty write, stop and destroy close the session before the next test.
        SIController.writeSimultaneousInterpretation(ByteArray(0), true)
        SIController.stopSimultaneousInterpretation()
        SIController.destroy()
    }

    @Test
    fun meetingMinuteIsSavedAndSummarised() {
        start(StorageMode.TIMELINE)
        val items = CopyOnWriteArrayList<MeetingMinutesItemBean>()
        val summaries = CopyOnWriteArrayList<String>()
        MSController.callback = object : MSController.MeetingMinutesCallback {
            override fun onMeetingUpdateResult(result: MeetingMinutesItemBean) { items += result }
            override fun onMeetingSummaryResponse(qid: String, resultTxt: String, lang: String) { summaries += resultTxt }
            override fun onMeetingSummaryFailed(qid: String) {}
        }
        // meeting_minutes_methods startRecording, stopRecording, then summary
        MSController.createMeetingMinutes()
        MSController.setLanguage(LanguageType.EN)
        MSController.startInternalAsr()
        speak(tone(440.0, 400) + ByteArray(700 * 32) + tone(262.0, 400) + ByteArray(700 * 32), MSController::writeAsrInternalByBytes)
        // Partial results repeat per segment, so this counts distinct segment ids that have
        // non-empty text and waits for two.
        await { items.filter { it.result.orEmpty().isNotEmpty() }.map { it.segmentId }.distinct().takeIf { it.size == 2 } }
        val task = MSController.taskID
        // The minutes are saved under taskID, then read back by the same id.
        MSController.saveMeetingMinutes()
        val saved = MeetingMinutesDB.queryMeetingMinutesModel(task)!!
        assertEquals(listOf("la la", "do do"), saved.meetingMinutesItemModels.map { it.result })

        MSController.makeMeetingSummary(task, "la la. do do.", 1, "en")
        val summary = await { summaries.firstOrNull() }
        // "la la. do do." has two full stops and four words, which is what the expected summary
        // reports.
        assertEquals("Meeting minutes (en): 2 sentences, 4 words. First: la la.", summary)
        // updateSummary writes the summary into the stored minutes' paragraphSummary.
        MSController.updateSummary(task, summary, "en")
        assertEquals(summary, MeetingMinutesDB.queryMeetingMinutesModel(task)!!.paragraphSummary)
        MSController.callback = null
    }

    @Test
    fun memoriesAreFetchedEditedAndDeleted() {
        start(StorageMode.TIMELINE)
        val added = CopyOnWriteArrayList<String>()
        for (topic in listOf("coffee", "cats")) {
            // Two facts are added directly through EApiCore; the failure callback throws, and
            // await waits for both ids.
            EApiCore.get().addMemory(topic, "likes $topic", MemoryType.MemoryTypeFact, { added += it }, { m, _ -> throw AssertionError(m) })
        }
        await { added.takeIf { it.size == 2 } }
        // multimodal_methods fetchMemory, editMemory, deleteMemory
        MMCController.fetchMemory()
        assertEquals(setOf("coffee", "cats"), await { memories.firstOrNull() }.map { it.topic }.toSet())
        // The controller takes memory ids as strings.
        val coffee = memories.first().first { it.topic == "coffee" }.memoryId.toString()
        MMCController.editMemory(coffee, "tea", "likes tea")
        MMCController.deleteMemory(memories.first().first { it.topic == "cats" }.memoryId.toString())
        // Fetched again (until both changes have reached the cloud), only the edited one is left.
        val expected = listOf("tea" to mapOf("content" to "likes tea"))
        // If the latest fetch is not yet the expected single edited memory, another fetch is
        // started and null returned, so await keeps polling.
        await { memories.lastOrNull()?.map { it.topic to it.content }?.takeIf { it == expected } ?: null.also { MMCController.fetchMemory() } }
    }

    @Test
    fun multimodalTurnIsAnsweredAndSpokenThenTheGlassesListenAgain() {
        val link = GlassesLink()
        // The glasses link is closed in finally, even when an assertion fails.
        try {
            val glasses = link.connect(Glasses.Platform.BK)
            start(StorageMode.PAIRED)
            // The glasses start recording: the mediator opens a session and feeds it the decoded PCM.
            MMCController.startSession()
            // The end flag becomes stopSpeech; every other chunk goes to inputAudio.
            speak(tone(440.0, 600)) { pcm, end -> if (end) MMCController.stopSpeech() else MMCController.inputAudio(pcm) }
            // Waits up to 30 seconds, until some PCM has finished playing and the user's
            // transcript is shown.
            await(30_000) { shown.takeIf { pcmPlayed > 0 && it.any { m -> m.message == "la la la" && m.role.isUser() } } }
            // The answer is shown and stored with the question, under the turn's qid.
            val qid = shown.first { it.message == "la la la" }.qid
            assertEquals(listOf("la la la", "You said: la la la."), shown.filter { it.qid == qid }.map { it.message })
            assertEquals("You said: la la la.", await { AIChatMessageDB.findByQid(qid, CapabilityType.MULTIMODAL)?.aiMessage?.takeIf { it.isNotEmpty() } })
            // The end of speech is told to the glasses (server VAD); the end of the spoken answer
            // gives them the microphone back.
            assertEquals(listOf(0x120C, 0x1208), glasses.requests.map { it.first }.filter { it == 0x120C || it == 0x1208 })
        } finally {
            link.close()
        }
    }

    @Test
    fun photoFromTheGlassesIsAskedAboutAndTheAnswerStoredWithIt() {
        start(StorageMode.PAIRED)
        // command_methods startAiImageUnderstanding, then the glasses' photo lands in a file.
        GPTCentral.photoRecognition()
        // 4 header bytes plus 60 more make 64 bytes, the size the expected answer reports.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()) + ByteArray(60) { it.toByte() }
        val photo = File(app.cacheDir, "glasses-photo.jpg").apply { writeBytes(jpeg) }
        ChatController.onMultimodalBluetoothPhotoSaved(photo.absolutePath)
        // The expected answer quotes a fixed prompt and the photo's size.
        val answer = "You asked: 介绍一下图片里的内容？. I see a JPEG of ${jpeg.size} bytes."
        val ai = await { shown.lastOrNull()?.takeIf { it.role.isAI() && it.message == answer && !it.waiting } }

        // The question shows the photo; the stored turn has it and the answer, under the server's qid.
        assertEquals(listOf("glasses-photo.jpg", null), shown.filter { it.qid == ai.qid }.map { it.imageLocalPath })
        val row = await { AIChatMessageDB.findByQid(ai.qid, CapabilityType.MULTIMODAL)?.takeIf { it.aiMessage == answer } }
        assertTrue(row.containsImage)
        assertEquals("glasses-photo.jpg", row.imageLocalPath)
    }

    @Test
    fun musicIntentPlaysTheSongAndShowsItsCard() {
        // The QQ Music app is there and the app registers with it (MainActivity's qMusicSetup); AI
        // init then binds it.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().private
        AppConfig.get().setAppId(AppConfig.AppIdConfig(AppConfig.AppIdConfig.QqMusic(
            AppConfig.AppIdConfig.Platform("app-1", Base64.getEncoder().encodeToString(key.encoded)))))
        // Installing the package makes the music app appear to be present on the device.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.qqmusic" })
        GPTCentral.qMusicSetup(app, "dzz")
        start(StorageMode.TIMELINE)
        // Waits until EApiCore reports the music connection, before any session starts.
        await { EApiCore.get().checkQmusicIsConnect().takeIf { it } }

        MMCController.startSession()
        // The session must exist before requestToRespond sends the text.
        await { EApiCore.get().sessionIsCreated().takeIf { it } }
        GPTCentral.requestToRespond("play Paper Lanterns", ByteArray(0), false)
        val card = ConversationModel.MusicItem.MusicCard("Paper Lanterns", "Paper Lanterns (single)", "The Harbour Lights", "qqmusic://cover/002QM", 167000L)
        // Waits for the turn whose shown answer carries the expected card.
        val turn = await { shown.lastOrNull { it.audioItem == card } }
        assertEquals("play Paper Lanterns", shown.first { it.qid == turn.qid && it.role.isUser() }.message)
        var playing: Boolean? = null
        EApiCore.get().qqMusicPlaybackState { _, isPlaying, _, _ -> playing = isPlaying }
        assertTrue(await { playing })
        // The card is kept with the answer's row.
        val stored = AIChatMessageItemDB.findByQid(turn.qid, CapabilityType.MULTIMODAL).single { it.containsMusic }
        assertTrue(stored.musicInfoJson!!.contains("Paper Lanterns"))
        // Another song started in QQ Music updates the card.
        EApiCore.get().playMusicList(arrayListOf("005QM"), 0) { _, _, _ -> }
        await { AIChatMessageItemDB.findByQid(turn.qid, CapabilityType.MULTIMODAL).single { it.containsMusic }.musicInfoJson?.takeIf { "Lanterns Again" in it } }
        // Pausing stops playback so it does not run on past the test.
        EApiCore.get().pauseMusic()
    }
}
