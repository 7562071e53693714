/*
 * Holds one speech recognition request and converts it to and from a two-element positional list;
 * equality and the hash code are both computed from that list.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

/** 语音识别请求 */
// Generated class from Pigeon that represents data sent in messages.
data class AsrRequest (
  val qid: String,
  val language: String
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): AsrRequest {
      // The index order must match toList, and a missing, null or non-String entry throws.
      val qid = pigeonVar_list[0] as String
      val language = pigeonVar_list[1] as String
      return AsrRequest(qid, language)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      qid,
      language,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is AsrRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
