/*
 * Drives the glasses platform channels the way Dart would, through the DartSide rule. Method calls
 * on the device and command channels return plain values or a Failure code, and events arrive on
 * named event channels that the tests read back by type. Each test first picks the event channels
 * to listen to, then brings stub Glasses into range or connects them and issues calls. It checks
 * both the returned values and the raw requests the stub recorded, each keyed by an integer
 * command and carrying a byte payload. The wake word test runs without glasses and reads its
 * errors from device_events.
 */
package com.prisatro.dzz.flutterPlatform

import com.daltenix.eyeEar.await
import com.prisatro.dzz.DartSide
import com.prisatro.dzz.DartSide.Failure
import com.qy.wxpayauthenticator.WxPayAuthenticator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Glasses
import java.io.File

/** The glasses through the device, command and event channels, as Dart drives them. */
@RunWith(RobolectricTestRunner::class)
class DeviceChannelsTest {
    /**
     * JUnit makes a new test class instance for each test, so each test gets its own DartSide, and
     * no listeners or recorded events carry over between tests.
     */
    @get:Rule
    val app = DartSide()
    /**
     * These are the method channel names: d carries queries and setup such as scanning, connecting
     * and the wake word engine, and c carries commands to connected glasses.
     */
    private val d = "device_methods"
    private val c = "command_methods"


    /**
     * Returns the payload of the latest event of this type on device_events. last() throws
     * NoSuchElementException if none has come yet, so call it only once the event is known to have
     * arrived.
     */
    private fun event(type: String) = app.payloads("device_events", type).last()

    /**
     * Collects the payloads of every request the stub received under one command key, in order,
     * each as a byte list so that list equality works. One request with the single byte 1 under
     * 0x100A gives [[1]].
     */
    private fun requested(glasses: Glasses, key: Int) = glasses.requests.filter { it.first == key }.map { it.second.toList() }

    @Test
    fun `BK glasses are found, connected and report their state, offline voice ends unpaid, and unbinding forgets them`() {
        // Listening has to start before the scan, or the discovery and connection events would not
        // be recorded.
        app.listen("device_events", "platform_events")
        val glasses = Glasses.comeInRange("BK", "C0:FF:EE:00:02:03")
        // startScan only returns true. The found device comes later as an event, which is awaited
        // until its payload mentions this MAC, and its rssi and platform come from the stub.
        assertEquals(true, app.call(d, "startScan"))
        val found = app.awaitEvent("device_events", "discoverDeviceList") { glasses.mac in it.toString() }
        assertEquals(mapOf("deviceList" to listOf(mapOf("macAddress" to glasses.mac, "rssi" to -50, "deviceName" to glasses.name, "platform" to "BK"))), found)
        // Without deviceMacAddress the call is refused with INVALID_ARGUMENTS, even though
        // autoConnect is given.
        assertEquals(Failure("INVALID_ARGUMENTS"), app.call(d, "connectToDevice", mapOf("autoConnect" to true)))
        assertEquals(true, app.call(d, "connectToDevice", mapOf("deviceMacAddress" to glasses.mac, "autoConnect" to true)))
        // Waiting for isBind and the dismissed dialog lets the last() reads below assume that
        // their events have already come.
        app.awaitEvent("device_events", "isBind")
        app.awaitEvent("platform_events", "dialogDismiss")

        assertEquals(mapOf("level" to 80, "isCharging" to false, "isFull" to false), event("battery"))
        assertEquals(mapOf("firmwareVersion" to "DZZ_1_0"), event("firmwareVersion"))
        assertEquals(mapOf("functionSupport" to "111010"), event("functionSupport"))
        // Every video preset gets an entry, and only the preset equal to 60 is marked high power.
        assertEquals(mapOf("currentDuration" to 15, "durationList" to glasses.videoPresets.map { mapOf("duration" to it, "isHighPower" to (it == 60)) }),
            event("videoRecordingConfig"))
        // The synchronous getters must agree with the events just sent, in the order the names are
        // listed.
        assertEquals(listOf(true, true, glasses.mac, glasses.name, "DZZ_1_0", "111010"),
            listOf("isConnected", "isBind", "macAddress", "deviceName", "firmwareVersion", "functionSupport").map { app.call(d, it) })

        // Offline voice is supported but not paid for: the certification fails, the device is told
        // so and initialised, and switching it on reaches only the setting.
        assertEquals(mapOf("enableOfflineAS" to false), event("offlineAS"))
        // single() checks that the loading dialog was shown exactly once during connection.
        assertEquals(mapOf("status" to "同步中.."), app.payloads("platform_events", "dialogLoading").single())
        assertTrue(WxPayAuthenticator.requiresAuth())
        // Counting requests per key shows that each step was sent once. Enabling offline voice
        // then returns false and sends nothing under 0x100B.
        assertEquals(listOf(listOf<Byte>(1)), requested(glasses, 0x100A))
        assertEquals(1, requested(glasses, 0x100D).size)
        assertEquals(false, app.call(d, "offlineAS", mapOf("enable" to true)))
        assertEquals(emptyList<Any>(), requested(glasses, 0x100B))
        // The heartbeat keeps the initialised link: a BKActivity query every 30 s.
        await(10_000) { requested(glasses, 0x1007).takeIf { it.isNotEmpty() } }

        // Unbinding drops the link asynchronously, so the disconnected event is awaited before the
        // getters are read. The MAC then reads as an empty string.
        assertEquals(true, app.call(d, "unbindDevice"))
        assertEquals(mapOf("isConnected" to false), app.awaitEvent("device_events", "isConnected") { it == mapOf("isConnected" to false) })
        assertEquals(listOf(false, false, ""), listOf("isConnected", "isBind", "macAddress").map { app.call(d, it) })
    }

    @Test
    fun `BK commands take a photo for the AI, set the recording lengths and start and stop recording, and bad arguments are refused`() {
        // Here the rule connects the glasses directly, so this test does no scanning.
        app.listen("device_events")
        val glasses = app.connect("BK", "C0:FF:EE:00:02:13")
        val image = app.call(c, "startAiImageUnderstanding", mapOf("timeoutMs" to 10_000)) as Map<*, *>
        // The photo taken for the AI is saved to a file whose bytes equal the stub camera's image.
        assertArrayEquals(glasses.camera, File(image["filePath"] as String).readBytes())
        // Placing a file in the glasses' media folder is what makes fileUpdateAvailable report a
        // quantity of 1.
        File(glasses.mediaDir, "IMG_0001.jpg").writeBytes(glasses.camera)
        assertEquals(true, app.call(d, "fileUpdateAvailable"))
        app.awaitEvent("device_events", "fileUpdateAvailable") { it == mapOf("hasUpdate" to true, "quantity" to 1) }
        assertEquals(true, app.call(c, "setVideoConfig", mapOf("duration" to 30)))
        assertEquals(true, app.call(c, "setAudioConfig", mapOf("duration" to 300)))
        // An empty argument map has no duration and is refused.
        assertEquals(Failure("INVALID_ARGUMENTS"), app.call(c, "setVideoConfig", emptyMap<String, Any>()))
        assertEquals(true, app.call(c, "startVideoRecord"))
        // Recording state is reported as 1 once started and as 0 once stopped.
        assertEquals(mapOf("videoRecordingState" to 1), app.awaitEvent("device_events", "videoRecordingState"))
        assertEquals(true, app.call(c, "stopVideoRecord"))
        app.awaitEvent("device_events", "videoRecordingState") { it == mapOf("videoRecordingState" to 0) }
        assertEquals(true, app.call(c, "setWearDetectMode", mapOf("enable" to true)))
        // A call with no arguments at all is refused too.
        assertEquals(Failure("INVALID_ARGUMENTS"), app.call(c, "setWearDetectMode"))
        assertEquals(true, app.call(c, "getWearDetectMode"))
        assertEquals(true, app.call(c, "rebootDevice"))
        // The reboot request under 0x1006 is waited for with await rather than checked at once.
        await { glasses.requests.lastOrNull { it.first == 0x1006 } }
        // The stub's own state confirms that the earlier settings reached the glasses: 30 and 300
        // as set, with wear detection on.
        assertEquals(listOf(30, 300, true), listOf(glasses.videoDuration, glasses.audioDuration, glasses.wearDetect))
    }

    @Test
    fun `LX glasses report their state, get the app language, take a photo for the AI and stream their microphone`() {
        app.listen("device_events", "multimodal_events")
        val glasses = app.connect("LX", "C0:FF:EE:00:02:04")
        // The first syncFileQuantity event is taken as the end of the LX startup reports, and the
        // firmware and wear events are read only after it.
        await { app.payloads("device_events", "syncFileQuantity").firstOrNull() }
        assertEquals(mapOf("firmwareVersion" to "1.0"), event("firmwareVersion"))
        assertEquals(mapOf("wearingState" to true), event("getWearDetectMode"))
        // During connection, one request under 0x3E carrying the single byte 0 was sent.
        assertEquals(listOf(listOf<Byte>(0)), requested(glasses, 0x3E))

        val image = app.call(c, "startAiImageUnderstanding", mapOf("timeoutMs" to 10_000)) as Map<*, *>
        // Success and error code 0 are compared together as one pair.
        assertEquals(true to 0, image["success"] to image["errorCode"])
        // The AI's own photo request for this turn saves into the same folder.
        assertTrue(File(image["filePath"] as String).isFile)
        // The photo is the user's turn in the multimodal conversation.
        app.awaitEvent("multimodal_events", "result") { (it as List<*>).any { m -> (m as Map<*, *>)["imageLocalPath"].toString().contains("ai_images") } }
        // Rebooting is refused for LX glasses, where the BK test gets true.
        assertEquals(false, app.call(c, "rebootDevice"))

        assertEquals(true, app.call(c, "startOpus"))
        assertEquals(true, app.call(c, "stopOpus"))
        // Start and stop each send one request under 0x3C, with first bytes 1 and 3.
        assertEquals(listOf(1, 3), requested(glasses, 0x3C).map { it[0].toInt() })
    }

    @Test
    fun `the wake word engine reports its licence refused, starts no session and says so`() {
        app.listen("device_events")
        val dir = app.activity.filesDir
        // The keyword file is written into the activity's files directory so that
        // loadWakeupKeywordFile can read it by path.
        val keywords = File(dir, "keywords.txt").apply { writeText("小迪小迪;\n") }
        // With only appId, init is refused at once and a wakeupError for the init stage with code
        // -1 follows.
        assertEquals(false, app.call(d, "initWakeup", mapOf("appId" to "app")))
        assertEquals(mapOf("stage" to "init", "code" to -1, "message" to "Missing required wakeup init params"), event("wakeupError"))
        // With every parameter given, init returns true, yet the licence check afterwards reports
        // REFUSED with 18004 as an event.
        assertEquals(true, app.call(d, "initWakeup", mapOf("appId" to "app", "apiKey" to "key", "apiSecret" to "secret",
            "abilityId" to "e867a88f2", "workDir" to File(dir, "aikit").path)))
        assertEquals(mapOf("type" to "REFUSED", "code" to 18004, "message" to "auth callback"), app.awaitEvent("device_events", "wakeupAuthState"))
        assertEquals(true, app.call(d, "loadWakeupKeywordFile", mapOf("keywordPath" to keywords.path)))
        assertEquals(true, app.call(d, "specifyWakeupDataset", mapOf("indexes" to listOf(0))))
        // Starting a session fails with the same 18004, reported as a start-stage error. The
        // filter skips the earlier init-stage error.
        assertEquals(false, app.call(d, "startWakeupSession", mapOf("wakeupThreshold" to "0 0:1200")))
        assertEquals(mapOf("stage" to "start", "code" to 18004, "message" to "start failed"),
            app.awaitEvent("device_events", "wakeupError") { (it as Map<*, *>)["stage"] == "start" })
        // Without a session, audio writes return false, while ending the session and
        // uninitialising still return true.
        assertEquals(false, app.call(d, "writeWakeupAudio", mapOf("audioData" to ByteArray(640), "status" to "begin")))
        assertEquals(true, app.call(d, "endWakeupSession"))
        assertEquals(true, app.call(d, "uninitWakeup"))
        // A method name the handler does not know gets NotImplemented.
        assertEquals(DartSide.NotImplemented, app.call(d, "syncMagicLocationContext"))
    }
}
