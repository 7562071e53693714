/*
 * Describes audio output format; defaults are raw encoding, 16000 sample rate, one channel, 16-bit
 * depth.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationTTSResult @JvmOverloads constructor(val encoding:String? = "raw", val sample_rate: Int? = 16000, val channels: Int? = 1, val bit_depth: Int? = 16)
