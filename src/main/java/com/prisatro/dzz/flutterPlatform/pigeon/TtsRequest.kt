/*
 * Carries a text-to-speech request over the Pigeon channel as a positional list of qid, text,
 * language and an optional voice; fromList must read the indices in the same order that toList
 * writes them.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

data class TtsRequest (
  val qid: String,
  val text: String,
  val language: String,
  val voice: String? = null
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): TtsRequest {
      val qid = pigeonVar_list[0] as String
      val text = pigeonVar_list[1] as String
      val language = pigeonVar_list[2] as String
      val voice = pigeonVar_list[3] as String?
      return TtsRequest(qid, text, language, voice)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      qid,
      text,
      language,
      voice,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is TtsRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    // Equality compares the list forms with deepEquals, and hashCode hashes the same list, so
    // equal requests always hash alike.
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()
}
