/*
 * Receives decoded PCM chunks, then a completion signal, from the stream decoder.
 */
package com.qy.jieliaudiocodec

interface QYAudioCodecDelegate {
    fun onRecordDecodePCMData(audioData: ByteArray)

    fun onRecordDecodeComplete()
}
