/*
 * Wraps a code, success flag, message and data; both helpers read data's status.
 */
package com.daltenix.eyeEar.data

data class MeetingSummary(
    val code: Int? = null,
    val success: Boolean? = null,
    val data: MeetingSummaryData? = null,
    val message: String? = null
) {
    // 是否生成中
    fun isLoading(): Boolean {
        // A null data or success makes this false rather than throwing.
        return code == 0 && success == true && data?.status == 1
    }

    // 是否生成成功
    fun isSuccess(): Boolean {
        return code == 0 && success == true && data?.status == 2
    }
}
