/*
 * Covers media import from the glasses, the local media library and firmware updates through the
 * device, command and platform channels, driven by the DartSide rule. Connectivity and Wi-Fi P2P
 * shadows are installed for the LX import. Each test puts files in the stub glasses' media folder
 * and starts a transfer or upload. It then follows the fileTransferStatus stages, the
 * localMediaFiles events or the dialog events to the end, and checks the saved copies, the emptied
 * glasses folder, the library queries and the requests and status the glasses report.
 */
package com.prisatro.dzz.flutterPlatform

import android.Manifest
import android.content.pm.PackageManager
import android.provider.MediaStore
import com.daltenix.eyeEar.await
import com.prisatro.dzz.DartSide
import com.qy.commonutils.common.FileUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.GlassesConnectivity
import stubs.device.GlassesWifiP2p
import stubs.device.GlassesWifiP2pChannel
import java.io.File

/** Media import from the glasses, the local library, and firmware updates, as Dart drives them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlassesConnectivity::class, GlassesWifiP2p::class, GlassesWifiP2pChannel::class])
class MediaChannelsTest {
    @get:Rule
    val app = DartSide()
    /**
     * The bytes cycle through 0 to 252 over 70 000 bytes, so a truncated or reordered copy would
     * not compare equal.
     */
    private val photo = ByteArray(70_000) { (it % 253).toByte() }


    /**
     * Returns the distinct stage names in order of first appearance, across every transfer status
     * event recorded so far.
     */
    private fun stages() = app.payloads("device_events", "fileTransferStatus").map { (it as Map<*, *>)["stage"] }.distinct()

    /**
     * Keeps the savedPath of each localMediaFiles event. The final summary event has none and is
     * skipped by mapNotNull.
     */
    private fun saved() = app.payloads("device_events", "localMediaFiles").mapNotNull { (it as? Map<*, *>)?.get("savedPath") as String? }

    @Test
    fun `LX media come over Wi-Fi P2P once the permission is granted, and leave the glasses`() {
        app.listen("device_events")
        val glasses = app.connect("LX", "C0:FF:EE:00:03:04")
        File(glasses.mediaDir, "IMG_0001.jpg").writeBytes(photo)
        File(glasses.mediaDir, "VID_0002.mp4").writeBytes(ByteArray(5000) { 3 })

        // Without the nearby-devices permission the import waits, and MainActivity asks for it.
        assertEquals(true, app.call("command_methods", "startFileTransfer"))
        // Polls until the activity has asked for a permission with request code 1001.
        val asked = await { shadowOf(app.activity).lastRequestedPermission?.takeIf { it.requestCode == 1001 } }
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), asked.requestedPermissions.toList())
        // Without the permission, the stages stop at connecting.
        assertEquals(listOf("querying", "starting", "connecting"), stages())
        // The waiting transfer is stopped before the permission is granted.
        assertEquals(true, app.call("command_methods", "stopFileTransferState"))
        // Granting alone is not enough here: the result is also delivered to the activity by hand,
        // as the system would.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
        app.activity.onRequestPermissionsResult(1001, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Clearing the recorded events means stages() and saved() see only the second transfer.
        app.events.clear()
        assertEquals(true, app.call("command_methods", "startFileTransfer"))
        val done = app.awaitEvent("device_events", "localMediaFiles", 30_000) { (it as Map<*, *>)["completed"] == true }
        // Both files arrived and none failed.
        assertEquals(mapOf("failCount" to 0, "successCount" to 2, "completed" to true), done)
        assertEquals(listOf("querying", "starting", "connecting", "fetching", "downloading", "completed", "stopped"), stages())
        assertEquals(listOf("IMG_0001.jpg", "VID_0002.mp4"), saved().map { File(it).name })
        assertArrayEquals(photo, File(saved()[0]).readBytes())
        // The library query lists the same paths the import events reported.
        assertEquals(saved().toSet(), (app.call("device_methods", "localMediaFiles") as List<*>).map { (it as Map<*, *>)["localPath"] }.toSet())
        // The imported files are gone from the glasses.
        assertEquals(emptyList<String>(), glasses.mediaDir.list()!!.toList())
        // The firmware for a BLE update comes with the Flutter bundle (here its placeholder image).
        assertEquals(mapOf("success" to true), app.call("device_methods", "startBleFota"))
        // startBleFota returns success at once, and the bleFotaStatus events are then followed up
        // to the success stage.
        app.awaitEvent("device_events", "bleFotaStatus", 30_000) { (it as Map<*, *>)["stage"] == "success" }
        assertTrue(glasses.otaVerified)
    }

    @Test
    fun `BK media come over the hotspot by FTP into the album, which lists, collects and exports them`() {
        app.listen("device_events")
        val glasses = app.connect("BK", "C0:FF:EE:00:03:03")
        File(glasses.mediaDir, "IMG_0001.jpg").writeBytes(photo)
        // Album auto-save is switched on before the transfer, so the synced photo also goes into
        // the gallery.
        assertEquals(true, app.call("device_methods", "setAlbumAutoSaveToGallery", mapOf("enable" to true)))
        assertEquals(true, app.call("device_methods", "getAlbumAutoSaveToGallery"))
        assertEquals(true, app.call("command_methods", "startFileTransfer"))
        app.awaitEvent("device_events", "fileTransferStatus", 30_000) { (it as Map<*, *>)["stage"] == "completed" }
        // The BK stage order differs from LX: fetching comes before connecting, and there is no
        // querying, starting or stopped.
        assertEquals(listOf("fetching", "connecting", "downloading", "completed"), stages())
        val path = saved().single()
        assertArrayEquals(photo, File(path).readBytes())
        assertEquals(emptyList<String>(), glasses.mediaDir.list()!!.toList())

        val library = app.call("device_methods", "localMediaFiles") as List<*>
        // The library entry has type 0 and duration 0 for the photo.
        assertEquals(listOf(listOf("IMG_0001.jpg", path, 0, 0)), library.map { (it as Map<*, *>).let { m -> listOf(m["name"], m["localPath"], m["type"], m["duration"]) } })
        // Album auto-save put the synced photo in the gallery; an export puts it there again.
        val resolver = shadowOf(app.activity.contentResolver)
        // So far there is exactly one gallery insert, into the images collection under the file's
        // name.
        assertEquals(listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "IMG_0001.jpg"),
            resolver.insertStatements.map { it.uri to it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        assertEquals(true, app.call("device_methods", "exportLocalMediaFiles", mapOf("localPaths" to listOf(path))))
        app.awaitEvent("device_events", "exportLocalMediaFiles")
        // A missing path is refused and reported as a failed export with isSyncFailed false.
        assertEquals(false, app.call("device_methods", "exportLocalMediaFiles", mapOf("localPaths" to listOf(path + ".gone"))))
        assertEquals(mapOf("isSyncFailed" to false), app.awaitEvent("device_events", "exportLocalMediaFilesFailed"))
        // The successful export added the second insert, and the refused one added none.
        assertEquals(2, resolver.insertStatements.size)

        // Collected ids are stored by file name and read back exactly as given.
        assertEquals(true, app.call("device_methods", "setCollectedLocalMediaFiles", mapOf("collectedLocalMediaIds" to listOf("IMG_0001.jpg"))))
        assertEquals(listOf("IMG_0001.jpg"), app.call("device_methods", "collectedLocalMediaIds"))
    }

    @Test
    fun `BK firmware goes up by FTP, the glasses are told to upgrade and report the new version`() {
        app.listen("device_events", "platform_events")
        val glasses = app.connect("BK", "C0:FF:EE:00:03:13")
        // The firmware Dart downloaded for this device.
        val firmware = File(FileUtils.getFirmwareUpdate(app.activity), "DZZ_1").apply { writeBytes(ByteArray(9000) { 5 }) }
        // With isOTA set, dialogConnectSsid starts the upload, which ends with a dialogSucceed
        // event.
        assertEquals(true, app.call("platform_methods", "dialogConnectSsid", mapOf("isEnable" to true, "isOTA" to true)))
        assertEquals(mapOf("Info" to "升级文件上传完成，设备即将重启升级"), app.awaitEvent("platform_events", "dialogSucceed", 30_000))
        val progress = app.payloads("platform_events", "dialogProgress").map { (it as Map<*, *>)["Progress"] as Double }
        // There must be more than two progress values, each strictly larger than the last, ending
        // at 1.0.
        assertTrue(progress.size > 2 && progress.zipWithNext().all { (a, b) -> a < b } && progress.last() == 1.0)
        // The uploaded file in the glasses' media folder equals the firmware byte for byte.
        assertArrayEquals(firmware.readBytes(), File(glasses.mediaDir, "DZZ_1").readBytes())
        // The request under 0x1202 is waited for once the upload is done.
        await { glasses.requests.lastOrNull { it.first == 0x1202 } }

        // The glasses restart on the new firmware and come back.
        glasses.firmwareVersion = "DZZ_1_1"
        // The version is changed before the disconnect, and the otaStatus event is then awaited
        // with status true.
        glasses.disconnect()
        assertEquals(mapOf("status" to true), app.awaitEvent("device_events", "otaStatus", 30_000))
    }
}
