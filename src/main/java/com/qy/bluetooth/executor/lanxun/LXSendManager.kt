/*
 * Serializes writes to the connected GATT device through one queue, with only the head command in
 * flight, and schedules everything on the main looper. sendCommand appends to the queue.
 * trySendIfPossible writes the head and arms a single timer. Reply callbacks either pop the head
 * or extend its wait. When the timer fires, it either retries after a failed write, retries after
 * a missing reply, or, for Command-type entries, drops the head after 50 ms without waiting for a
 * reply. notifyReady gates all queued and raw writes. onConnectionLost resets the shared GATT
 * state, and writeRaw bypasses the queue and timers entirely.
 */
package com.qy.bluetooth.executor.lanxun

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.executor.core.SendType
import com.qy.bluetooth.executor.core.SendingQueueType
import com.qy.bluetooth.interfaces.QYCommandDelegate
import com.qy.bluetooth.interfaces.QYCommandError
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toHexString
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.LazyThreadSafetyMode

//设备内部指令发送逻辑
class LXSendManager private constructor() {
    private val TAG = "LXSendManager"

    //指令失败回调
    var commandDelegate: WeakReference<QYCommandDelegate>? = null

    //当前连接的 GATT
    var device: BluetoothGatt? = null

    //文件传输特征值
    var fileTransferCharacteristic: BluetoothGattCharacteristic? = null

    //监听特征值(指令回复)
    var notifyCharacteristic: BluetoothGattCharacteristic? = null

    //写入特征值(指令发送)
    var writeCharacteristic: BluetoothGattCharacteristic? = null

    //wx 写入特征值
    var wxWriteCharacteristic: BluetoothGattCharacteristic? = null

    //主线程 Handler，用于发送调度与计时
    private var handler = Handler(Looper.getMainLooper())

    //发送队列
    private var sendingQueue: MutableList<LXCommandObject> = CopyOnWriteArrayList()

    //当前 MTU
    private var mtu = 20

    //当前超时重发的延时任务
    private var respTimerTickCallback: Runnable? = null

    /**
     * notify 是否就绪。
     * 未就绪时指令只入队不发送；由未就绪变为就绪时，在主线程继续发送队列中的指令。
     *
     * 多个线程会读写，需要 @Volatile 保证可见性。
     */
    @Volatile
    var notifyReady: Boolean = false
        set(value) {
            // The old value is kept so that only a false-to-true transition starts a drain;
            // setting true while already true posts nothing.
            val prev = field
            field = value
            if (value && !prev) {
                QYLogger.d(TAG, "notifyReady -> true, drain pending queue")
                // Posting to the main looper makes the drain run on the same thread as the timer
                // runnables, even when the setter is called from another thread.
                handler.post { trySendIfPossible() }
            } else if (!value) {
                QYLogger.d(TAG, "notifyReady -> false")
            }
        }

    companion object {
        /**
         * The constructor is private, so this lazily built, synchronized instance is the only one;
         * all callers share its queue and GATT references.
         */
        val sharedInstance: LXSendManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LXSendManager() }
    }

    /**
     * 获取 MTU 信息
     * @param mtu
     */
    fun onMTUChanged(mtu: Int) {
        this.mtu = mtu
        QYLogger.d(TAG, "call onMTUChanged mtu=$mtu")
    }

    /**
     * 连接丢失
     */
    fun onConnectionLost() {
        device = null
        notifyCharacteristic = null
        writeCharacteristic = null
        wxWriteCharacteristic = null
        fileTransferCharacteristic = null
        // This resets to 20, the same value the field starts with.
        mtu = 20
        notifyReady = false
        // Pending commands are dropped here without calling commandDelegate, so callers get no
        // failure callback for them.
        sendingQueue.clear()
        // This cancels the tracked retry runnable so no stale timeout or resend fires after the
        // link is gone.
        stopWaitRespTimer()
        QYLogger.d(TAG, "call onConnectionLost")
    }

    /**
     * 直接向指定特征写入原始载荷
     *
     * - 绕过队列与超时重发，由调用方负责帧完整性与分包。
     *
     * @param characteristic 目标特征
     * @param payload 完整帧或一个分包
     * @return 是否成功提交给蓝牙栈（未连接或 notify 未就绪时返回 false）
     */
    fun writeRaw(characteristic: BluetoothGattCharacteristic, payload: ByteArray): Boolean {
        val dev = device ?: return false
        if (!notifyReady) {
            // notify 未就绪时不写入
            QYLogger.i(TAG, "writeRaw skipped: notify not ready (CCCD 未就绪)")
            return false
        }
        // Unacknowledged writes are used only when the characteristic lacks PROPERTY_WRITE but has
        // PROPERTY_WRITE_NO_RESPONSE. For example, a characteristic with both flags gets
        // WRITE_TYPE_DEFAULT.
        val writeType =
            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 && (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
        return try {
            // On API 33 and above, the write returns an int status, which is compared with
            // GATT_SUCCESS. Older APIs stage the payload and write type on the characteristic
            // object itself and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                dev.writeCharacteristic(characteristic, payload, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                characteristic.value = payload
                @Suppress("DEPRECATION")
                characteristic.writeType = writeType
                @Suppress("DEPRECATION")
                dev.writeCharacteristic(characteristic)
            }
        } catch (e: Exception) {
            QYLogger.e(TAG, "writeRaw exception: $e")
            false
        }
    }

    /**
     * 发送指令
     * @param command 指令对象
     */
    fun sendCommand(command: LXCommandObject) : Boolean {
        // Returning false means nothing was queued. Returning true means queued, not necessarily
        // written.
        if (device == null) {
            return false
        }
        if (writeCharacteristic == null) {
            return false
        }
        // New commands always go to the tail; only the first element is ever written.
        sendingQueue.add(command)
        if (notifyReady) {
            trySendIfPossible()
        } else {
            QYLogger.i(TAG, "sendCommand queued, waiting for notify ready: ${command.command}")
        }
        return true
    }

    /**
     * 收到分包回复，指令一致时重置等待计时器
     * @param command 命令对象
     */
    fun onReceiveSubPacket(command: Command) {
        QYLogger.d(TAG, "call onReceiveSubPacket command=$command")
        val first = sendingQueue.firstOrNull()
        if (first == null) {
            QYLogger.e(TAG, "call onReceiveSubPacket 空列表？？？？？？")
            return
        }
        QYLogger.d(TAG, "call onReceiveSubPacket queue.first.command=${first.command}")
        if (first.command == command) {
            QYLogger.d(TAG, "onReceiveSubPacket command一致，重置计时器")
            // The timer restarts with the default 3000 ms ResendByRespTimeout, giving each
            // sub-packet a fresh window. This replaces whatever action was armed before.
            stopWaitRespTimer()
            startupWaitRespTimer()
        } else {
            QYLogger.e(TAG, "call onReceiveSubPacket command不一致！")
        }
    }

    /**
     * 收到命令回复
     * @param command 命令对象
     */
    fun onReceivePacket(command: Command) {
        QYLogger.d(TAG, "call onReceivePacket command=$command")
        val first = sendingQueue.firstOrNull()
        if (first == null) {
            QYLogger.e(TAG, "call onReceivePacket 空列表？？？？？？")
            return
        }
        QYLogger.d(TAG, "call onReceivePacket queue.first.command=${first.command}")
        // Only a reply matching the head counts. Any other command is logged and ignored, and the
        // head's timer keeps running.
        if (first.command == command) {
            QYLogger.d(TAG, "call onReceivePacket 移除首个指令 command:$command")
            stopWaitRespTimer()
            // This removes by object rather than by index, then immediately tries the next queued
            // command.
            sendingQueue.remove(first)
            trySendIfPossible()
        } else {
            QYLogger.e(TAG, "call onReceivePacket command不一致！")
        }
    }

    private fun trySendIfPossible(sendType: SendType = SendType.Normal) {
        QYLogger.d(TAG, "call trySendIfPossible timeoutResend=${sendType}")
        // This local shadows the device property so the rest of the method uses a non-null value.
        val device = device?:let {
            QYLogger.e(TAG, "call trySendIfPossible. device is null")
            return
        }
        if (!notifyReady) {
            QYLogger.i(TAG, "call trySendIfPossible. notify not ready, hold")
            return
        }
        val object0 = sendingQueue.firstOrNull()?:let {
            QYLogger.e(TAG, "call trySendIfPossible. EMPTY QUEUE")
            return
        }
        // A command's own writeCharacteristic takes precedence over the manager's default write
        // characteristic.
        val characteristic = (object0.writeCharacteristic?:writeCharacteristic)?:let {
            QYLogger.e(TAG, "call trySendIfPossible. characteristic is null")
            return
        }
        QYLogger.d(TAG, "sendingQueue:${sendingQueue.map { it.command }}")
        QYLogger.d(TAG, "sendType:${sendType}")
        // Normal calls return when the head reports isInQueue(). The resend types skip this check,
        // which is how timer retries rewrite the same head.
        if (sendType.isNormalType && object0.isInQueue()) {
            QYLogger.i(TAG, "call trySendIfPossible. BUSY!!!")
            return
        }
        val writeType = if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0 && (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        QYLogger.d(TAG, "call trySendIfPossible. object command=${object0.command} timeout=${object0.timeoutInterval} payload=${object0.payload.toHexString()} queueType=${object0.queueType} writeType=$writeType")
        // onSent is called before the write is attempted, whatever its outcome.
        object0.onSent()
        try {
            @Suppress("DEPRECATION")
            val writeResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                device.writeCharacteristic(
                    characteristic,
                    object0.payload,
                    writeType
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                characteristic.value = object0.payload
                characteristic.writeType = writeType
                device.writeCharacteristic(characteristic)
            }
            QYLogger.d(TAG, "call trySendIfPossible. writeResult=$writeResult")
            object0.onWrite(writeResult)
            // Next timer by outcome: a successful Command entry pops itself after 50 ms; other
            // successful entries wait timeoutInterval for a reply; a false result retries after
            // 100 ms; an exception retries after 1000 ms.
            if (writeResult) {
                if (object0.queueType == SendingQueueType.Command) {
                    startupWaitRespTimer(50L, TimerTickAction.SendByDelayForCommand)
                } else {
                    startupWaitRespTimer(object0.timeoutInterval)
                }
            } else {
                startupWaitRespTimer(100L, TimerTickAction.ResendByFailure)
            }
        } catch (e: Exception) {
            QYLogger.e(TAG, "write exception. error=$e")
            startupWaitRespTimer(1000L, TimerTickAction.ResendByFailure)
        }
    }

    //mark - timerTick

    enum class TimerTickAction {
        ResendByFailure,
        ResendByRespTimeout,
        SendByDelayForCommand
    }
    
    /**
     * Only the one tracked runnable can be cancelled, because each start overwrites the reference.
     */
    private fun stopWaitRespTimer() {
        respTimerTickCallback?.let {
            handler.removeCallbacks(it)
        }
        respTimerTickCallback = null
    }

    /**
     * With no arguments, this waits 3000 ms for a reply before resending. The runnable picks its
     * handler from action when it fires.
     */
    private fun startupWaitRespTimer(interval: Long = 3 * 1000L, action: TimerTickAction = TimerTickAction.ResendByRespTimeout) {
        respTimerTickCallback = Runnable {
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
        handler.postDelayed(respTimerTickCallback!!, interval)
    }

    //mark - 发送逻辑

    //写入失败
    private fun onWriteFailed() {
        QYLogger.d(TAG, "写入失败，延时重写")
        LXBluetoothAccept.onReceivingTimeout()
        // The runnable has already fired, so the reference is cleared and a later
        // stopWaitRespTimer removes nothing stale.
        respTimerTickCallback = null
        val object0 = sendingQueue.firstOrNull()?:let {
            return
        }
        val command = object0.command
        val payload = object0.payload.toHexString()
        QYLogger.d(TAG, "写入失败。command=${command} payload=${payload}")
        // shouldRemoveFromQueueAfterTimeout chooses between dropping and retrying. On a drop, the
        // delegate receives QYCommandError.Timeout even though the write itself failed, index 0 is
        // removed, and the next command starts.
        if (object0.shouldRemoveFromQueueAfterTimeout()) {
            QYLogger.d(TAG, "写入失败，发送次数超过限制。移除队列")
            commandDelegate?.get()?.onFailedLXCommand(object0.command, QYCommandError.Timeout)
            sendingQueue.removeAt(0)
            trySendIfPossible(SendType.Normal)
        } else {
            QYLogger.d(TAG, "写入失败，再次尝试发送")
            // ResendByFailure bypasses the isInQueue check, so the same head payload is written
            // again.
            trySendIfPossible(SendType.ResendByFailure)
        }
    }

    //超时没有回复
    private fun onWaitRespTimerTimeout() {
        QYLogger.d(TAG, "超时无回复。")
        LXBluetoothAccept.onReceivingTimeout()
        respTimerTickCallback = null
        val object0 = sendingQueue.firstOrNull()?:let {
            return
        }
        val command = object0.command
        val payload = object0.payload.toHexString()
        QYLogger.d(TAG, "超时无回复。command=${command} payload=${payload}")
        // Same drop-or-retry rule as after a write failure, but the retry uses ResendByTimeout.
        if (object0.shouldRemoveFromQueueAfterTimeout()) {
            QYLogger.d(TAG, "超时后，发送次数超过限制。移除队列")
            commandDelegate?.get()?.onFailedLXCommand(object0.command, QYCommandError.Timeout)
            sendingQueue.removeAt(0)
            trySendIfPossible(SendType.Normal)
        } else {
            QYLogger.d(TAG, "超时后，再次尝试发送")
            trySendIfPossible(SendType.ResendByTimeout)
        }
    }

    //命令发生成功，移出队列，继续发送
    private fun onDelayForCommandHandler() {
        QYLogger.d(TAG, "Command 发生成功，移出队列，继续发送")
        respTimerTickCallback = null
        val object0 = sendingQueue.firstOrNull()?:let {
            return
        }
        // Only a Command-type head is popped. If the head is now a different type, the queue is
        // left untouched and nothing further is sent from here.
        if (object0.queueType == SendingQueueType.Command) {
            QYLogger.d(TAG, "移出 cmd=${object0.command}")
            sendingQueue.removeAt(0)
            trySendIfPossible(SendType.Normal)
        }
    }

}
