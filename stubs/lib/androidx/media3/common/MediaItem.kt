// Replacement for androidx.media3's MediaItem (an Android library not served as a jar): the one
// thing AudioPlayer and QueueAudioPlayer put in it is the file's Uri.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri) {
    companion object {
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}
