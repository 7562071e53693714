/*
 * Holds one encoded command with its queue type, target characteristic and timeout, and tracks its
 * send state. onSent marks the command as queued and counts sends. onWrite records a write result
 * only after onSent has run and otherwise logs an error. Timeouts are clamped to between 1 and 6
 * seconds.
 */
package com.qy.bluetooth.executor.lanxun

import android.bluetooth.BluetoothGattCharacteristic

import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.executor.core.SendingQueueType
import com.qy.bluetooth.tools.QYLogger

class LXCommandObject(val command: Command, var payload: ByteArray, val queueType: SendingQueueType) {

    private var isInQueue = false
    private var isWriteSucceed = false
    private var sentTimes = 0

    fun isInQueue(): Boolean = this.isInQueue

    internal var writeCharacteristic: BluetoothGattCharacteristic? = null

    internal var timeoutInterval: Long = 3000L
        private set

    fun setTimeoutSecond(second: Int) {
        // For example, 0 gives 1_000, 4 gives 4_000 and 10 gives 6_000.
        this.timeoutInterval = when {
            second < 1 -> 1_000L
            second > 6 -> 6_000L
            else -> second * 1_000L
        }
    }

    fun setTimeoutMilli(milliSecond: Int) {
        this.timeoutInterval = when {
            milliSecond < 1000 -> 1_000L
            milliSecond > 6000 -> 6_000L
            else -> milliSecond.toLong()
        }
    }

    fun onSent() {
        this.isInQueue = true
        this.sentTimes++
    }

    fun onWrite(succeed: Boolean) {
        if (isInQueue()) {
            this.isWriteSucceed = succeed
            QYLogger.i("CMD", "CMD: ${this.command} write:$succeed")
        } else {
            QYLogger.e("CMD", "此指令尚未激活")
        }
    }

    /**
     * If times were 2, this would be false after the first onSent and true after the second.
     */
    fun shouldRemoveFromQueueAfterTimeout(): Boolean {
        return this.sentTimes >= this.queueType.times
    }
}
