/*
 * Holds Opus capture settings: a sample rate of 16000 and a frame size of 20 by default.
 */
package com.qy.bluetooth.cmd.lanxun

class OPUSFormat {
    /**
     * OPUS音频采集的采样率
     */
    var sampleRate: Int = 16000
    /**
     * OPUS音频采集的帧大小
     */
    var frameSize: Int = 20
}
