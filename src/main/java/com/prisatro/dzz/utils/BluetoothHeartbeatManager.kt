package com.prisatro.dzz.utils

import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.managers.QYBluetoothCentral

/**
 * Keeps the link to an initialized device alive: while it is connected, a BKActivity query
 * (BluetoothSendHub.activeAsk, whose reply the app ignores) goes out on the main looper every
 * [PERIOD_MS]. At most one beat is pending, however often it is started; a lost link or
 * stopHeartbeat ends it.
 */
object BluetoothHeartbeatManager {
    private const val PERIOD_MS = 30_000L
    private val handler = Handler(Looper.getMainLooper())

    private val beat = object : Runnable {
        override fun run() {
            if (!QYBluetoothCentral.sharedInstance.isConnected()) return
            BluetoothSendHub.activeAsk()
            handler.postDelayed(this, PERIOD_MS)
        }
    }

    fun startHeartbeat() {
        handler.removeCallbacks(beat)
        handler.postDelayed(beat, PERIOD_MS)
    }

    fun stopHeartbeat() {
        handler.removeCallbacks(beat)
    }
}
