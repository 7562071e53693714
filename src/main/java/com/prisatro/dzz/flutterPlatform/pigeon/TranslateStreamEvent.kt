/*
 * Carries one streamed translation update for a qid: optional sourceText, targetText and ttsPath,
 * a sequence index, a status and both language codes. It converts to and from an eight-element
 * list whose index order must match in toList and fromList, and equality and hashing use that
 * list.
 */
package com.prisatro.dzz.flutterPlatform.pigeon

data class TranslateStreamEvent (
  val qid: String,
  val sourceText: String? = null,
  val targetText: String? = null,
  val ttsPath: String? = null,
  val index: Long,
  val status: AsrStreamStatus,
  val sourceLanguage: String,
  val targetLanguage: String
)
 {
  fun toList(): List<Any?> {
    return listOf(
      qid,
      sourceText,
      targetText,
      ttsPath,
      index,
      status,
      sourceLanguage,
      targetLanguage,
    )
  }
  companion object {
    /**
     * Only indices 1 to 3 may be null, and the other five casts throw on null or a wrong type.
     */
    fun fromList(pigeonVar_list: List<Any?>): TranslateStreamEvent {
      val qid = pigeonVar_list[0] as String
      val sourceText = pigeonVar_list[1] as String?
      val targetText = pigeonVar_list[2] as String?
      val ttsPath = pigeonVar_list[3] as String?
      val index = pigeonVar_list[4] as Long
      val status = pigeonVar_list[5] as AsrStreamStatus
      val sourceLanguage = pigeonVar_list[6] as String
      val targetLanguage = pigeonVar_list[7] as String
      return TranslateStreamEvent(qid, sourceText, targetText, ttsPath, index, status, sourceLanguage, targetLanguage)
    }
  }
  override fun equals(other: Any?): Boolean {
    if (other !is TranslateStreamEvent) {
      return false
    }
    if (this === other) {
      return true
    }
    return DzzAiPigeonPigeonUtils.deepEquals(toList(), other.toList())
  }

  override fun hashCode(): Int = toList().hashCode()
}
