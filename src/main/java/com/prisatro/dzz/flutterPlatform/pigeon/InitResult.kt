/*
 * Holds an init outcome (ok, plus an optional code and message) and converts it to and from a
 * three-item positional list; equality and hashing both work on that list.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

/**
 * 初始化结果
 *
 * Generated class from Pigeon that represents data sent in messages.
 */
data class InitResult (
  val ok: Boolean,
  val code: String? = null,
  val message: String? = null
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): InitResult {
      // Index order must match toList; listOf(true, null, null) yields ok=true with no code or
      // message.
      val ok = pigeonVar_list[0] as Boolean
      val code = pigeonVar_list[1] as String?
      val message = pigeonVar_list[2] as String?
      return InitResult(ok, code, message)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      ok,
      code,
      message,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is InitResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
