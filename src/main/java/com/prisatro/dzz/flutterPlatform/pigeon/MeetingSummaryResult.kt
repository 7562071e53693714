/*
 * Carries one meeting summary callback (qid, the resultTxt and resultMind strings, and a
 * MeetingSummaryStatus) packed to and from a four-item positional list whose order fromList and
 * toList share; equals and hashCode work on that list.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

/** 会议摘结果回调 */
// Generated class from Pigeon that represents data sent in messages.
data class MeetingSummaryResult(
  val qid: String,
  val resultTxt: String,
  val resultMind: String,
  val status: MeetingSummaryStatus
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): MeetingSummaryResult {
      val qid = pigeonVar_list[0] as String
      val resultTxt = pigeonVar_list[1] as String
      val resultMind = pigeonVar_list[2] as String
      // Slot 3 must already hold a MeetingSummaryStatus instance; a raw Int there fails the cast.
      val status = pigeonVar_list[3] as MeetingSummaryStatus
      return MeetingSummaryResult(qid, resultTxt, resultMind, status)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      qid,
      resultTxt,
      resultMind,
      status,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is MeetingSummaryResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
