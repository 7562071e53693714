package com.prisatro.dzz.flutterPlatform.pigeon

/** 一键登录流程状态 */
// Generated class from Pigeon that represents data sent in messages.
enum class OneClickLoginStatus(val raw: Int) {
  SUCCESS(0),
  FAILED(1);

  companion object {
    /**
     * Raw values start at 0 with SUCCESS, and unknown values return null.
     */
    fun ofRaw(raw: Int): OneClickLoginStatus? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
