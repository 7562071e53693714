/*
 * Reports a one-click login outcome as an optional phoneNumber, a OneClickLoginStatus and an
 * optional error, round-tripped through a three-item positional list; equality goes through
 * DzzOneClickLoginPigeonPigeonUtils rather than the AI utilities.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

/** 一键登录流程事件 */
// Generated class from Pigeon that represents data sent in messages.
data class OneClickLoginEvent(
  val phoneNumber: String? = null,
  val status: OneClickLoginStatus,
  /** 仅 FAILED 时使用 */
  val error: String? = null
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): OneClickLoginEvent {
      // phoneNumber and error accept null, but status at index 1 must be a non-null
      // OneClickLoginStatus.
      val phoneNumber = pigeonVar_list[0] as String?
      val status = pigeonVar_list[1] as OneClickLoginStatus
      val error = pigeonVar_list[2] as String?
      return OneClickLoginEvent(phoneNumber, status, error)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      phoneNumber,
      status,
      error,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is OneClickLoginEvent) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzOneClickLoginPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
