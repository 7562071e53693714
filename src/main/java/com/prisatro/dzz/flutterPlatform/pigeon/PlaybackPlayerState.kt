package com.prisatro.dzz.flutterPlatform.pigeon

/** 播放器回调事件 */
// Generated class from Pigeon that represents data sent in messages.
enum class PlaybackPlayerState(val raw: Int) {
  PLAYING(0),
  STOPPED(1);

  companion object {
    /**
     * Unknown raw values map to null, so callers must handle that case.
     */
    fun ofRaw(raw: Int): PlaybackPlayerState? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
