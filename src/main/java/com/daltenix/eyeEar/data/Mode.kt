/*
 * Offers tryCatch, which runs a block and hands any thrown Exception to onError, by default
 * printing its stack trace, plus three failure-code constants.
 */
package com.daltenix.eyeEar.data

fun tryCatch(onError: (Exception) -> Unit = { it.printStackTrace() }, block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        onError(e)
    }
}

const val FAIL_CODE_90000 = 90000
const val FAIL_CODE_90001 = 90001
const val FAIL_CODE_90002 = 90002
