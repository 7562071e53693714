/*
 * Holds one streamed recognition update (session id, status, text, offset, duration) and converts
 * it to and from a five-element positional list in that order; equality and hashing go through the
 * same list.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

/** 语音识别流式事件 */
// Generated class from Pigeon that represents data sent in messages.
data class AsrStreamEvent (
  val qid: String,
  val status: AsrStreamStatus,
  val text: String,
  val offset: Long,
  val duration: Long
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): AsrStreamEvent {
      val qid = pigeonVar_list[0] as String
      // The codec has already turned the status into the enum through its tag 129 branch while
      // reading the nested list, so a plain cast is enough here.
      val status = pigeonVar_list[1] as AsrStreamStatus
      val text = pigeonVar_list[2] as String
      val offset = pigeonVar_list[3] as Long
      val duration = pigeonVar_list[4] as Long
      return AsrStreamEvent(qid, status, text, offset, duration)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      qid,
      status,
      text,
      offset,
      duration,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is AsrStreamEvent) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
