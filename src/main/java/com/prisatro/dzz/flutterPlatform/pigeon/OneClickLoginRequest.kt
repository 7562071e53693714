/*
 * Wraps a one-click login request's single scene string, converting it to and from a one-item
 * list; equality and hashing compare that list.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

/** 一键登录请求 */
// Generated class from Pigeon that represents data sent in messages.
data class OneClickLoginRequest(
  val scene: String
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): OneClickLoginRequest {
      // A null or missing first item throws rather than yielding a request.
      val scene = pigeonVar_list[0] as String
      return OneClickLoginRequest(scene)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      scene,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is OneClickLoginRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzOneClickLoginPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
