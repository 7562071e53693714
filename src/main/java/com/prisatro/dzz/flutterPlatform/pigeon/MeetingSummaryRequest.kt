/*
 * Carries a meeting summary request made of four non-null strings, converted to and from a
 * positional list in the order qid, templateId, language, text; equals and hashCode compare that
 * list rather than the fields directly.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

/** 会议摘要请求 */
// Generated class from Pigeon that represents data sent in messages.
data class MeetingSummaryRequest(
  val qid: String,
  val templateId: String,
  val language: String,
  /** 会议Json文本 */
  val text: String
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): MeetingSummaryRequest {
      // Every slot is cast to a non-null String, so a null entry or a list shorter than four
      // throws instead of building a request.
      val qid = pigeonVar_list[0] as String
      val templateId = pigeonVar_list[1] as String
      val language = pigeonVar_list[2] as String
      val text = pigeonVar_list[3] as String
      return MeetingSummaryRequest(qid, templateId, language, text)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      qid,
      templateId,
      language,
      text,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is MeetingSummaryRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
