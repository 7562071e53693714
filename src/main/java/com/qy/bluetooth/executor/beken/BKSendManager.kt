/*
 * Keeps a single queue of BKCommandObject for the connected GATT device and writes only its head,
 * one at a time, to the command's own characteristic or to the shared write characteristic. After
 * each write, one Runnable on the main-looper handler decides what happens next: commands of queue
 * type Command are dropped after 50 ms, others wait for a response, and a failed write is retried.
 * Incoming packets that match the head either restart that timer or complete the command and start
 * the next one. A command whose send count reaches its queue type's limit is dropped and reported
 * to commandDelegate as a timeout, and onConnectionLost resets all of this state.
 */
package com.qy.bluetooth.executor.beken

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.executor.core.SendType
import com.qy.bluetooth.executor.core.SendingQueueType
import com.qy.bluetooth.interfaces.QYCommandDelegate
import com.qy.bluetooth.interfaces.QYCommandError
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.QYPackIndexGenerator
import com.qy.bluetooth.tools.toHexString

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class BKSendManager private constructor() {
    companion object {
        val sharedInstance: BKSendManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            BKSendManager()
        }
    }

    val TAG = "BKSendManager"

    /**
     * Only the head is ever written; CopyOnWriteArrayList lets callers add commands while a
     * handler callback reads or removes the head.
     */
    private val sendingQueue = CopyOnWriteArrayList<BKCommandObject>()
    /*
    当前协商的MTU
     */
    private var mtu = 20
    /**
     * Timer callbacks are posted to the main looper, so every retry, timeout and removal step runs
     * on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held weakly, so failure reports are silently skipped once the delegate has been collected.
     */
    var commandDelegate: WeakReference<QYCommandDelegate>? = null
    var device: BluetoothGatt? = null

    /*
   读写特征值
    */
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    var notifyCharacteristic: BluetoothGattCharacteristic? = null
    var wxWriteCharacteristic: BluetoothGattCharacteristic? = null


    /**
     * The single pending timer; each handler nulls it when it fires, and stopWaitRespTimer cancels
     * it.
     */
    private var respTimerTickCallback: Runnable? = null




    enum class TimerTickAction {
        ResendByFailure, // 写入失败后，延时再次发送
        ResendByRespTimeout, // 指令发送后，设备返回超时后，再次发送。时间为预期的响应超时时长
        SendByDelayForCommand // 指令发送后，延时将其移出队列，继续发送下一条
    }

    fun onMTUChanged(mtu:Int) {
        this.mtu = mtu
        QYLogger.d(TAG, "call onMTUChanged mtu=$mtu")
    }

    /**
     * Drops every queued command without reporting failures to the delegate, cancels any pending
     * timer and restores the default MTU of 20.
     */
    fun onConnectionLost() {
        QYLogger.d(TAG, "call QYSendManager.onConnectionLost()")
        device = null
        writeCharacteristic = null
        notifyCharacteristic = null
        wxWriteCharacteristic = null
        sendingQueue.clear()
        stopWaitRespTimer()
        mtu = 20

        QYPackIndexGenerator.sharedInstance.reset()
    }

    /*
    发送一条BKCommandObject。
     */
    fun sendCommand(command: BKCommandObject): Boolean {
        // A true result only means the command was queued; the default writeCharacteristic is
        // required even when the command carries its own characteristic.
        if (device == null ) {
            return false
        }
        if (writeCharacteristic == null) {
            return false
        }
        sendingQueue.add(command)
        // Does nothing new if the head is already in flight, so a command added behind a busy head
        // waits for the current one to finish.
        trySendIfPossible()
        return true
    }

    /*
    发送一组BKCommandObject。该方法是“非阻塞”的，会立即返回。设备会依次发送。
     */
    fun sendCommand(commands:Array<BKCommandObject>):Boolean {
        QYLogger.d(TAG, "call sendCommand")
        if (device == null ) {
            QYLogger.e(TAG, "call sendCommand. device is null!")
            return false
        }
        if (writeCharacteristic == null) {
            QYLogger.e(TAG, "call sendCommand. writeCharacteristic is null!")
            return false
        }
        sendingQueue.addAll(commands)
        trySendIfPossible()
        return true
    }

    /*
    接收到数据。
    每指令的每一包数据都可能进行该调用。
     */
    fun onReceiveSubPacket(command: BKCommandType) {
        QYLogger.d(TAG, "call onReceiveSubPacket command=$command")
        val first = sendingQueue.firstOrNull()
        if (first == null) {
            QYLogger.e(TAG, "call onReceiveSubPacket 空列表？？？？？？")
            return
        } else {
            QYLogger.d(TAG, "call onReceiveSubPacket queue.first.command=${first.command}")
        }
        // A sub-packet for any other command is only logged, and the running timer keeps counting.
        if (first.command == command) {
            // 收到了正确的分包，需要重置计时器
            QYLogger.d(TAG, "onReceiveSubPacket command一致，重置计时器")
            stopWaitRespTimer()
            // Restarts with the default 3000 ms and ResendByRespTimeout, not the head's own
            // timeoutInterval.
            startupWaitRespTimer()
        } else {
            QYLogger.e(TAG, "call onReceiveSubPacket command不一致！")
        }
    }
    /*
    接收一个指令的响应包，同时表明该指令已经执行完成。
     */
    fun onReceivePacket(command: BKCommandType) {
        QYLogger.d(TAG, "call onReceivePacket command=$command")
        val first = sendingQueue.firstOrNull()
        if (first == null) {
            QYLogger.e(TAG, "call onReceivePacket 空列表？？？？？？")
            return
        } else {
            QYLogger.d(TAG, "call onReceivePacket queue.first.command=${first.command}")
        }
        if (first.command == command) {
            // 收到了正确的响应包，指令执行完成。需要移除该命令，并触发下一个命令的发送
            QYLogger.d(TAG, "call onReceivePacket 移除首个指令 command:$command")
            stopWaitRespTimer()
            // Removes the head by reference; BKCommandObject does not override equals.
            sendingQueue.remove(first)
            trySendIfPossible()
        } else {
            QYLogger.e(TAG, "call onReceivePacket command不一致！")
        }
    }

    fun currentPendingCommand():BKCommandType? {
        return sendingQueue.firstOrNull()?.command
    }

    /**
     * Retry paths call this with a SendType other than the default Normal, so the busy guard below
     * can let the same head be written again.
     */
    private fun trySendIfPossible(sendType:SendType = SendType.Normal) {
        QYLogger.d(TAG, "call trySendIfPossible timeoutResend=$sendType")
        val device = this.device ?: let {
            QYLogger.e(TAG, "call trySendIfPossible. device is null")
            return
        }
        val command = sendingQueue.firstOrNull() ?: let {
            QYLogger.e(TAG, "call trySendIfPossible. EMPTY QUEUE")
            return
        }

        // A characteristic set on the command wins; otherwise the manager's shared
        // writeCharacteristic is used.
        val characteristic = (if (command.writeCharacteristic != null) {
            command.writeCharacteristic
        } else {
            writeCharacteristic
        }) ?: let {
            QYLogger.e(TAG, "call trySendIfPossible. characteristic is null")
            return
        }

        QYLogger.d(TAG, "sendingQueue:${sendingQueue.map { it.command }}")
        QYLogger.d(TAG, "sendType:$sendType")
        // For a normal-type send, a head already marked as in queue by onSent is still in flight,
        // so this returns instead of writing it twice.
        if (sendType.isNormalType && command.isInQueue) {
            QYLogger.i(TAG, "call trySendIfPossible. BUSY!!!")
            return
        }

        // Write-without-response is chosen only when PROPERTY_WRITE is absent and
        // PROPERTY_WRITE_NO_RESPONSE is set; a characteristic with both uses the default write
        // type.
        val writeType = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0 && characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        QYLogger.d(TAG, "call trySendIfPossible. object command=${command.command} timeout=${command.timeoutInterval} payload=${command.payload.toHexString()} queueType=${command.queueType.toString()} writeType=${writeType}")
        // Write-failure retries count as sends too, so a write that keeps failing ends at the
        // command's send limit.
        command.onSent()
        try {
            // From Android 13 the write returns an int status code that must equal SUCCESS; older
            // releases set the value and write type on the characteristic and return a Boolean.
            val writeResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val ok = device.writeCharacteristic(
                    characteristic,
                    command.payload, writeType)
                ok == BluetoothStatusCodes.SUCCESS
            } else {
                // 过时之前的方法
                // Deprecated since 'Build.VERSION_CODES.TIRAMISU'
                characteristic.setValue(command.payload)
                characteristic.writeType = writeType
                device.writeCharacteristic(characteristic)
            }

            QYLogger.d(TAG, "call trySendIfPossible. writeResult=${writeResult}")
            command.onWrite(writeResult)

            if (writeResult) {
                // Command-type entries expect no reply, so the short 50 ms timer only removes them
                // and moves on to the next entry.
                if (command.queueType == SendingQueueType.Command) {
                    // 对于指令队列，发送之后，在很短时间后自动删除。不需要等待设备的执行完成。
                    startupWaitRespTimer(50, TimerTickAction.SendByDelayForCommand)
                } else {
                    startupWaitRespTimer(command.timeoutInterval, TimerTickAction.ResendByRespTimeout)
                }
            } else {
                //再次尝试
                startupWaitRespTimer(100, TimerTickAction.ResendByFailure)
            }
        } catch (e:Exception) {
            // onSent has already counted this attempt, so a write that keeps throwing also ends at
            // the send limit.
            QYLogger.e(TAG, "write exception. error=$e")
            // 一秒后再次尝试
            startupWaitRespTimer(1000, TimerTickAction.ResendByFailure)
        }

    }

    private fun stopWaitRespTimer() {
        this.respTimerTickCallback?.let {
            handler.removeCallbacks(it)
        }
        this.respTimerTickCallback = null
    }

    /**
     * Replaces respTimerTickCallback without cancelling the previous Runnable, so callers that
     * restart the timer call stopWaitRespTimer first.
     */
    private fun startupWaitRespTimer(interval:Long = 3000, action:TimerTickAction = TimerTickAction.ResendByRespTimeout) {
        this.respTimerTickCallback = Runnable {
            when (action) {
                TimerTickAction.ResendByFailure -> {
                    onWriteFailed()
                }
                TimerTickAction.ResendByRespTimeout -> {
                    onWaitRespTimerTimeout()
                }
                TimerTickAction.SendByDelayForCommand -> {
                    onDelayForCommandHandler()
                }
            }
        }
        // The non-null assertion holds because the field was assigned just above on the same
        // thread.
        this.handler.postDelayed(this.respTimerTickCallback!!, interval)
    }

    // 指令发送失败超时，准备重发
    private fun onWriteFailed() {
        QYLogger.d(TAG, "写入失败，延时重写")
        BKBluetoothAccept.onReceivingTimeout()
        this.respTimerTickCallback = null
        val command = sendingQueue.firstOrNull() ?: return

        QYLogger.d(TAG, "写入失败。command=${command.command} payload=${command.payload.toHexString()}")
        // Example with queueType.times = 3: the counts after each send are 1 and 2, so the command
        // is retried; after the third send it is dropped and reported.
        if (command.shouldRemoveFromQueueAfterTimeout()) {
            QYLogger.d(TAG, "写入失败，发送次数超过限制。移除队列")
            commandDelegate?.get()?.onFailedCommand(command.command, QYCommandError.Timeout)
            sendingQueue.remove(command)
            // Normal send type, so the new head is written only if it is not already in flight.
            trySendIfPossible(SendType.Normal)
        } else {
            QYLogger.d(TAG, "写入失败，再次尝试发送")
            trySendIfPossible(SendType.ResendByFailure)
        }
    }

    // 指令发送后，在限定时间内没有收到回复。准备重发
    private fun onWaitRespTimerTimeout() {
        QYLogger.d(TAG, "超时无回复。")
        // BKBluetoothAccept is notified before the retry decision, in the same way as after a
        // failed write.
        BKBluetoothAccept.onReceivingTimeout()
        this.respTimerTickCallback = null
        val command = sendingQueue.firstOrNull() ?: return
        QYLogger.d(TAG, "超时无回复。command=${command.command} payload=${command.payload.toHexString()}")

        // The same send count also covers failed writes, so a mix of write failures and response
        // timeouts shares one limit.
        if (command.shouldRemoveFromQueueAfterTimeout()) {
            QYLogger.d(TAG, "超时后，发送次数超过限制。移除队列")
            commandDelegate?.get()?.onFailedCommand(command.command, QYCommandError.Timeout)
            sendingQueue.remove(command)
            trySendIfPossible(SendType.Normal)
        } else {
            QYLogger.d(TAG, "超时后，再次尝试发送")
            trySendIfPossible(SendType.ResendByTimeout)
        }
    }

    private fun onDelayForCommandHandler() {
        QYLogger.d(TAG, "Command 发生成功，移出队列，继续发送")
        this.respTimerTickCallback = null
        val command = sendingQueue.firstOrNull() ?: return
        // Guards against the head having changed to a non-Command entry before this delayed
        // callback ran; such a head is left untouched.
        if (command.queueType == SendingQueueType.Command) {
            // command类型是不需要等待指令的响应的
            QYLogger.d(TAG, "移出 cmd=${command.command}")
            sendingQueue.remove(command)
            trySendIfPossible(SendType.Normal)
        }
    }
}
