package com.qy.commonutils.common

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.Utils

/**
 * Holds the application context for the helpers that have none of their own. MainActivity calls
 * setApplication first thing in onCreate; reading context before that throws.
 */
object ContextHolder {
    lateinit var context: Context
        private set

    fun setApplication(context: Context) {
        // An Activity may be passed in, so only its application context is kept.
        this.context = context.applicationContext
        // blankj's utilities (PathUtils, AppUtils, NetworkUtils, ...) read the same application.
        Utils.init(this.context as Application)
    }
}
