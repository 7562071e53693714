/*
 * A Pigeon message data class carrying a mac and a channel string; it converts to and from a
 * positional list for the codec, and equality compares those lists.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

/** 初始化请求 */
// Generated class from Pigeon that represents data sent in messages.
data class InitRequest (
  val mac: String,
  val channel: String
) {
  companion object {
    /**
     * Expects mac at index 0 and channel at index 1, both non-null Strings; a shorter list or
     * another type throws.
     */
    fun fromList(pigeonVar_list: List<Any?>): InitRequest {
      val mac = pigeonVar_list[0] as String
      val channel = pigeonVar_list[1] as String
      return InitRequest(mac, channel)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      mac,
      channel,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is InitRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
