package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.utils.DelayUtils

internal class InitCoreCallback(val onSuccess: (Int) -> Unit) : (Int) -> Unit {
    override fun invoke(state: Int) {
        // uSpace is given in seconds, the delay in milliseconds
        val uSpace = AppConfig.get().keyResult.uSpace ?: 10
        // A uSpace of 10 becomes a 10000 ms delay. A null uSpace falls back to 10.
        DelayUtils.instance.setDelay(uSpace * 1000L)
        // The delay is set before onSuccess runs, so the caller already sees the new value.
        onSuccess(state)
    }
}
