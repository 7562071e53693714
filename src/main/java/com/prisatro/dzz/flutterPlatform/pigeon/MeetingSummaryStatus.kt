package com.prisatro.dzz.flutterPlatform.pigeon

/** 摘要状态 */
// Generated class from Pigeon that represents data sent in messages.
enum class MeetingSummaryStatus(val raw: Int) {
  RESERVED0(0),
  PROCESSING(1),
  SUCCESS(2),
  FAILED(3);

  companion object {
    /**
     * An unknown raw value returns null instead of throwing.
     */
    fun ofRaw(raw: Int): MeetingSummaryStatus? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
