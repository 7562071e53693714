/*
 * Audio input modes, each identified by an integer code for the selected mode.
 */
package com.daltenix.eyeEar.types

sealed class MGAudioInputMode(val type: Int) {
    object MGAudioInputModeManual : MGAudioInputMode(1)       // 手动模式
    object MGAudioInputModeContinuous : MGAudioInputMode(2)   // 连续模式
}
