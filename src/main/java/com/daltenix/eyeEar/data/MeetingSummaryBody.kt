/*
 * Holds optional templateId, reqTxt and lang fields, all null by default.
 */
package com.daltenix.eyeEar.data

data class MeetingSummaryBody(
    val templateId: Int?=null,
    val reqTxt: String?=null,
    val lang: String?=null
)
