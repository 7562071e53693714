/*
 * Pairs a vcn value, defaulting to x2_catherine, with a default audio-format settings object.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationTTS @JvmOverloads constructor(val vcn: String? = "x2_catherine", val tts_results: SimultaneousInterpretationTTSResult? = SimultaneousInterpretationTTSResult())
