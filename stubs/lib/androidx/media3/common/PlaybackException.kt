// Replacement for androidx.media3's PlaybackException (an Android library not served as a jar):
// the error a player reports to its listeners, here with android.media.MediaPlayer's codes.
package androidx.media3.common

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause)
