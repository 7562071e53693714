/*
 * Robolectric tests that run the com.qy.litepal DB helpers against a LitePal database. Before each
 * test, startLikeTheApp sets up the context, MMKV and the database, then stores the user id and
 * mac that the helpers use to scope rows. Tests save beans directly, through small builders or
 * bean.save(), and then check what the DB objects return, update and delete. The checks cover
 * ordering by timestamp, filtering by mac and capability type, migration from paired rows to
 * timeline items, files removed with their rows, and switching and wiping per-user databases.
 */
package com.qy.litepal

import android.app.Application
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.FileUtils
import com.qy.commonutils.mmkv.MMKVUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.bean.AIChatMessageBean
import com.qy.litepal.bean.AIChatMessageItemBean
import com.qy.litepal.bean.BKFunctionListBean
import com.qy.litepal.bean.MeetingMinutesBean
import com.qy.litepal.bean.MeetingMinutesItemBean
import com.qy.litepal.bean.SimultaneousInterpretationBean
import com.qy.litepal.bean.TranslationBean
import com.qy.litepal.common.CapabilityType
import com.qy.litepal.common.DBUtils
import com.qy.litepal.db.AIChatMessageDB
import com.qy.litepal.db.AIChatMessageItemDB
import com.qy.litepal.db.BKFunctionListDB
import com.qy.litepal.db.MeetingMinutesDB
import com.qy.litepal.db.MusicDB
import com.qy.litepal.db.SimultaneousInterpretationDB
import com.qy.litepal.db.TranslationDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

/** The database jobs through com.qy.litepal's DB classes, as the app starts them (MainActivity's order). */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The current device; rows saved under another mac stand for a second device, and the tests
     * expect them to stay out of this device's results.
     */
    private val mac = "AA:BB:CC:DD:EE:01"

    @Before
    fun startLikeTheApp() {
        ContextHolder.setApplication(app)
        MMKVUtils.getInstance().init(app)
        MMKVUtils.getInstance().remove("KEY_CHECK_DB_USERID")
        DBUtils.init(app)
        // AIChatMessageDB.insert fills uid and mac from these two values, as
        // aPairedTurnIsInsertedThenFilledIn checks.
        MmkvSettingsUtils.saveUserID("u1")
        MmkvSettingsUtils.saveMacAddress(mac)
    }

    /**
     * Saves one paired row and returns save()'s result; the messages are built from the qid, so q3
     * reads "q q3" and "a q3".
     */
    private fun pairedChat(qid: String, ts: Long, cap: CapabilityType = CapabilityType.CHAT, mac: String = this.mac) = AIChatMessageBean().apply {
        uid = "u1"; this.mac = mac; this.qid = qid; capabilityType = cap
        userMessage = "q $qid"; aiMessage = "a $qid"; date = Date(ts)
    }.save()

    @Test
    fun pairedChatHistoryIsKeptPerUserDeviceAndType() {
        // Saved out of date order (1000, 3000, 2000), so the expected orders below follow the
        // dates, not insertion.
        pairedChat("q1", 1000); pairedChat("q2", 3000); pairedChat("q3", 2000)
        pairedChat("m1", 4000, CapabilityType.MULTIMODAL)
        // Same user on another mac; this row is missing from every result for this mac, even after
        // deleteAll.
        pairedChat("other device", 5000, mac = "AA:BB:CC:DD:EE:02")

        // The newest two, oldest first.
        assertEquals(listOf("q3", "q2"), AIChatMessageDB.queryAllConversations(2).map { it.qid })
        val q3 = AIChatMessageDB.findByQid("q3", CapabilityType.CHAT)!!
        // One row changes; LIKE_STATUS_DISLIKE reads back as -1 and the answer text is left alone.
        assertEquals(1, AIChatMessageDB.updateFavoriteLikeById(q3.rowId, isFavorite = true, likeStatus = AIChatMessageBean.LIKE_STATUS_DISLIKE))
        val liked = AIChatMessageDB.findByQid("q3", CapabilityType.CHAT)!!
        assertTrue(liked.isFavorite)
        assertEquals(-1, liked.likeStatus)
        assertEquals("a q3", liked.aiMessage)
        // m1 is MULTIMODAL, so a CHAT lookup misses it.
        assertNull(AIChatMessageDB.findByQid("m1", CapabilityType.CHAT))

        AIChatMessageDB.deleteChatByQid("q1")
        // q1 was the oldest, so without a limit the list is still q3 then q2.
        assertEquals(listOf("q3", "q2"), AIChatMessageDB.queryAllConversations().map { it.qid })
        AIChatMessageDB.deleteAll(CapabilityType.CHAT)
        assertTrue(AIChatMessageDB.queryAllConversations().isEmpty())
        // deleteAll removed only CHAT rows; the MULTIMODAL row is still listed under its own type.
        assertEquals(listOf("m1"), AIChatMessageDB.queryAllConversations(capabilityType = CapabilityType.MULTIMODAL).map { it.qid })
    }

    @Test
    fun aPairedTurnIsInsertedThenFilledIn() {
        // As ChatController does in PAIRED mode: a row when the user starts, its fields as they come.
        assertTrue(AIChatMessageDB.insert("t1", CapabilityType.CHAT))
        // userHasVoice reads back as containsAudio and aiBasicMessage as aiMessage; the timestamp
        // is never set here, so insert supplies it.
        assertTrue(AIChatMessageDB.updateFields("t1", userMessage = "hello", userHasVoice = true))
        assertTrue(AIChatMessageDB.updateFields("t1", aiBasicMessage = "hi there"))
        val turn = AIChatMessageDB.queryAllConversations().single()
        assertEquals(listOf("u1", mac, "hello", "hi there"), listOf(turn.uid, turn.mac, turn.userMessage, turn.aiMessage))
        assertTrue(turn.containsAudio)
        assertTrue(turn.timestamp > 0)
        // Returns false: t1 was inserted as CHAT, while this call names MULTIMODAL.
        assertFalse(AIChatMessageDB.updateFields("t1", containsMusic = true, capabilityType = CapabilityType.MULTIMODAL))
    }

    /**
     * Builds an unsaved timeline item; AIChatMessageItemDB.save returns its row id, and the ids
     * rise with each save.
     */
    private fun item(qid: String, role: Int, ts: Long) = AIChatMessageItemBean().apply {
        uid = "u1"; mac = this@DatabaseTest.mac; this.qid = qid; this.role = role
        message = "$role $qid"; timestampMillis = ts
    }

    @Test
    fun timelineItemsUpdateOnlyTheFieldsPassed() {
        val userId = AIChatMessageItemDB.save(item("q1", AIChatMessageItemBean.ROLE_USER, 1000))
        val aiId = AIChatMessageItemDB.save(item("q1", AIChatMessageItemBean.ROLE_AI, 1000).apply {
            containsImage = true; imageLocalPath = "/photo.jpg"; aiModelType = "m"
        })
        assertTrue(aiId > userId)

        assertEquals(1, AIChatMessageItemDB.updateById(aiId, message = "answer", status = AIChatMessageItemBean.STATUS_FINISHED))
        val ai = AIChatMessageItemDB.findById(aiId)!!
        assertEquals("answer", ai.message)
        assertEquals(AIChatMessageItemBean.STATUS_FINISHED, ai.status)
        // Fields not passed keep their values: a new bean's defaults are never written.
        assertEquals(AIChatMessageItemBean.ROLE_AI, ai.role)
        assertTrue(ai.containsImage)
        assertEquals("/photo.jpg", ai.imageLocalPath)
        assertEquals("q1", ai.qid)
        // With no fields passed there is nothing to write, so no rows change.
        assertEquals(0, AIChatMessageItemDB.updateById(aiId))

        AIChatMessageItemDB.save(item("q2", AIChatMessageItemBean.ROLE_USER, 2000))
        // Both q1 items share timestamp 1000 and come back in id order, user then AI.
        assertEquals(listOf(userId, aiId), AIChatMessageItemDB.findByQid("q1", CapabilityType.CHAT).map { it.rowId })
        assertEquals(listOf("q1", "q1", "q2"), AIChatMessageItemDB.queryAllMessages().map { it.qid })
        // queryAllMessages lists the oldest first; maxCount = 1 keeps only the newest, q2.
        assertEquals(listOf("q2"), AIChatMessageItemDB.queryAllMessages(maxCount = 1).map { it.qid })
        assertEquals(1, AIChatMessageItemDB.updateFavoriteLikeById(userId, likeStatus = 1))
        assertEquals(1, AIChatMessageItemDB.findById(userId)!!.likeStatus)

        AIChatMessageItemDB.deleteByQid("q1")
        // Only q2's item is left once q1's two are deleted.
        assertEquals(1, AIChatMessageItemDB.countAll(CapabilityType.CHAT))
        AIChatMessageItemDB.deleteAll()
        assertEquals(0, AIChatMessageItemDB.countAll(CapabilityType.CHAT))
    }

    @Test
    fun pairedHistoryMigratesOnceIntoTimelineItems() {
        pairedChat("q1", 1000)
        AIChatMessageBean().apply { uid = "u1"; mac = this@DatabaseTest.mac; qid = "q2"; userMessage = "no answer"; date = Date(2000) }.save()

        // q1 has both sides and gives two items; q2 has no answer and gives one, so 3 in all.
        assertEquals(3, AIChatMessageItemDB.migrateFromPairedIfEmpty(CapabilityType.CHAT))
        val items = AIChatMessageItemDB.queryAllMessages()
        assertEquals(listOf("q1" to 0, "q1" to 1, "q2" to 0), items.map { it.qid to it.role })
        // Each AI item takes its paired row's time plus 1 ms (1000 becomes 1001), so it sorts
        // after its user item; q2's only item keeps 2000. Role 0 is the user side, as q2's item
        // shows.
        assertEquals(listOf(1000L, 1001L, 2000L), items.map { it.timestamp })
        // The timeline is no longer empty, so a second run migrates nothing.
        assertEquals(0, AIChatMessageItemDB.migrateFromPairedIfEmpty(CapabilityType.CHAT))
    }

    private fun translation(task: String, ts: Long, mac: String = this.mac) = TranslationBean().apply {
        taskID = task; timestamp = ts; this.mac = mac; fromContent = "from $ts"; toContent = "to $ts"
    }.save()

    @Test
    fun translationsAreQueriedByDayTaskAndDevice() {
        // Epoch millis of 10:00 on that day; the 86_400_000 ms below is exactly one day later.
        val day = com.qy.commonutils.common.DateUtils.Time2Long("2025-03-04 10:00:00")
        translation("t1", day); translation("t1", day + 1000); translation("t2", day + 2000)
        translation("t3", day + 86_400_000); translation("t1", day + 500, "AA:BB:CC:DD:EE:02")

        // Both dates are inclusive; the next day's t3 and the other device's t1 are left out, and
        // rows come oldest first.
        assertEquals(listOf(day, day + 1000, day + 2000),
            TranslationDB.getDayTranslationBeanList(mac, "2025-03-04", "2025-03-04").map { it.timestamp })
        // One row per task and day, the latest of each, newest first: t1's rows at day and day +
        // 1000 give day + 1000.
        assertEquals(listOf("t3" to day + 86_400_000, "t2" to day + 2000, "t1" to day + 1000),
            TranslationDB.getLatestPerDayByMac(mac).map { it.taskID to it.timestamp })
        assertEquals(day + 1000, TranslationDB.queryTranslateData("t1", mac)!!.timestamp)
        assertEquals(2, TranslationDB.getAllByTaskIdAndMac(mac, "t1").size)

        TranslationDB.deleteTranslationBean(mac, "t1")
        assertNull(TranslationDB.queryTranslateData("t1", mac))
        // Deletion is per mac, so the other device's t1 row stays.
        assertEquals(1, TranslationDB.getAllByTaskIdAndMac("AA:BB:CC:DD:EE:02", "t1").size)
        TranslationDB.deleteAllTranslationBean(mac)
        assertTrue(TranslationDB.getTranslationBeanList(mac).isEmpty())
    }

    private fun segment(task: String, index: Int, ts: Long) = SimultaneousInterpretationBean().apply {
        mac = this@DatabaseTest.mac; taskID = task; segmentIndex = index; timestamp = ts
        // sessionId joins task and index, for example a_1, which the upsert below looks up.
        sessionId = "${task}_$index"; sourceText = "src $index"; targetText = "dst $index"
    }.save()

    @Test
    fun interpretationSegmentsListOneRowPerTask() {
        segment("a", 0, 1000); segment("a", 1, 2000); segment("b", 0, 3000)

        // One row per task, newest task first: b at 3000 comes before a.
        assertEquals(listOf("b", "a"), SimultaneousInterpretationDB.queryAllSimultaneousInterpretationTask().map { it.taskID })
        assertEquals(listOf(0, 1), SimultaneousInterpretationDB.queryAllSimultaneousInterpretationByTaskId("a").map { it.segmentIndex })
        // For a task, the single lookup gives its last segment, which is index 1 for a; an unknown
        // task gives null.
        assertEquals(1, SimultaneousInterpretationDB.querySimultaneousInterpretationBeanByTaskId("a")!!.segmentIndex)
        assertNull(SimultaneousInterpretationDB.querySimultaneousInterpretationBeanByTaskId("c"))

        // The upsert SIController does: find by session, change, save again.
        val found = SimultaneousInterpretationDB.queryByMacTaskIdSessionId(mac, "a", "a_1")!!
        found.targetText = "fixed"
        // save() on a loaded row updates that row, so a still has two segments.
        assertTrue(found.save())
        assertEquals(listOf("dst 0", "fixed"), SimultaneousInterpretationDB.queryAllSimultaneousInterpretationByTaskId("a").map { it.targetText })

        SimultaneousInterpretationDB.deleteByQid("a")
        assertTrue(SimultaneousInterpretationDB.queryAllSimultaneousInterpretationByTaskId("a").isEmpty())
    }

    @Test
    fun meetingMinutesComeWithTheirItemsAndGoWithTheirPage() {
        for ((task, ts) in listOf("m1" to 1000L, "m2" to 2000L)) {
            val bean = MeetingMinutesBean().apply { mac = this@DatabaseTest.mac; taskID = task; timestamp = ts; htmlQid = "h$task" }
            assertTrue(bean.save())
            // After save, the bean's id matches its rowId.
            assertEquals(bean.rowId, bean.id)
            // Items are tied to their meeting only by taskID.
            for (q in 1..2) MeetingMinutesItemBean().apply { taskID = task; qid = "$task-$q"; result = "text $q" }.save()
        }

        val all = MeetingMinutesDB.queryAllMeetingMinutes()
        // Newest meeting first, each with its items in qid order.
        assertEquals(listOf("m2", "m1"), all.map { it.taskID })
        assertEquals(listOf("m2-1", "m2-2"), all[0].meetingMinutesItemModels.map { it.qid })
        val one = MeetingMinutesDB.queryMeetingMinutesModel("m1")!!
        assertEquals(listOf("m1-1", "m1-2"), one.meetingMinutesItemModels.map { it.qid })
        assertEquals("text 2", MeetingMinutesDB.queryItemByTaskIdAndQid("m1", "m1-2")!!.result)

        // The page is named by htmlQid "hm1", which m1's bean holds; deleting m1 by task id
        // removes this page as well as the row and its items.
        val page = FileUtils.writeHtmlToMeetingDir(app, "<html/>", "hm1")
        assertTrue(page.exists())
        MeetingMinutesDB.deleteMeetingMinutesByTaskId(app, "m1")
        assertFalse(page.exists())
        assertNull(MeetingMinutesDB.queryMeetingMinutesModel("m1"))
        assertNull(MeetingMinutesDB.queryItemByTaskIdAndQid("m1", "m1-1"))
        assertEquals(listOf("m2"), MeetingMinutesDB.queryAllMeetingMinutes().map { it.taskID })
    }

    @Test
    fun bkFunctionListIsSavedThenUpdatedByAddress() {
        // What the mediator does with the firmware's function bits.
        BKFunctionListBean().apply { address = mac; functionDataHexString = "10000" }.save()
        val stored = BKFunctionListDB.getFunctionList(mac)!!
        assertTrue(stored.isSupportAIChat())
        assertFalse(stored.enableWearingDetection())
        stored.functionDataHexString = "11200"
        // LitePal's updateAll writes the bean's changed fields to the rows matching the condition;
        // here that is one row, and the flag read back changes.
        assertEquals(1, stored.updateAll("address = ?", mac))
        assertTrue(BKFunctionListDB.getFunctionList(mac)!!.enableWearingDetection())
        // The lookup is by address, so another mac gets null.
        assertNull(BKFunctionListDB.getFunctionList("AA:BB:CC:DD:EE:02"))
    }

    @Test
    fun musicIsSavedOncePerQidWhateverItsCase() {
        MusicDB.saveMusic("abc", "Singer", "Song", null, "Album", 180_000L)
        // The same qid in another case replaces the first row, nulls included, so album and
        // duration come back null.
        MusicDB.saveMusic("ABC", "Singer", "Song 2", null, null, null)
        val music = MusicDB.queryMusicByQid("aBc")!!
        assertEquals("Song 2", music.song)
        assertNull(music.album)
        assertNull(music.duration)
        // After both saves, exactly one row matches ABC.
        assertEquals(1, org.litepal.LitePal.where("qid = ?", "ABC").count(com.qy.litepal.bean.MusicBean::class.java))
        assertFalse(MusicDB.hasMusic("other"))
    }

    @Test
    fun eachUserHasADatabaseAndClearingOneWipesIt() {
        // Switches to user 42's database; rows saved from now on belong to it.
        DBUtils.checkDB("42")
        pairedChat("mine", 1000)
        // A file for clearAllUserData to remove from the cache dir.
        File(app.cacheDir, "tmp.bin").writeBytes(byteArrayOf(1))

        // Another user sees nothing of it; back on user 42 it is there.
        DBUtils.checkDB("43")
        assertTrue(AIChatMessageDB.queryAllConversations().isEmpty())
        DBUtils.checkDB("42")
        assertEquals(1, AIChatMessageDB.queryAllConversations().size)
        // The app restarts on the last user's database.
        DBUtils.init(app)
        assertEquals(1, AIChatMessageDB.queryAllConversations().size)

        // Resets the stored user id, bind flag and mac, empties the cache dir, and deletes the
        // user's database file, named dzz plus the user id (dzz42.db here).
        DBUtils.clearAllUserData(app, "42")
        assertEquals("", MmkvSettingsUtils.getUserID())
        assertFalse(MmkvSettingsUtils.getIsBind())
        assertEquals("FF:FF:FF:FF:FF:FF", MmkvSettingsUtils.getMacAddress())
        assertTrue(app.cacheDir.listFiles()!!.isEmpty())
        assertFalse(app.getDatabasePath("dzz42.db").exists())
    }
}
