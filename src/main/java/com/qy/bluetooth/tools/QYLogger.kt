/*
 * Every public call goes through one private log method. That method writes to android.util.Log
 * when console output is on, then passes the same line to the listener if one is set.
 */
package com.qy.bluetooth.tools

import android.util.Log
import com.qy.bluetooth.interfaces.QYLogLevel
import com.qy.bluetooth.interfaces.QYLogOutputListener

/**
 * 蓝牙库日志：控制台输出可开关，另外总是交给监听者（如写日志文件）
 */
object QYLogger {
    /**
     * Volatile, so a change made on any thread is seen by the next log call.
     */
    @Volatile
    private var consoleEnabled = true

    @Volatile
    private var logListener: QYLogOutputListener? = null

    fun setConsoleEnabled(enabled: Boolean) {
        consoleEnabled = enabled
    }

    fun setLogListener(listener: QYLogOutputListener?) {
        logListener = listener
    }

    fun d(tag: String, msg: String) = log(QYLogLevel.Debug, tag, msg)

    fun i(tag: String, msg: String) = log(QYLogLevel.Info, tag, msg)

    fun w(tag: String, msg: String) = log(QYLogLevel.Warn, tag, msg)

    fun e(tag: String, msg: String) = log(QYLogLevel.Error, tag, msg)

    // Logging never throws into the Bluetooth code.
    private fun log(level: QYLogLevel, tag: String, msg: String) {
        try {
            if (consoleEnabled) {
                when (level) {
                    QYLogLevel.Debug -> Log.d(tag, msg)
                    QYLogLevel.Info -> Log.i(tag, msg)
                    QYLogLevel.Warn -> Log.w(tag, msg)
                    QYLogLevel.Error -> Log.e(tag, msg)
                }
            }
            // If Log throws, the listener misses this line, because both share the one try block.
            logListener?.onLog(level, tag, msg)
        } catch (_: Exception) {
        }
    }
}
