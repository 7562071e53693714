package com.prisatro.dzz.flutterPlatform.pigeon

/** 音频输出目标 */
// Generated class from Pigeon that represents data sent in messages.
enum class PlaybackAudioOutputTarget(val raw: Int) {
  PHONE(0),
  DEVICE(1);

  companion object {
    /**
     * Any raw value other than 0 or 1 returns null.
     */
    fun ofRaw(raw: Int): PlaybackAudioOutputTarget? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
