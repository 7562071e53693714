package audio

/**
 * Resampler to targetRate (Hz) for the session's audio; the session only creates it.
 */
class AudioResampler(val targetRate: Double)
