/*
 * Asks for a recording session with an optional session id and input source code, and converts to
 * and from a two-element list in that order.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

data class RecordingSessionRequest (
  val sessionId: String? = null,
  val inputSource: Long? = null
)
 {
  fun toList(): List<Any?> {
    return listOf(
      sessionId,
      inputSource,
    )
  }
  companion object {
    /**
     * Both casts accept null, so only a short list or a wrong element type makes this throw.
     */
    fun fromList(pigeonVar_list: List<Any?>): RecordingSessionRequest {
      val sessionId = pigeonVar_list[0] as String?
      val inputSource = pigeonVar_list[1] as Long?
      return RecordingSessionRequest(sessionId, inputSource)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is RecordingSessionRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAudioPigeonPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
