// Replacement for androidx.media3's Player (an Android library not served as a jar): the states,
// the listener and the calls AudioPlayer and QueueAudioPlayer make.
package androidx.media3.common

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    val isPlaying: Boolean
    val isLoading: Boolean

    fun setMediaItem(mediaItem: MediaItem)
    fun addListener(listener: Listener)
    fun prepare()
    fun play()
    fun stop()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
