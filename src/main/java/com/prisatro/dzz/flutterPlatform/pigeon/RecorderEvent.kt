/*
 * Reports a recorder state code with an optional session id and message, and converts to and from
 * a list ordered sessionId, state, message.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

data class RecorderEvent (
  val sessionId: String? = null,
  val state: Long,
  val message: String? = null
)
 {
  fun toList(): List<Any?> {
    return listOf(
      sessionId,
      state,
      message,
    )
  }
  companion object {
    /**
     * Index 1 must hold a non-null Long because state is required, so a null or another type there
     * makes the cast throw.
     */
    fun fromList(pigeonVar_list: List<Any?>): RecorderEvent {
      val sessionId = pigeonVar_list[0] as String?
      val state = pigeonVar_list[1] as Long
      val message = pigeonVar_list[2] as String?
      return RecorderEvent(sessionId, state, message)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is RecorderEvent) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAudioPigeonPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
