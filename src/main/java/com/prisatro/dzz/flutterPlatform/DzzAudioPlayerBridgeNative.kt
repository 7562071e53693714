/*
 * Dart drives playback through the pigeon host API and hears back through the Flutter API made in
 * register. startPlayback stops any current sound, reads the whole WAV into memory, picks an
 * output and gives a streaming AudioTrack to a Playback thread. That thread feeds the track in
 * chunks, waits for the playhead to reach the end and releases it. The volatile playback field
 * names the one current player, and every event is posted to the main thread.
 */
package com.prisatro.dzz.flutterPlatform

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAudioPlayerFlutterApi
import com.prisatro.dzz.flutterPlatform.pigeon.DzzAudioPlayerHostApi
import com.prisatro.dzz.flutterPlatform.pigeon.PlaybackAudioOutputTarget
import com.prisatro.dzz.flutterPlatform.pigeon.PlaybackPlayerState
import com.prisatro.dzz.flutterPlatform.pigeon.PlayerEvent
import com.prisatro.dzz.flutterPlatform.pigeon.StartPlaybackRequest
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Plays a 16-bit PCM WAV file (such as the dzz_tts answers) on the phone's speaker or on the
 * glasses' Bluetooth output, and reports PLAYING, then STOPPED with the position reached.
 */
object DzzAudioPlayerBridgeNative : DzzAudioPlayerHostApi {
    private const val TAG = "DzzAudioPlayerBridge"
    /**
     * Bytes fed to the track per write, and the floor of its buffer; for 16 kHz mono this is 1600
     * frames, or 100 ms of sound.
     */
    private const val WRITE_CHUNK_BYTES = 3200

    private val mainHandler = Handler(Looper.getMainLooper())
    private var flutterApi: DzzAudioPlayerFlutterApi? = null
    private lateinit var appContext: Context
    @Volatile private var playback: Playback? = null

    /**
     * The first listed output of any of these types counts as the glasses.
     */
    private val deviceOutputTypes = setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    )

    @JvmStatic
    fun register(binaryMessenger: BinaryMessenger, context: Context) {
        appContext = context
        flutterApi = DzzAudioPlayerFlutterApi(binaryMessenger)
        DzzAudioPlayerHostApi.setUp(binaryMessenger, this)
    }

    override fun startPlayback(request: StartPlaybackRequest): Boolean {
        // Only one track plays at a time, and the old one's STOPPED is emitted first.
        stopPlayback()
        val wav = try {
            Wav.read(File(request.path))
        } catch (e: Exception) {
            Log.w(TAG, "startPlayback: ${e.message}")
            // An unreadable or unsupported file is reported as STOPPED at 0 with the reason, and
            // no track is made.
            emit(PlaybackPlayerState.STOPPED, 0L, e.message)
            return false
        }
        // With no AudioManager the list is empty, so DEVICE fails and PHONE falls back to the
        // default route.
        val outputs = appContext.getSystemService(AudioManager::class.java)?.getDevices(AudioManager.GET_DEVICES_OUTPUTS).orEmpty()
        // The phone plays on its speaker (or its default route when none is listed); the glasses
        // need their Bluetooth output connected.
        val device = when (request.outputTarget) {
            PlaybackAudioOutputTarget.DEVICE -> outputs.firstOrNull { it.type in deviceOutputTypes }
                ?: return false.also { emit(PlaybackPlayerState.STOPPED, 0L, "device audio output not connected") }
            PlaybackAudioOutputTarget.PHONE -> outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            null -> null
        }
        val channelMask = if (wav.channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(wav.sampleRate)
                    .setChannelMask(channelMask)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(wav.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT), WRITE_CHUNK_BYTES))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track.preferredDevice = device
        // The field is set before the thread starts, so the thread's identity check at its end
        // sees itself.
        Playback(track, wav).also { playback = it }.start()
        return true
    }

    override fun stopPlayback(): Boolean {
        val current = playback ?: return false
        // Cleared first, so this thread's end leaves alone whatever playback follows.
        playback = null
        current.stopped = true
        // The worker may already have released the track; the IllegalStateException that pause
        // then throws is swallowed.
        runCatching {
            current.track.pause()
            current.track.flush()
        }
        // Waits for the worker so this playback's STOPPED comes before a following PLAYING.
        current.join(1000)
        return true
    }

    private fun emit(state: PlaybackPlayerState, positionMs: Long?, message: String?) {
        // FlutterApi calls must be made on the platform thread; the empty callback ignores Dart's
        // reply.
        mainHandler.post { flutterApi?.onPlayerEvent(PlayerEvent(state, positionMs, message)) { } }
    }

    private class Playback(val track: AudioTrack, val wav: Wav) : Thread("dzz-audio-player") {
        @Volatile var stopped = false

        override fun run() {
            val frameBytes = wav.channels * 2
            val totalFrames = wav.pcm.size / frameBytes
            var error: String? = null
            try {
                track.play()
                emit(PlaybackPlayerState.PLAYING, 0L, null)
                var offset = 0
                // write may take fewer bytes than offered, so offset moves by what it actually
                // took.
                while (!stopped && offset < wav.pcm.size) {
                    val written = track.write(wav.pcm, offset, minOf(WRITE_CHUNK_BYTES, wav.pcm.size - offset))
                    if (written < 0) throw IllegalStateException("AudioTrack.write failed: $written")
                    offset += written
                }
                // The last chunks are still buffered after writing. Polling the playhead every 10
                // ms holds back STOPPED until they have been heard.
                while (!stopped && track.playbackHeadPosition < totalFrames) sleep(10)
            } catch (e: Exception) {
                error = e.message ?: e.javaClass.simpleName
            }
            // Frames played are turned into milliseconds and clamped to the file: 24000 frames at
            // 16000 Hz gives 1500 ms.
            val positionMs = minOf(track.playbackHeadPosition, totalFrames) * 1000L / wav.sampleRate
            track.release()
            // If stopPlayback or a newer start has replaced this playback, the field is left
            // alone.
            if (playback === this) playback = null
            emit(PlaybackPlayerState.STOPPED, positionMs, error ?: if (stopped) "stopped" else "completed")
        }
    }

    /** The PCM of a 16-bit PCM WAV file with its rate and channels. */
    private class Wav(val sampleRate: Int, val channels: Int, val pcm: ByteArray) {
        companion object {
            fun read(file: File): Wav {
                val bytes = file.readBytes()
                val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                // A WAV starts with RIFF at byte 0 and WAVE at byte 8, and its chunks follow from
                // byte 12.
                require(bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                    String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE") { "not a WAV file: ${file.path}" }
                var pos = 12
                var format: IntArray? = null
                while (pos + 8 <= bytes.size) {
                    val id = String(bytes, pos, 4, Charsets.US_ASCII)
                    // Each chunk has an 8-byte header, with 4 bytes of id and a little-endian
                    // size, followed by its body.
                    val size = buf.getInt(pos + 4)
                    val body = pos + 8
                    if (id == "fmt ") {
                        // audio format, channels, sample rate, bits per sample
                        format = intArrayOf(buf.getShort(body).toInt(), buf.getShort(body + 2).toInt(), buf.getInt(body + 4), buf.getShort(body + 14).toInt())
                    } else if (id == "data") {
                        val (audioFormat, channels, rate, bits) = requireNotNull(format) { "WAV data before its format: ${file.path}" }
                        // Only uncompressed PCM (format 1) at 16 bits, in mono or stereo, is
                        // played.
                        require(audioFormat == 1 && bits == 16 && channels in 1..2) { "unsupported WAV format: ${file.path}" }
                        // A data size past the end of the file is cut to what is there: size 1000
                        // with 600 bytes left copies 600.
                        return Wav(rate, channels, bytes.copyOfRange(body, minOf(body + size, bytes.size)))
                    }
                    // Chunk bodies are padded to an even length, so after a 15-byte body the next
                    // header starts 16 bytes on.
                    pos = body + size + (size and 1)
                }
                throw IllegalArgumentException("WAV without data: ${file.path}")
            }
        }
    }
}
