/*
 * Starts a translation for a qid from a source language to a target language with an optional
 * voice, and converts to and from a four-element list in declaration order.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

data class TranslateStartRequest (
  val qid: String,
  val sourceLanguage: String,
  val targetLanguage: String,
  val voice: String? = null
)
 {
  fun toList(): List<Any?> {
    return listOf(
      qid,
      sourceLanguage,
      targetLanguage,
      voice,
    )
  }
  companion object {
    /**
     * Indices 0 to 2 must be non-null strings, and only voice at index 3 may be null.
     */
    fun fromList(pigeonVar_list: List<Any?>): TranslateStartRequest {
      val qid = pigeonVar_list[0] as String
      val sourceLanguage = pigeonVar_list[1] as String
      val targetLanguage = pigeonVar_list[2] as String
      val voice = pigeonVar_list[3] as String?
      return TranslateStartRequest(qid, sourceLanguage, targetLanguage, voice)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is TranslateStartRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    // Compares the two list forms with the DzzAiPigeonPigeonUtils helper.
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
