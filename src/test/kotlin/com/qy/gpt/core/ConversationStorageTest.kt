/*
 * Calls ChatController's entries directly and idles the Robolectric main looper after each one, so
 * posted work finishes before the checks. Rows are then read back from the store of the mode in
 * use. In timeline mode AIChatMessageItemDB holds one row per message, with a status. In paired
 * mode AIChatMessageDB holds one row per turn, with a user and an AI message. The delegate records
 * every list passed to onConversationUpdate, and the checks look at the latest one. Qids come back
 * upper-cased, both in rows and on screen, so lookups upper-case them.
 */
package com.qy.gpt.core

import android.app.Application
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.mmkv.MMKVUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.model.ConversationModel
import com.qy.litepal.bean.AIChatMessageItemBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.common.DBUtils
import com.qy.litepal.db.AIChatMessageDB
import com.qy.litepal.db.AIChatMessageItemDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.UUID

/**
 * The storage rules the conversation jobs rest on, driven through ChatController's entries in the
 * order GPTCentral calls them, in both storage modes.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationStorageTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every update is appended; only the last one, through shown, is checked.
     */
    private val lists = mutableListOf<List<ConversationModel>>()
    private val delegate = object : ChatControllerDelegate {
        override fun onConversationUpdate(conversations: List<ConversationModel>, resetAutoScroll: Boolean) {
            lists += conversations
        }
        override fun onFetchMemoryResult(list: List<ECMemoryResult>) {}
        override fun onConversationAudioResponseCreated() {}
        override fun onConversationAudioResponse(audioData: ByteArray, endFlag: Boolean) {}
        override fun onConversationTakePicture() {}
        override fun onConversationStartVideo() {}
        override fun onConversationStartRecordVoice() {}
        override fun onCancelConversation() {}
        override fun onConversationIntentionAction() {}
        override fun onConversationPhotoRecognition(prompt: String) {}
    }

    @Before
    fun startLikeTheApp() {
        ContextHolder.setApplication(app)
        MMKVUtils.getInstance().init(app)
        DBUtils.init(app)
        MmkvSettingsUtils.saveUserID("u1")
        // A device of its own for each test, so no rows carry over.
        MmkvSettingsUtils.saveMacAddress("AA:BB:CC:" + UUID.randomUUID().toString().take(6).chunked(2).joinToString(":").uppercase(Locale.US))
        ChatController.delegate = delegate
    }

    @After
    fun stop() {
        // GPT is torn down and the PCM player reset after each test, so the next GPTCentral.init
        // starts from nothing.
        GPTCentral.destroyGPT()
        GPTCentral.resetPcmPlayer()
    }

    /**
     * Initialises GPTCentral in the given mode, empties the controller's in-memory list, and idles
     * so that work has run.
     */
    private fun start(mode: StorageMode) {
        GPTCentral.init(app, mode)
        ChatController.clear()
        idle()
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * last() throws NoSuchElementException if no update has arrived yet.
     */
    private val shown get() = lists.last()

    /**
     * The qid is upper-cased to match how rows are stored, as the T1 and SERVER checks show.
     */
    private fun rows(qid: String) = AIChatMessageItemDB.findByQid(qid.uppercase(Locale.US), CapabilityType.MULTIMODAL)

    /**
     * Starting the speech creates the question row; finishing it fills in the transcript and adds
     * the answer row that waits, as the status list [1, 0] for t2 shows.
     */
    private fun turn(qid: String, heard: String) {
        ChatController.onUserSpeech(qid, CapabilityType.MULTIMODAL)
        idle()
        ChatController.onUserSpeechFinish(qid, heard, CapabilityType.MULTIMODAL)
        idle()
    }

    @Test
    fun timelineNewTurnFailsTheRowsLeftPendingByAnUnfinishedOne() {
        start(StorageMode.TIMELINE)
        ChatController.onUserSpeech("t1", CapabilityType.MULTIMODAL)
        idle()
        // After only a speech start, t1 has a single pending question row.
        assertEquals(listOf(AIChatMessageItemBean.STATUS_PENDING), rows("t1").map { it.status })

        turn("t2", "hello")
        // A new turn turns t1's pending row into a failed one, both in the database and on screen,
        // and it no longer shows as waiting.
        assertEquals(listOf(AIChatMessageItemBean.STATUS_FAILED), rows("t1").map { it.status })
        assertEquals(ConversationModel.STATUS_FAILED, shown.first { it.qid == "T1" }.status)
        assertFalse(shown.first { it.qid == "T1" }.waiting)
        // The new turn: its finished question and the answer it waits for.
        assertEquals(listOf(1, 0), rows("t2").map { it.status })
        assertTrue(shown.last().waiting)

        // A second transcript for the same turn adds no second question or placeholder.
        ChatController.onUserSpeechFinish("t2", "hello", CapabilityType.MULTIMODAL)
        idle()
        assertEquals(2, rows("t2").size)
    }

    @Test
    fun timelineCancelKeepsAPartialAnswerElseMarksTheTurnCancelled() {
        start(StorageMode.TIMELINE)
        turn("c1", "tell me")
        ChatController.onGptUpdate("c1", "Once upon", 1, "Once upon")
        idle()
        // Cancelling after a partial update keeps the partial text as the finished AI row.
        ChatController.onCancelConversation("c1")
        idle()
        val answered = rows("c1").single { it.role == AIChatMessageItemBean.ROLE_AI }
        assertEquals("Once upon", answered.message)
        assertEquals(AIChatMessageItemBean.STATUS_FINISHED, answered.status)

        // c2 is cancelled before any transcript, so its only row, the question, becomes cancelled.
        ChatController.onUserSpeech("c2", CapabilityType.MULTIMODAL)
        idle()
        ChatController.onCancelConversation("c2")
        idle()
        assertEquals(listOf(AIChatMessageItemBean.STATUS_CANCELLED), rows("c2").map { it.status })

        // Listed again from the database, the partial answer is there and nothing waits.
        ChatController.prepareConversationList(CapabilityType.MULTIMODAL)
        assertEquals(listOf("tell me", "Once upon", ""), shown.map { it.message })
        assertTrue(shown.none { it.waiting })
    }

    @Test
    fun timelinePhotoTurnIsAnsweredUnderTheServersQid() {
        start(StorageMode.TIMELINE)
        val photo = java.io.File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A photo turn started under a local qid: saving the photo creates the image question and
        // a pending answer under "local".
        ChatController.photoRecognition("local")
        ChatController.onMultimodalBluetoothPhotoSaved(photo.absolutePath)
        idle()
        assertEquals(listOf(1, 0), rows("local").map { it.status })

        // response.created came under the server's qid: the turn moves there and is answered.
        ChatController.remapPhotoRecognitionQid("local", "server")
        ChatController.photoRecognition("server")
        ChatController.onUserSpeechFinish("server", "", CapabilityType.MULTIMODAL)
        ChatController.onGptResponse("server", "A small photo", CapabilityType.MULTIMODAL)
        idle()
        // Nothing is left under the local qid; both rows moved to the server's qid.
        assertTrue(rows("local").isEmpty())
        // The destructuring takes the first two rows, question then answer, in the order findByQid
        // returns them.
        val (question, answer) = rows("server")
        // Only the file name is stored, not the absolute path that was passed in.
        assertEquals("photo.jpg", question.imageLocalPath)
        assertTrue(question.containsImage)
        assertEquals("A small photo", answer.message)
        assertEquals(AIChatMessageItemBean.STATUS_FINISHED, answer.status)
        assertEquals(listOf("SERVER", "SERVER"), shown.map { it.qid })
    }

    @Test
    fun pairedFailedAnswerDropsOnlyItsPlaceholderAndCancelSavesAPartialOne() {
        start(StorageMode.PAIRED)
        turn("p1", "what time")
        assertEquals(listOf("what time", ""), shown.map { it.message })
        // In paired mode a failed answer removes only its placeholder; the question stays on
        // screen and no turn row is stored.
        ChatController.onGptResponseFailed("p1")
        idle()
        assertEquals(listOf("what time"), shown.map { it.message })
        assertNull(AIChatMessageDB.findByQid("P1", CapabilityType.MULTIMODAL))

        turn("p2", "a story")
        ChatController.onGptUpdate("p2", "Long ago", 1, "Long ago")
        idle()
        ChatController.onCancelConversation("p2")
        idle()
        // Cancelling after a partial update stores the turn with the question and the partial
        // answer.
        val saved = AIChatMessageDB.findByQid("P2", CapabilityType.MULTIMODAL)!!
        assertEquals("a story", saved.userMessage)
        assertEquals("Long ago", saved.aiMessage)

        // Cancelled before any answer, the turn is dropped.
        turn("p3", "never mind")
        ChatController.onCancelConversation("p3")
        idle()
        // A turn cancelled before any answer is neither shown nor stored.
        assertTrue(shown.none { it.qid == "P3" })
        assertNull(AIChatMessageDB.findByQid("P3", CapabilityType.MULTIMODAL))
    }

    @Test
    fun musicCardIsStoredAndShownAgainAfterReloadInBothModes() {
        // The expected card holds the same title, album, artist, cover and duration in a different
        // order, and leaves out the first value, m1.
        val song = MusicPlayResult("m1", "Moon River", "Breakfast", "http://127.0.0.1/c.jpg", "Audrey", 161000L)
        // The same flow runs in each mode, and start re-initialises GPTCentral on every pass.
        for (mode in listOf(StorageMode.PAIRED, StorageMode.TIMELINE)) {
            start(mode)
            turn("music-$mode", "play moon river")
            ChatController.onGptResponse("music-$mode", "Playing", CapabilityType.MULTIMODAL)
            idle()
            ChatController.onGptPlayMusicResult("music-$mode", true, null, song)
            idle()
            // Clearing before the reload means the card must come from the database, not from
            // memory.
            ChatController.clear()
            ChatController.prepareConversationList(CapabilityType.MULTIMODAL)
            val card = shown.last { it.qid == "MUSIC-$mode" }.audioItem
            assertEquals(mode.name, ConversationModel.MusicItem.MusicCard("Moon River", "Breakfast", "Audrey", "http://127.0.0.1/c.jpg", 161000L), card)
            // Once the result is handled, the music intent is no longer active.
            assertFalse(ChatController.isMusicIntentActive)
            // The answer and its card share one stored turn.
            assertEquals(mode.name, 1, shown.count { it.qid == "MUSIC-$mode" && it.role.isAI() })
        }
    }
}
