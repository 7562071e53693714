/*
 * Carries the qid and ttsPath of a finished speech request as a two-element positional list.
 * fromList reads indices 0 and 1 in the order that toList writes them, and equality and hashing
 * both work on that list.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

data class TtsResult (
  val qid: String,
  val ttsPath: String
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): TtsResult {
      val qid = pigeonVar_list[0] as String
      val ttsPath = pigeonVar_list[1] as String
      return TtsResult(qid, ttsPath)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      qid,
      ttsPath,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is TtsResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
