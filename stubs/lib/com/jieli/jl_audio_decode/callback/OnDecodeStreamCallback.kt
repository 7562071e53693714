// Stand-in for the JieLi audio-decode SDK (an Android library with native code, not served):
// the stream decoding callback, as QYAudioCodecManager uses it.
package com.jieli.jl_audio_decode.callback

interface OnDecodeStreamCallback {
    fun onStart()

    // 16-bit little-endian PCM decoded from one packet
    fun onDecodeStream(audioData: ByteArray?)

    fun onComplete(p: String?)

    fun onError(code: Int, msg: String?)
}
