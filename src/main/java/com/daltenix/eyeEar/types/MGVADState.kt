/*
 * Voice activity detection states, coded 0 to 2 from no speech through end.
 */
package com.daltenix.eyeEar.types

sealed class MGVADState(val state: Int) {
    object MGVADStateSpeechNone : MGVADState(0)       // 无语音活动
    object MGVADStateSpeechStart : MGVADState(1)   // 语音活动开始
    object MGVADStateSpeechEnd : MGVADState(2)     // 语音活动结束
}
