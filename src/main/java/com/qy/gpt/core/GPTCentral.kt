package com.qy.gpt.core

import com.qy.commonutils.common.LogUtils

/**
 * Items are joined with spaces, so ECLog("a", 1) logs "GPTCentral a 1".
 */
internal fun ECLog(vararg items: Any) { LogUtils.d("GPTCentral ${items.joinToString(" ")}") }
internal fun ECELog(vararg items: Any) { LogUtils.e("GPTCentral err ${items.joinToString(" ")}") }
