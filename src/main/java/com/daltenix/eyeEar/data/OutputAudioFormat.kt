/*
 * Fixes the set of audio output formats, each carrying its type string.
 */
package com.daltenix.eyeEar.data

sealed class OutputAudioFormat(val type: String) {
    object opus : OutputAudioFormat("opus")
    object pcm : OutputAudioFormat("pcm")
    /**
     * The type string differs from the object name: pcmRaw carries pcm_raw.
     */
    object pcmRaw : OutputAudioFormat("pcm_raw")
}
