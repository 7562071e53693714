package com.prisatro.dzz.utils

import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.managers.QYBluetoothCentral

/**
 * Keeps the link to an initialized device alive: while it is connected, a BKActivity query
 * (BluetoothSendHub.activeAsk, whose reply the app ignores) goes out on the main looper every
 * [PERIOD_MS]. Starting twice keeps one beat; a lost link or stopHeartbeat ends it.
 */
object BluetoothHeartbeatManager {
    private const val PERIOD_MS = 30_000L
    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    private val beat = object : Runnable {
        override fun run() {
            if (!QYBluetoothCentral.sharedInstance.isConnected()) {
                running = false
                return
            }
            BluetoothSendHub.activeAsk()
            handler.postDelayed(this, PERIOD_MS)
        }
    }

    fun startHeartbeat() {
        if (running) return
        running = true
        handler.postDelayed(beat, PERIOD_MS)
    }

    fun stopHeartbeat() {
        running = false
        handler.removeCallbacks(beat)
    }
}
