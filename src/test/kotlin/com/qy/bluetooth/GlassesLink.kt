/*
 * Plays the app's side in Bluetooth tests. It registers itself as the central's command, event and
 * file-transfer delegate and records what arrives in events, pcm and ready. It pairs a Glasses
 * device the way the app does. Tests call connect before sending commands, then advance
 * Robolectric's main looper with idle or await so replies arrive, and call close afterwards.
 * Everything the glasses store lives under a per-instance temporary dir that tests share.
 */
package com.qy.bluetooth

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.provider.Settings
import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.cmd.lanxun.FileCommand
import com.qy.bluetooth.cmd.lanxun.FilePipelineContentType
import com.qy.bluetooth.cmd.lanxun.FilePipelineErrorCode
import com.qy.bluetooth.executor.core.QYBluetoothAdapter
import com.qy.bluetooth.interfaces.QYBluetoothEventDelegate
import com.qy.bluetooth.interfaces.QYCommandDelegate
import com.qy.bluetooth.interfaces.QYCommandError
import com.qy.bluetooth.interfaces.QYFileTransferDelegate
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.bluetooth.objects.QYAudioRecorderStatus
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.Glasses
import java.io.File
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.time.Duration

/**
 * Test side of the link: the app's delegates, recording what reaches them, and the glasses
 * paired through QYBluetoothCentral as the app does it (scan, pair, wait for ready).
 */
class GlassesLink : QYCommandDelegate, QYBluetoothEventDelegate, QYFileTransferDelegate {
    val context = RuntimeEnvironment.getApplication()
    val central = QYBluetoothCentral.sharedInstance
    /**
     * Each callback appends a key and payload pair. Replies are keyed by command type, failures by
     * "failed" paired with the command type, and other events by strings. last reads from this
     * list.
     */
    val events = mutableListOf<Pair<Any, Any>>()
    val pcm = java.io.ByteArrayOutputStream()
    /**
     * Counts onDeviceBecomeReady calls, so a reconnect shows up as 2.
     */
    var ready = 0
    /**
     * The glasses' storage lives under dir/storage, where tests can place files before connecting.
     */
    val dir: File = Files.createTempDirectory("glasses").toFile()
    private var glasses: Glasses? = null

    init {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // This fixed Android id is what BK glasses later receive in their system settings.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        central.initContext(context)
        // The central holds its delegates weakly. Tests keep this link in a field, which keeps
        // those delegates reachable.
        central.setCommandDelegate(WeakReference(this))
        central.setBluetoothDelegate(WeakReference(this))
        central.setFileTransferDelegate(WeakReference(this))
    }

    /**
     * The default MAC ends in the platform's chip digit.
     */
    fun connect(platform: Glasses.Platform, mac: String = "C0:FF:EE:00:00:0${platform.chip}"): Glasses {
        // The glasses are started first so the scan below finds them. The !! throws if the scan
        // found no peripheral with that MAC.
        val glasses = Glasses(platform, mac, File(dir, "storage")).apply { start() }
        this.glasses = glasses
        central.startScan()
        val peripheral = QYBluetoothAdapter.sharedInstance.findPeripheralByMac(mac)!!
        central.stopScan()
        central.pair(peripheral)
        // Six seconds of looper time lets pairing, connection and the ready handshake finish.
        idle(6000)
        return glasses
    }

    /**
     * Advances virtual main-looper time only; it does not wait for background threads.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Runs the main looper until the condition holds or the time is up (background threads run).
    fun await(ms: Long = 10_000, condition: () -> Boolean): Boolean {
        // The deadline is real wall-clock time. Each turn advances 10 ms of looper time and sleeps
        // 5 ms so other threads can progress.
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) {
            idle(10)
            Thread.sleep(5)
        }
        // The condition is checked once more, so the return value reflects the final state and
        // callers can assert on it.
        return condition()
    }

    /**
     * Returns the latest payload recorded under key, cast to whatever T the caller names. A wrong
     * T fails only where the value is used.
     */
    fun <T> last(key: Any): T? {
        @Suppress("UNCHECKED_CAST")
        return events.lastOrNull { it.first == key }?.second as T?
    }

    fun close() {
        // The central is unpaired before the glasses stop. QYBluetoothCentralTest shows that an
        // unpaired central does not reconnect.
        central.unpair()
        glasses?.stop()
        idle(100)
    }

    override fun onReceiveBKCommand(commandType: BKCommandType, response: Any) { events += commandType to response }
    /**
     * Failures are keyed by the string "failed", so tests can find and count them per command.
     */
    override fun onFailedCommand(commandType: BKCommandType, error: QYCommandError) { events += "failed" to commandType }
    override fun onReceiveLXCommand(commandType: Command, response: Any) { events += commandType to response }
    override fun onFailedLXCommand(commandType: Command, error: QYCommandError) { events += "failed" to commandType }
    override fun onRecordStatusChanged(status: QYAudioRecorderStatus) { events += "record" to status }
    /**
     * Decoded audio is appended to a single stream instead of to events.
     */
    override fun onRecordDecodePCMData(audioData: ByteArray) { pcm.write(audioData) }
    override fun onRecordDecodeComplete() { events += "decoded" to true }
    override fun onReceiveWxPayload(payload: ByteArray) { events += "wx" to payload }
    override fun onDeviceConnected() { events += "connected" to true }
    override fun onDeviceDisconnected() { events += "disconnected" to true }
    override fun onDeviceBecomeReady() { ready++ }

    override fun onIncomingFileOffer(sessionId: Int, command: FileCommand, contentType: FilePipelineContentType,
        fileName: String?, fileSize: Long?, fileHashHex: String?, crc32: Long?): File? = File(dir, fileName ?: "in.bin")
    override fun onFileTransferProgress(sessionId: Int, command: FileCommand, transferredBytes: Long, totalBytes: Long?) {}
    override fun onFileTransferCompleted(sessionId: Int, command: FileCommand, file: File?) { events += "file" to command }
    override fun onFileTransferFailed(sessionId: Int, command: FileCommand, error: FilePipelineErrorCode) { events += "fileFailed" to error }
}
