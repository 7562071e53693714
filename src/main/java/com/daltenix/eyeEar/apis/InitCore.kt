/*
 * Runs core initialization through CoreManager, wrapping onSuccess in InitCoreCallback so the
 * DelayUtils delay is set before onSuccess runs.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.cores.CoreManager
import com.daltenix.eyeEar.data.InitBody

internal suspend fun initCore(
    body: InitBody,
    onError: (String) -> Unit,
    onSuccess: (Int) -> Unit
) {
    CoreManager.get().init(body, InitCoreCallback(onSuccess), onError)
}
