package com.qy.bluetooth.executor.beken

import android.bluetooth.BluetoothGattCharacteristic

import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.executor.core.SendingQueueType
import com.qy.bluetooth.tools.QYLogger

class BKCommandObject(val command:BKCommandType, var payload:ByteArray, val queueType: SendingQueueType) {
    var isInQueue = false
        private set
    private var isWriteSucceed = false
    private var sentTimes = 0

    /*
    本包数据的写特征值。为空时使用默认的写特征值。
     */
    internal var writeCharacteristic:BluetoothGattCharacteristic? = null

    /*
    发送该数据后在期望时间间隔内没有接收到响应的等待时间，单位毫秒。
    需要考虑到设备性能和数据的长短，以给出合理的超时时间
     */
    internal var timeoutInterval:Long = 3000    // in millisecond
        private set

    /*
    设置命令的超时时间。根据命令的具体情况做不同的等待时间。单位秒，限制在1到6秒之间
     */
    fun setTimeoutSecond(second: Int) {
        timeoutInterval = when {
            second < 1 -> 1000
            second > 6 -> 6000
            else -> second * 1000L
        }
    }

    /*
    设置命令的超时时间。根据命令的具体情况做不同的等待时间。单位毫秒，限制在1000到6000毫秒之间
     */
    fun setTimeoutMilli(milliSecond: Int) {
        timeoutInterval = when {
            milliSecond < 1000 -> 1000
            milliSecond > 6000 -> 6000
            else -> milliSecond.toLong()
        }
    }

    fun onSent() {
        // This is set on the first send and never cleared. The manager treats a head command with
        // this flag as already in flight.
        isInQueue = true
        sentTimes++
    }

    fun onWrite(succeed:Boolean) {
        if (isInQueue) {
            this.isWriteSucceed = succeed
            QYLogger.i("CMD", "CMD: $command write:$succeed")
        } else {
            QYLogger.e("CMD", "此指令尚未激活")
        }
    }

    /**
     * 命令超时后，由SendManager调用。判断是否应该将命令从队列中删除
     * @return true: 应该删除
     *         false：不用删除
     */
    fun shouldRemoveFromQueueAfterTimeout():Boolean {
        // Only onSent increments sentTimes, once per send or write-failure retry. With times = 3,
        // the command is dropped after its third send times out or fails.
        return sentTimes >= queueType.times
    }
}
