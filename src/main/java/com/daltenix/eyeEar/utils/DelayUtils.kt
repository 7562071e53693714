package com.daltenix.eyeEar.utils

/**
 * The wait the service asks for between SDK starts (its uSpace, in seconds, set after init).
 */
class DelayUtils private constructor() {
    @Volatile
    private var delayMs = 0L

    fun setDelay(ms: Long) {
        delayMs = ms
    }

    companion object {
        val instance by lazy { DelayUtils() }

        /** Waits the delay set last; nothing before the first init in this process. */
        @JvmStatic
        fun delay() {
            if (instance.delayMs > 0) Thread.sleep(instance.delayMs)
        }
    }
}
