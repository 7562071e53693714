/*
 * Numeric status codes, with a lookup that maps an int back to its constant.
 */
package com.qy.jieliaudiocodec

enum class QYAudioCodecStatus(val value: Int) {
    Idle(0), Start(1), Stop(2), Recording(3);

    companion object {
        /**
         * Unknown values fall back to Idle; for example, getObject(7) returns Idle.
         */
        fun getObject(value: Int): QYAudioCodecStatus {
            return when (value) {
                Idle.value -> Idle
                Start.value -> Start
                Stop.value -> Stop
                Recording.value -> Recording
                else -> Idle

            }
        }
    }
}
