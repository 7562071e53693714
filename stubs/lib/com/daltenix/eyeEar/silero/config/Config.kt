// Stand-in for the Silero VAD settings (com.daltenix.eyeEar.silero.config); see VadBuilder.
package com.daltenix.eyeEar.silero.config

enum class SampleRate(val hz: Int) { SAMPLE_RATE_8K(8000), SAMPLE_RATE_16K(16000) }

enum class FrameSize(val samples: Int) { FRAME_SIZE_256(256), FRAME_SIZE_512(512) }

/** A more aggressive mode needs louder audio before it calls a frame speech. */
enum class VadMode(val rmsFloor: Double) { NORMAL(500.0), AGGRESSIVE(900.0) }
