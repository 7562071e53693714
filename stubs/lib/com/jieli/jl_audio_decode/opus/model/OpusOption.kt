// Stand-in for the JieLi audio-decode SDK (an Android library with native code, not served):
// the decoding options its callers set.
package com.jieli.jl_audio_decode.opus.model

class OpusOption {
    internal var hasHead = true
        private set
    internal var packetSize = 40
        private set

    fun setHasHead(hasHead: Boolean) {
        this.hasHead = hasHead
    }

    // bytes of each Opus packet in a headerless stream
    fun setPacketSize(packetSize: Int) {
        this.packetSize = packetSize
    }
}
