/*
 * Writes BLE log lines to a text file under the app's external files directory. The file is named
 * by this listener's creation time, so each instance starts a new file with a header line. Each
 * onLog call stamps its line to the millisecond and appends it.
 */
package com.qy.bluetooth.tools

import android.content.Context
import com.qy.bluetooth.interfaces.QYLogLevel
import com.qy.bluetooth.interfaces.QYLogOutputListener
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BleFileLogListener(context: Context) : QYLogOutputListener {
    private val logDir = File(context.getExternalFilesDir(null), "BLELogs").apply { mkdirs() }
    private val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    private val logFile = File(logDir, "ble_log_$timestamp.txt")

    init {
        appendLog("=== BLE Log Started at $timestamp ===")
    }

    override fun onLog(level: QYLogLevel, tag: String, msg: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        val logLine = "[$time] [$level] $tag: $msg\n"
        appendLog(logLine)
    }

    private fun appendLog(content: String) {
        try {
            // The file opens in append mode and closes on each call; write errors are only
            // printed, so logging never throws to the caller.
            FileWriter(logFile, true).use { it.append(content) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
