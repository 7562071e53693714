/*
 * Starts an embedded Apache FTP server on loopback before each test, with one user whose home
 * folder holds a 14-digit-named JPEG and a text file, and stops it afterwards. The tests then
 * drive FTPManager against it. connect hands its listing to a callback, and that listing feeds
 * addDownloadAndDeleteTasks, whose success and done callbacks report the outcome. Every wait goes
 * through idleUntil, which keeps idling the main looper so callbacks posted there can run.
 */
package com.qy.commonutils.common

import android.app.Application
import android.os.Looper
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone

/** FTPManager lists, downloads and deletes the glasses' album over FTP, against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class FTPManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A real folder in the app's cache serves as the FTP user's root, so the test can check
     * afterwards which files remain on the server side.
     */
    private val home = File(app.cacheDir, "glasses-ftp").apply { mkdirs() }
    /**
     * The 50,000 bytes cycle through 0..252, so a truncated or reordered download fails the byte
     * comparison.
     */
    private val photo = ByteArray(50_000) { (it % 253).toByte() }
    private lateinit var server: FtpServer
    private var port = 0

    @Before
    fun startGlassesFtp() {
        ContextHolder.setApplication(app)
        File(home, "20250304101530.jpg").writeBytes(photo)
        File(home, "notes.txt").writeText("n")
        val factory = FtpServerFactory()
        // Port 0 lets the operating system pick a free port; the bound port is read from the
        // listener only after the server has started.
        val listener = ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0 }.createListener()
        factory.addListener("default", listener)
        factory.userManager = PropertiesUserManagerFactory().createUserManager().apply {
            save(BaseUser().apply {
                name = "glasses"; password = "secret"; homeDirectory = home.absolutePath
                // Apache FTP server refuses deletes without WritePermission, and the download task
                // also deletes the remote file.
                authorities = listOf(WritePermission())
            })
        }
        server = factory.createServer().apply { start() }
        port = listener.port
    }

    @After
    fun stopGlassesFtp() = server.stop()

    /**
     * Polls for up to 10 seconds. Each round idles the main looper and sleeps 10 ms so background
     * transfers can progress; the final assert fails the test on timeout.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(cond())
    }

    @Test
    fun listsThenDownloadsAndDeletesTheAlbum() {
        var listed: Result<List<FileItem>>? = null
        FTPManager.connect("127.0.0.1", port, "/", "glasses", "secret") { listed = it }
        idleUntil { listed != null }
        val items = listed!!.getOrThrow().sortedBy { it.name }
        // Sorted by name, the JPEG comes first and must be typed IMAGE, while the .txt file is
        // OTHER.
        assertEquals(listOf("20250304101530.jpg" to FileType.IMAGE, "notes.txt" to FileType.OTHER), items.map { it.name to it.type })
        // A 14-digit name is the shooting time, in China time.
        val shot = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("GMT+8") }.parse("2025-03-04 10:15:30")
        // 10:15:30 at GMT+8 is 02:15:30 UTC, the instant compared with the item's date.
        assertEquals(shot, items[0].date)

        var done: Pair<Int, Int>? = null
        val saved = mutableListOf<String>()
        // Only the image is queued. done receives (succeeded, total), so 1 to 1 means the single
        // task succeeded.
        FTPManager.addDownloadAndDeleteTasks(listOf(items[0]), success = { _, _, item, _ -> saved += item.name }, done = { ok, total -> done = ok to total })
        idleUntil { done != null }
        assertEquals(1 to 1, done)
        assertEquals(listOf("20250304101530.jpg"), saved)
        assertTrue(photo.contentEquals(createAlbumLocalFile(app, "20250304101530.jpg").readBytes()))
        // The remote file is gone, which shows the delete step ran after the download.
        assertFalse(File(home, "20250304101530.jpg").exists())
    }

    @Test
    fun aRefusedLoginIsAFailedConnect() {
        var listed: Result<List<FileItem>>? = null
        // A wrong password must still complete the callback, with a failure Result; if the
        // callback never came, idleUntil would time out.
        FTPManager.connect("127.0.0.1", port, "/", "glasses", "wrong") { listed = it }
        idleUntil { listed != null }
        assertTrue(listed!!.isFailure)
    }
}
