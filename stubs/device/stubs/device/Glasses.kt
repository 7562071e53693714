// Stand-in for the glasses (a device this project can't have here). It is a GATT peer on
// Robolectric's Bluetooth shadows that advertises as a BK or an LX chip, publishes their services
// and answers each request frame with the reply computed from the request and from its own state
// (battery, media folder, settings); it also pushes what the glasses start themselves (AI requests,
// Opus audio made with concentus from a given PCM, images) and runs the LX OTA channel.
package stubs.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.CRC32

class Glasses(val platform: Platform, val mac: String, val mediaDir: File) {
    enum class Platform(val chip: Int) { BK(3), LX(4) }

    // State the replies are computed from; tests and the host may change it.
    var batteryLevel = 80
    var charging = false
    var firmwareVersion = "DZZ_1_0"
    // One hex digit per capability: AI chat, album, wear detection, translate, offline voice.
    var functionData = byteArrayOf(0x11, 0x10, 0x10)
    var offlineAuthorised = false
    var offlineEnabled = false
    var wearDetect = false
    var volume = 8
    var language = 0
    var videoDuration = 15
    var audioDuration = 60
    val videoPresets = listOf(15, 30, 60)
    val audioPresets = listOf(60, 300, 1800)
    var mediaTask = 0
    var mediaTaskOn = false
    // Does not answer at all while set (an out-of-range or hung device).
    var silent = false
    // PCM (16 kHz mono) the microphone plays when an LX Opus stream is started or a BK AI request allowed.
    var microphone: ShortArray? = null
    // The image the camera takes for a photo-and-recognize.
    var camera: ByteArray = ByteArray(1500) { (it * 7).toByte() }
    // Every request seen: BK command key or LX command, with its data; and every frame written.
    val requests = mutableListOf<Pair<Int, ByteArray>>()
    val frames = mutableListOf<Pair<Int, ByteArray>>()
    val photosSent = mutableListOf<String>()
    val otaImage = ByteArrayOutputStream()
    var otaVerified = false
    // The Wi-Fi side: host reported to the app, and the servers when running.
    var host: String = System.getProperty("glasses.host") ?: java.net.InetAddress.getLoopbackAddress().hostAddress
    var ftpPort = 0
    var httpPort = 0
    val wifi = GlassesWifi(this)

    private val main = Handler(Looper.getMainLooper())
    private var link: Link? = null
    private var bkIndex = 0
    private var bkPending = ByteArray(0)

    /**
     * Comes in range: answers connections to its MAC and is found by an LE scan.
     */
    fun start() {
        mediaDir.mkdirs()
        GlassesWifi.inRange.removeAll { it.mac == mac }
        GlassesWifi.inRange += this
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        // Advertising data: flags, the 16-bit service UUID "chip << 8 | 1", the name.
        val uuid = platform.chip shl 8 or 1
        val nameBytes = name.toByteArray()
        val adv = byteArrayOf(2, 1, 6, 3, 3, uuid.toByte(), (uuid shr 8).toByte(), (nameBytes.size + 1).toByte(), 9) + nameBytes
        adapter.bluetoothLeScanner?.let {
            shadowOf(it).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), -50, System.nanoTime()))
        }
    }

    val name: String
        get() = "DZZ-${platform.name}-${mac.takeLast(5).replace(":", "")}"

    // Drops the link, as when the glasses go out of range.
    fun disconnect() {
        link?.let { shadowOf(it.gatt).notifyDisconnection(mac) }
        link = null
    }

    // Switched off: out of range, servers down.
    fun stop() {
        GlassesWifi.inRange.remove(this)
        wifi.stopHttp()
        wifi.stopFtp()
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val l = Link(gatt, shadow.gattCallback)
        shadow.setGattCallback(l)
        val services = if (platform == Platform.BK) {
            listOf(service(0xfa00, 0xea02 to WRITE, 0xea01 to NOTIFY), service(0x3802, 0x4a02 to (WRITE or NOTIFY)))
        } else {
            listOf(service(0xfff0, 0xfff1 to WRITE, 0xfff2 to NOTIFY, 0xfff3 to (WRITE_NR or NOTIFY)),
                service(0xff12, 0xff14 to NOTIFY, 0xff15 to WRITE_NR))
        }
        services.forEach { s ->
            shadow.addDiscoverableService(s)
            s.characteristics.forEach { c ->
                l.chars[c.uuid] = c
                if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) shadow.allowCharacteristicNotification(c)
            }
        }
        // The OTA connection comes second on LX; commands stay on the first.
        if (link == null || !shadowOf(link!!.gatt).isConnected) link = l
        // Posted: the app reads the BluetoothGatt that connectGatt returns.
        main.post { shadow.notifyConnection(mac) }
    }

    private fun service(uuid: Int, vararg chars: Pair<Int, Int>): BluetoothGattService {
        val s = BluetoothGattService(uuid16(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        chars.forEach { (id, props) ->
            val c = BluetoothGattCharacteristic(uuid16(id), props, BluetoothGattCharacteristic.PERMISSION_WRITE)
            if (props and NOTIFY != 0) c.addDescriptor(BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
            s.addCharacteristic(c)
        }
        return s
    }

    /**
     * Sits between the shadow GATT and the app's callback. Write and descriptor callbacks are posted,
     * as a real stack delivers them later; the device then answers the written bytes.
     */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val chars = mutableMapOf<UUID, BluetoothGattCharacteristic>()

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            main.post { app.onDescriptorWrite(g, d, status) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value.copyOf()
            main.post {
                app.onCharacteristicWrite(g, c, status)
                frames += short(c.uuid) to bytes
                if (!silent) onWrite(this, short(c.uuid), bytes)
            }
        }

        fun notify(id: Int, bytes: ByteArray) {
            val c = chars[uuid16(id)] ?: return
            c.value = bytes
            app.onCharacteristicChanged(gatt, c, bytes)
        }
    }

    private fun onWrite(l: Link, id: Int, bytes: ByteArray) = when (id) {
        0xea02 -> bkRequest(l, bytes)
        0x4a02 -> l.notify(0x4a02, byteArrayOf(2) + bytes.drop(1))
        0xfff1 -> lxRequest(l, bytes)
        0xfff3 -> fileFrame(l, bytes)
        0xff15 -> otaRequest(l, bytes)
        else -> Unit
    }

    // ---------------- BK: ED flag index crc8 len(BE) key(BE) data ----------------

    private fun bkRequest(l: Link, frame: ByteArray) {
        if (frame.size < 8 || frame[0] != 0xED.toByte()) return
        val flag = frame[1].toInt() and 0xFF
        val key = u16be(frame, 6)
        val data = frame.copyOfRange(8, frame.size)
        val replyData: ByteArray? = if (flag and 0x80 != 0) {
            // One chunk of a longer command: acknowledged, kept until the last one.
            bkPending += data
            ByteArray(0)
        } else {
            val whole = bkPending + data
            bkPending = ByteArray(0)
            requests += key to whole
            bkAnswer(l, key, whole)
        }
        replyData?.let { bkSend(l, key, it, 0x60, frame[2]) }
        bkAfter(l, key, data)
    }

    // The reply data for each command; null for commands the app does not wait on.
    private fun bkAnswer(l: Link, key: Int, data: ByteArray): ByteArray? = when (key) {
        0x1003 -> byteArrayOf(batteryLevel.toByte(), (if (charging) 2 else if (batteryLevel >= 100) 1 else 0).toByte())
        0x1004 -> byteArrayOf(firmwareVersion.length.toByte()) + firmwareVersion.toByteArray() +
            byteArrayOf(functionData.size.toByte()) + functionData
        0x1203 -> mediaCounts().let { (p, v, a) -> be16(p) + be16(v) + be16(a) }
        0x100E -> { videoDuration = u16be(data, 0); ByteArray(0) }
        0x1010 -> { audioDuration = u16be(data, 0); ByteArray(0) }
        0x100F -> durationConfig(videoDuration, videoPresets)
        0x1011 -> durationConfig(audioDuration, audioPresets)
        0x120D -> byteArrayOf(mediaTask.toByte(), (if (mediaTaskOn) 1 else 0).toByte())
        0x120E -> { mediaTask = data[0].toInt(); mediaTaskOn = data[1].toInt() != 0; ByteArray(0) }
        0x1009 -> byteArrayOf((if (offlineAuthorised) 0 else 1).toByte())
        0x100B -> { offlineEnabled = data[0].toInt() != 0; ByteArray(0) }
        0x100C -> byteArrayOf((if (offlineEnabled) 1 else 0).toByte())
        0x1209 -> { wearDetect = data[0].toInt() != 0; ByteArray(0) }
        0x1120 -> networkStatus()
        0x100D, 0x1007, 0x1008, 0x1204, 0xF0F1 -> null
        else -> ByteArray(0)
    }

    // What the glasses do after answering.
    private fun bkAfter(l: Link, key: Int, data: ByteArray) {
        when (key) {
            0x120E -> {
                bkPush(0x120D, byteArrayOf(mediaTask.toByte(), (if (mediaTaskOn) 1 else 0).toByte()))
                // A photo (1) or a recognition (4) is taken at once: a recognition sends its image,
                // then the task is idle again.
                if (mediaTaskOn && (mediaTask == 1 || mediaTask == 4)) {
                    if (mediaTask == 4) sendIntentImage()
                    mediaTaskOn = false
                    bkPush(0x120D, byteArrayOf(mediaTask.toByte(), 0))
                }
            }
            // Wi-Fi on [mode, on]: the hotspot with its FTP service comes up, then its status.
            0x1124 -> {
                wifi.hotspot = data[1].toInt() != 0
                if (wifi.hotspot) {
                    ftpPort = wifi.startFtp()
                    bkPush(0x1120, networkStatus())
                } else {
                    wifi.stopFtp()
                }
            }
            0x1125 -> if (data[0].toInt() != 0) ftpPort = wifi.startFtp() else wifi.stopFtp()
            // The app's answer to the wearer's AI request: allowed [0, vad], the microphone streams.
            0x1204 -> if (data.firstOrNull()?.toInt() == 0) microphone?.let { speak(it) }
        }
    }

    private fun durationConfig(current: Int, presets: List<Int>): ByteArray {
        var out = be16(current) + byteArrayOf(presets.size.toByte())
        presets.forEachIndexed { i, d -> out += be16(d) + byteArrayOf((if (i == presets.lastIndex) 1 else 0).toByte()) }
        return out
    }

    // Hotspot mode, up or down: gateway, address, mask, SSID, password, FTP port, user, password.
    private fun networkStatus(): ByteArray {
        val ip = java.net.InetAddress.getByName(host).address
        fun str(s: String) = byteArrayOf(s.length.toByte()) + s.toByteArray()
        return byteArrayOf(1, (if (wifi.hotspot) 1 else 0).toByte()) + ip + ip + byteArrayOf(-1, -1, -1, 0) + str(name) + str(WIFI_PASSWORD) +
            be16(ftpPort) + str(FTP_USER) + str(FTP_PASSWORD)
    }

    /**
     * Sends a frame the glasses start themselves, cut into 192-byte chunks.
     */
    fun bkPush(key: Int, data: ByteArray) {
        val l = link ?: return
        val chunks = data.toList().chunked(192).map { it.toByteArray() }.ifEmpty { listOf(ByteArray(0)) }
        chunks.forEachIndexed { i, c -> bkSend(l, key, c, if (i < chunks.lastIndex) 0xC0 else 0x40, (bkIndex++).toByte()) }
    }

    private fun bkSend(l: Link, key: Int, data: ByteArray, flag: Int, index: Byte) {
        val body = be16(key) + data
        l.notify(0xea01, byteArrayOf(0xED.toByte(), flag.toByte(), index, crc8(body)) + be16(body.size) + body)
    }

    // The wearer asks for the AI.
    fun requestAI() = bkPush(0x1204, byteArrayOf(0))

    // The wearer asks to recognise what is seen: the intent, then the image.
    fun sendIntentImage(jpeg: ByteArray = camera) {
        bkPush(0x120A, byteArrayOf(2))
        bkPush(0x120B, byteArrayOf(1, 0) + be16(640) + be16(480) + ByteBuffer.allocate(4).putInt(jpeg.size).array() + jpeg)
    }

    /**
     * The wearer presses and speaks pcm (16-bit little-endian). BK asks for the AI and streams once
     * the app allows it; LX reports its Opus stream running, streams, then reports it stopped.
     */
    fun pressAndSpeak(pcm: ByteArray) {
        val samples = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        if (platform == Platform.BK) {
            microphone = samples
            requestAI()
        } else {
            lxSend(0x3C, byteArrayOf(2, 1, 0), 3, 0)
            speak(samples)
            main.postDelayed({ lxSend(0x3C, byteArrayOf(3, 0), 3, 0) }, 20L * (samples.size / FRAME + 2))
        }
    }

    /**
     * Speaks pcm into the microphone: Opus packets of the chip's size, one each 20 ms.
     */
    fun speak(pcm: ShortArray) {
        if (platform == Platform.BK) {
            bkPush(0x1205, byteArrayOf(0))
            bkPush(0x1205, byteArrayOf(1))
            opusPackets(pcm, 160).forEachIndexed { i, p ->
                main.postDelayed({ bkPush(0x1206, byteArrayOf(0) + be16(p.size) + p) }, 20L * (i + 1))
            }
            main.postDelayed({ bkPush(0x1205, byteArrayOf(2)) }, 20L * (pcm.size / FRAME + 2))
        } else {
            opusPackets(pcm, 40).forEachIndexed { i, p ->
                main.postDelayed({ lxSend(0x3C, byteArrayOf(4, p.size.toByte()) + p, 3, 0) }, 20L * (i + 1))
            }
        }
    }

    // ---------------- LX: FE seq cmd(LE) type index total len(LE) payload crc16(BE) ----------------

    private fun lxRequest(l: Link, frame: ByteArray) {
        if (frame.size < 11 || frame[0] != 0xFE.toByte()) return
        val seq = frame[1]
        val cmd = u16le(frame, 2)
        val payload = frame.copyOfRange(9, 9 + u16le(frame, 7))
        requests += cmd to payload
        lxSend(cmd, lxAnswer(cmd, payload), 2, seq)
        lxAfter(cmd, payload)
    }

    private fun lxAnswer(cmd: Int, p: ByteArray): ByteArray = when (cmd) {
        0x10 -> {
            var out = ByteArray(0)
            for (i in p.indices step 2) out += deviceInfo(p[i].toInt() and 0xFF)
            out
        }
        0x21 -> { volume = p[2].toInt(); ByteArray(0) }
        0x26 -> { wearDetect = p[0].toInt() != 0; ByteArray(0) }
        0x3E -> { language = p[0].toInt(); ByteArray(0) }
        0x34 -> { File(mediaDir, String(p, 2, p[1].toInt() and 0xFF)).delete(); ByteArray(0) }
        0x30, 0x31, 0x32, 0x33 -> byteArrayOf(0)
        0x3B -> fileTransferControl(p)
        0x3C -> if (p[0].toInt() == 1) byteArrayOf(2, 1, 0) else byteArrayOf(3, 0)
        else -> ByteArray(0)
    }

    private fun lxAfter(cmd: Int, p: ByteArray) {
        when {
            cmd == 0x33 -> main.post { pushPhoto(camera, "ai.jpg") }
            cmd == 0x3C && p[0].toInt() == 1 -> microphone?.let { speak(it) }
            cmd == 0x3B && p[0].toInt() == 2 -> {
                val info = tlv(0x11, byteArrayOf(1)) + tlv(0x12, host.toByteArray()) + tlv(0x13, le16(httpPort)) +
                    tlv(0x14, MEDIA_PATH.toByteArray()) + tlv(0x15, "media.config".toByteArray())
                main.post { lxSend(0x3B, byteArrayOf(4) + le16(info.size) + info, 3, 0) }
            }
        }
    }

    private var transferring = false

    // Query, start (with the Wi-Fi mode asked for: 1 AP, 2 P2P) or stop.
    private fun fileTransferControl(p: ByteArray): ByteArray {
        val type = p[0].toInt()
        if (type == 2) {
            transferring = true
            if (p[5].toInt() == 1) wifi.hotspot = true else wifi.p2pGroup = true
            httpPort = wifi.startHttp()
        }
        if (type == 3) {
            transferring = false
            wifi.hotspot = false
            wifi.p2pGroup = false
            wifi.stopHttp()
        }
        var inner = tlv(1, byteArrayOf((if (transferring) 1 else 0).toByte()))
        if (type == 2) {
            val mode = p[5]
            inner += tlv(2, byteArrayOf(mode)) + if (mode.toInt() == 1) {
                tlv(3, name.toByteArray()) + tlv(4, WIFI_PASSWORD.toByteArray())
            } else {
                tlv(7, name.toByteArray()) + tlv(8, WIFI_PASSWORD.toByteArray()) + tlv(9, byteArrayOf(2))
            }
        }
        return byteArrayOf(type.toByte()) + le16(inner.size) + inner
    }

    private fun deviceInfo(type: Int): ByteArray = when (type) {
        0x01 -> tlv(1, byteArrayOf(((if (charging) 0x80 else 0) or batteryLevel).toByte()))
        0x06 -> tlv(6, byteArrayOf(volume.toByte()))
        0x09 -> tlv(9, byteArrayOf(1))
        0x10 -> tlv(0x10, byteArrayOf(0))
        0x11 -> tlv(0x11, byteArrayOf(0))
        0x12 -> tlv(0x12, byteArrayOf(0))
        0x17 -> mediaCounts().let { (p, v, a) ->
            tlv(0x17, tlv(0, le16(p + v + a)) + tlv(1, le16(p)) + tlv(2, le16(v)) + tlv(3, le16(a)))
        }
        0x20 -> tlv(0x20, tlv(0, byteArrayOf(1)) + tlv(3, firmwareVersion.filter { it.isDigit() }.map { (it - '0').toByte() }.toByteArray()) + tlv(5, byteArrayOf(0)))
        else -> ByteArray(0)
    }

    private fun lxSend(cmd: Int, payload: ByteArray, type: Int, seq: Byte) {
        val l = link ?: return
        val head = byteArrayOf(0xFE.toByte(), seq) + le16(cmd) + byteArrayOf(type.toByte(), 0, 0) + le16(payload.size)
        l.notify(0xfff2, head + payload + be16(crc16(head + payload)))
    }

    // ---------------- LX file pipeline on fff3: FD sid cmd flag offset(u32 LE) len(LE) payload crc16(BE) ----------------

    private class Upload(val file: File, val size: Long, val crc: Long, val chunk: Int)
    private val uploads = mutableMapOf<Int, Upload>()
    private var photo: Triple<Int, ByteArray, Int>? = null  // session, bytes, chunk size

    // Offers a picture the camera took; the app's answers drive the rest.
    fun pushPhoto(bytes: ByteArray, fileName: String) {
        val sid = 0x40 + photosSent.size
        val crc = CRC32().apply { update(bytes) }.value
        photo = Triple(sid, bytes, 180)
        photosSent += fileName
        fileSend(sid, 0x22, 0x10, 0, tlv(3, byteArrayOf(1)) + tlv(4, le32(bytes.size.toLong())) +
            tlv(6, fileName.toByteArray()) + tlv(7, le32(crc)) + tlv(9, le16(180)))
    }

    private fun fileFrame(l: Link, f: ByteArray) {
        if (f.size < 12 || f[0] != 0xFD.toByte()) return
        val len = u16le(f, 8)
        if (crc16(f.copyOfRange(0, 10 + len)) != u16be(f, 10 + len)) return
        val sid = f[1].toInt() and 0xFF
        val cmd = f[2].toInt() and 0xFF
        val flag = f[3].toInt() and 0xFF
        val offset = ByteBuffer.wrap(f, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
        val tlvs = tlvs(f.copyOfRange(10, 10 + len))
        val packetType = flag shr 2 and 3
        if (flag and 3 == 1) return photoAnswer(sid, packetType, tlvs)
        // A request from the app: an upload.
        val ok = when (packetType) {
            0 -> {
                val name = tlvs[6]?.let { String(it) } ?: "upload_$sid.bin"
                uploads[sid] = Upload(File(mediaDir, name).also { it.delete() }, le32(tlvs[4]), le32(tlvs[7]), u16le(tlvs.getValue(9), 0))
                true
            }
            1 -> uploads[sid]?.let { u ->
                RandomAccessFile(u.file, "rw").use { it.seek(offset * u.chunk); it.write(f, 10, len) }
                true
            } ?: false
            else -> uploads.remove(sid)?.let { u ->
                val data = u.file.readBytes()
                data.size.toLong() == u.size && CRC32().apply { update(data) }.value == u.crc
            } ?: false
        }
        val status = if (ok) tlv(1, byteArrayOf(0)) else tlv(1, byteArrayOf(1)) + tlv(2, byteArrayOf(8))
        fileSend(sid, cmd, 1 or (packetType shl 2) or (flag and 0x30), offset, status)
    }

    private fun photoAnswer(sid: Int, packetType: Int, t: Map<Int, ByteArray>) {
        val (id, bytes, defaultChunk) = photo?.takeIf { it.first == sid } ?: return
        if ((t[1]?.get(0)?.toInt() ?: 0) != 0) return
        val chunk = t[9]?.let { u16le(it, 0) } ?: defaultChunk
        val index = le32(t[8]).toInt()
        if (packetType == 2) { photo = null; return }
        val from = index * chunk
        if (from >= bytes.size) {
            val crc = CRC32().apply { update(bytes) }.value
            fileSend(id, 0x22, 0x18, bytes.size.toLong(), tlv(4, le32(bytes.size.toLong())) + tlv(7, le32(crc)))
        } else {
            photo = Triple(id, bytes, chunk)
            fileSend(id, 0x22, 0x14, index.toLong(), bytes.copyOfRange(from, minOf(bytes.size, from + chunk)))
        }
    }

    private fun fileSend(sid: Int, cmd: Int, flag: Int, offset: Long, payload: ByteArray) {
        val l = link ?: return
        val f = byteArrayOf(0xFD.toByte(), sid.toByte(), cmd.toByte(), flag.toByte()) + le32(offset) + le16(payload.size) + payload
        main.post { l.notify(0xfff3, f + be16(crc16(f))) }
    }

    // ---------------- LX OTA on ff15 / ff14 ----------------

    private var otaSize = 0
    private var otaHash = ByteArray(4)

    private fun otaRequest(l: Link, d: ByteArray) {
        when (d[0].toInt()) {
            1 -> {
                otaSize = ByteBuffer.wrap(d, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
                otaHash = d.copyOfRange(5, 9)
                otaImage.reset()
                l.notify(0xff14, byteArrayOf(1, 0))
            }
            2 -> {
                otaImage.write(d, 5, d.size - 5)
                l.notify(0xff14, byteArrayOf(2) + le32(otaImage.size().toLong()))
            }
            3 -> {
                val image = otaImage.toByteArray()
                otaVerified = image.size == otaSize && MessageDigest.getInstance("MD5").digest(image).copyOf(4).contentEquals(otaHash)
                l.notify(0xff14, byteArrayOf(3, if (otaVerified) 0 else 1))
            }
        }
    }

    // ---------------- shared ----------------

    // Photos, videos and recordings in the media folder, by extension.
    private fun mediaCounts(): Triple<Int, Int, Int> {
        val files = mediaDir.listFiles()?.map { it.extension.lowercase() } ?: emptyList()
        return Triple(files.count { it in setOf("jpg", "jpeg", "png") }, files.count { it in setOf("mp4", "mov") },
            files.count { it in setOf("opus", "wav", "mp3", "aac") })
    }

    private fun opusPackets(pcm: ShortArray, size: Int): List<ByteArray> {
        val encoder = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        encoder.bitrate = size * 8 * 50
        encoder.useVBR = false
        val out = ByteArray(size)
        return (0 until pcm.size / FRAME).map { i ->
            val n = encoder.encode(pcm, i * FRAME, FRAME, out, 0, size)
            out.copyOf(n).copyOf(size)
        }
    }

    private fun tlvs(p: ByteArray): Map<Int, ByteArray> {
        val m = mutableMapOf<Int, ByteArray>()
        var i = if (p.isNotEmpty() && p[0].toInt() == 0) 1 else 0
        while (i + 2 <= p.size) {
            val n = p[i + 1].toInt() and 0xFF
            if (i + 2 + n > p.size) break
            m[p[i].toInt() and 0xFF] = p.copyOfRange(i + 2, i + 2 + n)
            i += 2 + n
        }
        return m
    }

    companion object {
        /**
         * The start's `device BK|LX <mac>` line. The phone's part first: its Bluetooth is on and it
         * has an ANDROID_ID, as a real phone has (Robolectric leaves both unset). Then the glasses
         * come in range with an empty media folder in a temporary directory.
         */
        fun comeInRange(platform: String, mac: String): Glasses {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            if (Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) == null) {
                Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(mac.hashCode().toLong()))
            }
            val media = java.nio.file.Files.createTempDirectory("glasses").toFile()
            return Glasses(Platform.valueOf(platform), mac, media).apply { start() }
        }

        const val WIFI_PASSWORD = "glasses1234"
        const val FTP_USER = "glasses"
        const val FTP_PASSWORD = "glasses"
        const val MEDIA_PATH = "/files"
        private const val FRAME = 320
        private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val WRITE_NR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY

        fun uuid16(id: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(id))
        private fun short(uuid: UUID) = (uuid.mostSignificantBits shr 32).toInt() and 0xFFFF

        private fun tlv(type: Int, v: ByteArray) = byteArrayOf(type.toByte(), v.size.toByte()) + v
        private fun be16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
        private fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
        private fun le32(v: Long) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.toInt()).array()
        private fun le32(b: ByteArray?) = b?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL } ?: 0L
        private fun u16be(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF shl 8) or (b[i + 1].toInt() and 0xFF)
        private fun u16le(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or (b[i + 1].toInt() and 0xFF shl 8)

        // CRC-8, poly 0x07, init 0
        fun crc8(data: ByteArray): Byte {
            var crc = 0
            for (b in data) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 0x80 != 0) (crc shl 1 xor 0x07) and 0xFF else crc shl 1 and 0xFF }
            }
            return crc.toByte()
        }

        // CRC-16/CCITT-FALSE, poly 0x1021, init 0xFFFF
        fun crc16(data: ByteArray): Int {
            var crc = 0xFFFF
            for (b in data) {
                crc = crc xor (b.toInt() and 0xFF shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1 xor 0x1021) and 0xFFFF else crc shl 1 and 0xFFFF }
            }
            return crc
        }
    }
}
