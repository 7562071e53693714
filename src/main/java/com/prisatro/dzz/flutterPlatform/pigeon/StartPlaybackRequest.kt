/*
 * Describes a playback start with a required path and format code and an optional output target,
 * and converts to and from a three-element list.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

data class StartPlaybackRequest (
  val path: String,
  val format: Long,
  val outputTarget: PlaybackAudioOutputTarget? = null
)
 {
  /**
   * outputTarget goes into the list as the object itself and is not flattened into its fields.
   */
  fun toList(): List<Any?> {
    return listOf(
      path,
      format,
      outputTarget,
    )
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): StartPlaybackRequest {
      val path = pigeonVar_list[0] as String
      val format = pigeonVar_list[1] as Long
      // A null element here leaves the target unset.
      val outputTarget = pigeonVar_list[2] as PlaybackAudioOutputTarget?
      return StartPlaybackRequest(path, format, outputTarget)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is StartPlaybackRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAudioPigeonPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
