/*
 * Holds a playback state with an optional position in milliseconds and an optional message. It
 * converts to and from a positional list, so toList and fromList must keep the same order, and
 * equality and hashing both work on that list.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

data class PlayerEvent (
  val state: PlaybackPlayerState,
  val positionMs: Long? = null,
  val message: String? = null
)
 {
  fun toList(): List<Any?> {
    return listOf(
      state,
      positionMs,
      message,
    )
  }
  companion object {
    /**
     * Throws if the list has fewer than three elements or an element has the wrong type.
     */
    fun fromList(pigeonVar_list: List<Any?>): PlayerEvent {
      val state = pigeonVar_list[0] as PlaybackPlayerState
      val positionMs = pigeonVar_list[1] as Long?
      val message = pigeonVar_list[2] as String?
      return PlayerEvent(state, positionMs, message)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PlayerEvent) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAudioPigeonPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
