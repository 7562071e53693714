package com.prisatro.dzz.flutterPlatform.pigeon

/** 识别/翻译流状态 */
// Generated class from Pigeon that represents data sent in messages.
enum class AsrStreamStatus(val raw: Int) {
  SINGLE_RECOGNIZING(0),
  SINGLE_COMPLETED(1),
  ALL_COMPLETED(2),
  CANCEL(3);

  companion object {
    fun ofRaw(raw: Int): AsrStreamStatus? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
