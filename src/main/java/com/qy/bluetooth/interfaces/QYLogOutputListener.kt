/*
 * Receives each QYLogger line, whether or not console output is on.
 */
package com.qy.bluetooth.interfaces

/**
 * 日志输出监听
 */
interface QYLogOutputListener {
    fun onLog(level: QYLogLevel, tag: String, msg: String)
}
