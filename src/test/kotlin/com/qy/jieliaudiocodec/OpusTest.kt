/*
 * Robolectric tests that send a one-second 440 Hz tone through three audio paths and check the
 * decoded PCM against it. The paths are an LX device streaming Opus after startOPUS, a BK device's
 * voice stream, and a Concentus-encoded Opus file that QYOpusCodec decodes to WAV. Each test gets
 * a fresh GlassesLink, which is closed after it.
 */
package com.qy.jieliaudiocodec

import com.qy.bluetooth.GlassesLink
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.objects.QYAudioRecorderStatus
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Glasses
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class OpusTest {
    private val link = GlassesLink()
    // One second of a 440 Hz tone at 16 kHz.
    private val tone = ShortArray(16000) { (8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }

    @After
    fun tearDown() = link.close()

    // How closely decoded PCM follows the tone, at the best lag (the codec delays a few ms).
    private fun similarity(pcm: ByteArray): Double {
        val s = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        // Normalised cross-correlation of samples 2000 to 11999 at lags 0 to 399 (up to 25 ms at
        // 16 kHz), keeping the best lag; 1.0 means the same shape at any volume. It needs at least
        // 12399 decoded samples.
        return (0 until 400).maxOf { lag ->
            var dot = 0.0; var a = 0.0; var b = 0.0
            for (i in 2000 until 12000) {
                dot += tone[i] * s[i + lag].toDouble(); a += tone[i].toDouble() * tone[i]; b += s[i + lag].toDouble() * s[i + lag]
            }
            dot / sqrt(a * b)
        }
    }

    @Test
    fun lxOpusStreamDecodesToPcm() {
        val glasses = link.connect(Glasses.Platform.LX)
        glasses.microphone = tone
        BluetoothSendHub.startOPUS()
        link.idle(1500)

        assertEquals(QYAudioRecorderStatus.Recording, link.last<QYAudioRecorderStatus>("record"))
        // 50 frames of 640 bytes, each 320 samples or 20 ms at 16 kHz, which is the whole second
        // of tone.
        assertEquals(50 * 640, link.pcm.size())
        assertTrue(similarity(link.pcm.toByteArray()) > 0.9)
    }

    @Test
    fun bkVoiceStreamDecodesToPcmUntilStop() {
        val glasses = link.connect(Glasses.Platform.BK)
        glasses.speak(tone)
        link.idle(1500)

        assertEquals(QYAudioRecorderStatus.Stop, link.last<QYAudioRecorderStatus>("record"))
        assertEquals(true, link.last<Boolean>("decoded"))
        assertTrue(similarity(link.pcm.toByteArray()) > 0.9)
    }

    @Test
    fun opusFileDecodesToWav() {
        // 16 kbit/s constant bitrate over 20 ms frames gives 16000 × 0.02 / 8 = 40 bytes a packet,
        // the size of the buffer.
        val encoder = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { bitrate = 16000; useVBR = false }
        val packet = ByteArray(40)
        val opus = File(link.dir, "rec.opus")
        opus.outputStream().use { out ->
            for (i in 0 until 50) out.write(packet, 0, encoder.encode(tone, i * 320, 320, packet, 0, 40))
        }
        // This stays "none" unless the callback has run by the time decodeOpusToWAV returns, and
        // the next line relies on that.
        var wav: String? = "none"
        QYOpusCodec.decodeOpusToWAV(opus.path) { wav = it }

        val bytes = File(wav!!).readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        // Bytes 24 to 27 of the 44-byte WAV header hold the sample rate.
        assertEquals(16000, ByteBuffer.wrap(bytes, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        assertEquals(50 * 640, bytes.size - 44)
        assertTrue(similarity(bytes.copyOfRange(44, bytes.size)) > 0.9)
        assertTrue(!File(link.dir, "rec.pcm").exists())
    }
}
