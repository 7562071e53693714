// Replacement for androidx.media3's ExoPlayer (an Android library not served as a jar): a Player
// on the framework's android.media.MediaPlayer. prepare() loads the item asynchronously, play()
// starts it once ready, and the listeners hear BUFFERING, READY, ENDED, IDLE (after stop) and
// errors on the thread that built the player.
package androidx.media3.exoplayer

import android.content.Context
import android.media.MediaPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

interface ExoPlayer : Player {
    class Builder(private val context: Context) {
        fun build(): ExoPlayer = MediaPlayerExoPlayer(context.applicationContext ?: context)
    }
}

private class MediaPlayerExoPlayer(private val context: Context) : ExoPlayer {
    private val mediaPlayer = MediaPlayer()
    private val listeners = mutableListOf<Player.Listener>()
    private var item: MediaItem? = null
    private var state = Player.STATE_IDLE
    private var playWhenReady = false
    private var released = false

    override val isPlaying: Boolean
        get() = !released && state == Player.STATE_READY && mediaPlayer.isPlaying
    override val isLoading: Boolean
        get() = state == Player.STATE_BUFFERING

    override fun setMediaItem(mediaItem: MediaItem) {
        item = mediaItem
    }

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun prepare() {
        val uri = item?.uri ?: return
        mediaPlayer.setOnPreparedListener {
            moveTo(Player.STATE_READY)
            if (playWhenReady) it.start()
        }
        mediaPlayer.setOnCompletionListener { moveTo(Player.STATE_ENDED) }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            fail(PlaybackException("MediaPlayer error what=$what extra=$extra", null, what))
            true
        }
        try {
            mediaPlayer.setDataSource(context, uri)
            moveTo(Player.STATE_BUFFERING)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            fail(PlaybackException(e.message, e, 0))
        }
    }

    override fun play() {
        playWhenReady = true
        if (state == Player.STATE_READY && !mediaPlayer.isPlaying) mediaPlayer.start()
    }

    override fun stop() {
        if (released) return
        playWhenReady = false
        mediaPlayer.reset()
        moveTo(Player.STATE_IDLE)
    }

    override fun release() {
        if (released) return
        released = true
        listeners.clear()
        mediaPlayer.release()
    }

    private fun moveTo(newState: Int) {
        if (released || state == newState) return
        state = newState
        listeners.toList().forEach { it.onPlaybackStateChanged(newState) }
    }

    private fun fail(error: PlaybackException) {
        if (released) return
        listeners.toList().forEach { it.onPlayerError(error) }
        moveTo(Player.STATE_IDLE)
    }
}
