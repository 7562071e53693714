// Stand-in for the JieLi audio-decode SDK (an Android library with native code, not served):
// the file decoding callback, as QYOpusCodec uses it.
package com.jieli.jl_audio_decode.callback

interface OnStateCallback {
    fun onStart()

    // path of the PCM file written
    fun onComplete(pcmPath: String?)

    fun onError(code: Int, msg: String?)
}
