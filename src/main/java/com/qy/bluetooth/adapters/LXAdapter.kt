/*
 * Connects one GATT link to the LX executors and sets up its notify channels. Discovery stores the
 * write, notify and file-transfer characteristics in LXSendManager, turns on local notification
 * for each notify-capable characteristic, then asks for an MTU. Once onMTUChanged arrives, the
 * fff2 and then fff3 CCCDs are written one at a time on the main looper. Each write waits for
 * onDescriptorWrite or a 3 s timeout, and a refused write is retried. When the queue drains, the
 * device is initialised if any write succeeded, or disconnected if none did. onConnectionLost
 * resets this state, and incoming data is routed by characteristic.
 */
package com.qy.bluetooth.adapters

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import com.qy.bluetooth.executor.lanxun.LXBLEDispatch
import com.qy.bluetooth.executor.lanxun.LXBluetoothAccept
import com.qy.bluetooth.executor.lanxun.LXFileTransferAccept
import com.qy.bluetooth.executor.lanxun.LXSendManager
import com.qy.bluetooth.executor.lanxun.LXSeqNumGenerator
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toHexString
import java.util.UUID
import kotlin.collections.ArrayDeque

class LXAdapter(gatt: BluetoothGatt) : QYBaseAdapter(gatt) {

    private val TAG = "LX-Adapter"
    /**
     * Short 16-bit UUIDs, compared after expansion into the base UUID template, e.g. "fff2"
     * becomes "0000fff2-0000-1000-8000-00805f9b34fb". This matches UUID.toString(), which is
     * lowercase.
     */
    private val ServiceUUID: String = "fff0"
    private val WriteCharacteristicUUID: String = "fff1"
    private val NotifyCharacteristicUUID: String = "fff2"
    private val FileTransferCharacteristicUUID: String =  "fff3"

    // CCCD 串行写入队列
    private val cccdUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * The head is the characteristic now being tried. It is removed only once its write is
     * accepted or abandoned, so a retry rewrites the same entry.
     */
    private val pendingCccdQueue = ArrayDeque<BluetoothGattCharacteristic>()
    /**
     * Captured during discovery and copied into the queue only after the MTU step, fff2 ahead of
     * fff3.
     */
    private var pendingFff2: BluetoothGattCharacteristic? = null
    private var pendingFff3: BluetoothGattCharacteristic? = null
    private val cccdHandler = Handler(Looper.getMainLooper())
    /**
     * Holds either the 250 ms retry or the 3 s completion timeout. writeNextCccd cancels it on
     * entry, so at most one is scheduled.
     */
    private var cccdTimeoutRunnable: Runnable? = null
    /**
     * Per-characteristic counter, reset whenever the queue advances. With a maximum of 3, one
     * characteristic gets up to four writeDescriptor attempts.
     */
    private var cccdRetryCount = 0
    private val cccdMaxRetries = 3

    /**
     * The number of CCCD writes the stack reported successful. Zero after the queue drains means
     * disconnect instead of init.
     */
    private var cccdSuccessCount = 0

    // Characteristic whose CCCD write was submitted and is awaiting onDescriptorWrite.
    private var cccdInFlight: BluetoothGattCharacteristic? = null

    init {
        QYLogger.d(TAG, "init gatt=$gatt")
        // These singletons are wired before any GATT callback can reach this adapter.
        LXSendManager.sharedInstance.device = gatt
        acceptor = LXBluetoothAccept
        dispatcher = LXBLEDispatch
    }

    /**
     * Cancelling the pending timer stops a stale retry or timeout from restarting CCCD writes on a
     * dead link.
     */
    override fun onConnectionLost() {
        super.onConnectionLost()
        LXBluetoothAccept.onConnectionLost()
        LXSendManager.sharedInstance.onConnectionLost()
        LXBLEDispatch.onConnectionLost()
        LXSeqNumGenerator.reset()
        pendingCccdQueue.clear()
        cccdTimeoutRunnable?.let { cccdHandler.removeCallbacks(it) }
        cccdTimeoutRunnable = null
        cccdInFlight = null
        pendingFff2 = null
        pendingFff3 = null
        cccdSuccessCount = 0
        cccdRetryCount = 0
    }

    override fun onServicesDiscovered(services: List<BluetoothGattService>) {
        QYLogger.d(TAG, "onServicesDiscovered services=${services}")
        // 重置队列
        pendingCccdQueue.clear()
        pendingFff2 = null
        pendingFff3 = null

        // Every rule below is checked for each characteristic, so one can match several, e.g. fff2
        // is stored and also gets notifications enabled if it has PROPERTY_NOTIFY.
        services.forEach {
            it.characteristics.forEach { c ->
                QYLogger.d(TAG, "service=${it.uuid} characteristic=${c.uuid} property=${c.properties}")
                // 设置notify特征值
                if(c.uuid.toString() == "0000%s-0000-1000-8000-00805f9b34fb".format(NotifyCharacteristicUUID)) {
                    LXSendManager.sharedInstance.notifyCharacteristic = c
                    pendingFff2 = c
                }

                // 设置write通道特征值
                if(c.uuid.toString() == "0000%s-0000-1000-8000-00805f9b34fb".format(WriteCharacteristicUUID)) {
                    LXSendManager.sharedInstance.writeCharacteristic = c
                }

                // 设置fileTransfer通道特征值
                if(c.uuid.toString() == "0000%s-0000-1000-8000-00805f9b34fb".format(FileTransferCharacteristicUUID)) {
                    LXSendManager.sharedInstance.fileTransferCharacteristic = c
                    pendingFff3 = c
                    QYLogger.d(TAG, "FOUND FFF3 fileTransferCharacteristic in service=${it.uuid} props=${c.properties}")
                }

                // 支持 notify 的特征值：激活 notify
                if ((c.properties and android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY) == android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                    // setCharacteristicNotification only enables local delivery. The peripheral
                    // starts sending once the CCCD is written, which happens here just for fff2
                    // and fff3.
                    notifyEnableMap[c.uuid.toString()] = false
                    gatt.setCharacteristicNotification(c, true)
                }

                // WeChat 通道
                if(it.uuid.toString() == "00003802-0000-1000-8000-00805f9b34fb" && c.uuid.toString() == "00004a02-0000-1000-8000-00805f9b34fb") {
                    LXSendManager.sharedInstance.wxWriteCharacteristic = c
                    if ((c.properties and android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY) == android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        notifyEnableMap[c.uuid.toString()] = false
                        gatt.setCharacteristicNotification(c, true)
                    }
                }
            }
        }
        // 先请求 MTU，回调 onMTUChanged() 后再串行写 CCCD
        requestMTU()
    }

    /**
     * Counters are reset here because this can run again for a later MTU callback.
     */
    private fun startCccdWritesAfterMtu() {
        pendingCccdQueue.clear()
        pendingFff2?.let { pendingCccdQueue.addLast(it) }
        pendingFff3?.let { pendingCccdQueue.addLast(it) }
        cccdSuccessCount = 0
        cccdRetryCount = 0
        // When neither fff2 nor fff3 exists, CCCD setup is skipped entirely.
        if (pendingCccdQueue.isNotEmpty()) {
            writeNextCccd()
        } else {
            tryInit()
        }
    }

    /**
     * This is the single step of the CCCD chain. It is re-entered from retries, timeouts, skips
     * and onDescriptorWrite.
     */
    private fun writeNextCccd() {
        cccdTimeoutRunnable?.let { cccdHandler.removeCallbacks(it) }
        cccdTimeoutRunnable = null

        val next = pendingCccdQueue.firstOrNull()
        if (next == null) {
            // Example: fff2 succeeds and fff3 times out, giving a count of 1, so notifyReady is
            // set. A queue emptied only by skips or failures disconnects instead.
            if (cccdSuccessCount > 0) {
                LXSendManager.sharedInstance.notifyReady = true
                tryInit()
            } else {
                QYLogger.e(TAG, "CCCD all failed; force disconnect to retry from scratch")
                try {
                    gatt.disconnect()
                } catch (e: Exception) {
                    QYLogger.e(TAG, "gatt.disconnect exception: $e")
                }
            }
            return
        }

        val desc = next.getDescriptor(cccdUuid)
        if (desc == null) {
            QYLogger.w(TAG, "characteristic ${next.uuid} has no CCCD descriptor; skip")
            pendingCccdQueue.removeFirst()
            cccdRetryCount = 0
            writeNextCccd()
            return
        }
        // When a characteristic supports both notify and indicate, indication is chosen.
        val value = if ((next.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        try {
            desc.value = value
            val ok = gatt.writeDescriptor(desc)
            QYLogger.d(TAG, "WRITE CCCD char=${next.uuid} ok=$ok retry=$cccdRetryCount indicate=${value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)}")
            if (!ok) {
                // Example: three refusals give three 250 ms retries, and a fourth refusal drops
                // the entry without counting a success.
                if (cccdRetryCount < cccdMaxRetries) {
                    cccdRetryCount++
                    cccdTimeoutRunnable = Runnable { writeNextCccd() }
                    cccdHandler.postDelayed(cccdTimeoutRunnable!!, 250)
                } else {
                    QYLogger.e(TAG, "CCCD writeDescriptor false after $cccdMaxRetries retries char=${next.uuid}")
                    pendingCccdQueue.removeFirst()
                    cccdRetryCount = 0
                    writeNextCccd()
                }
                return
            }

            pendingCccdQueue.removeFirst()
            cccdRetryCount = 0
            // Recording the characteristic lets onDescriptorWrite ignore callbacks for any other
            // descriptor write.
            cccdInFlight = next
        } catch (e: Exception) {
            QYLogger.e(TAG, "WRITE CCCD char=${next.uuid} exception: $e")
            pendingCccdQueue.removeFirst()
            cccdRetryCount = 0
            writeNextCccd()
            return
        }

        // Clearing cccdInFlight means a callback arriving after the 3 s timeout is dropped by the
        // match in onDescriptorWrite.
        cccdTimeoutRunnable = Runnable {
            QYLogger.w(TAG, "CCCD onDescriptorWrite timeout char=${next.uuid}, force next")
            cccdTimeoutRunnable = null
            cccdInFlight = null
            writeNextCccd()
        }
        cccdHandler.postDelayed(cccdTimeoutRunnable!!, 3000L)
    }

    override fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, success: Boolean) {
        if (descriptor.uuid != cccdUuid) return
        val inFlight = cccdInFlight
        // Accepts only the CCCD of the characteristic in flight, so other descriptor writes cannot
        // advance the queue twice.
        if (inFlight == null || descriptor.characteristic?.uuid != inFlight.uuid) return
        cccdInFlight = null
        QYLogger.d(TAG, "onDescriptorWrite CCCD success=$success uuid=${descriptor.characteristic?.uuid}")
        // A failed write still advances to the next entry. Failures are never retried after the
        // callback.
        if (success) cccdSuccessCount++
        writeNextCccd()
    }

    override fun onMTUChanged(mtuSize: Int) {
        // 转发 MTU 给 LXSendManager
        LXSendManager.sharedInstance.onMTUChanged(mtuSize)
        // MTU 协商完毕后再写 CCCD
        Handler(Looper.getMainLooper()).postDelayed({ startCccdWritesAfterMtu() }, 200L)
    }

    override fun onServicesDiscoverFailed(error: QYPeripheralError) {
        QYLogger.d(TAG, "onServicesDiscoverFailed")
    }

    override fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic) {
        QYLogger.d(TAG, "onCharacteristicWrite")
    }

    override fun onCharacteristicWrite(
        characteristic: BluetoothGattCharacteristic,
        error: QYPeripheralError
    ) {
        QYLogger.d(TAG, "onCharacteristicWrite error=$error")
    }

    override fun onCharacteristicChanged(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        QYLogger.d(TAG, "onCharacteristicChanged characteristic=${characteristic.uuid} notify=${value.toHexString()}")
        // Data on fff3 goes to the file-transfer acceptor, and all other notifications go to
        // LXBluetoothAccept.
        if (characteristic.uuid.toString() == "0000%s-0000-1000-8000-00805f9b34fb".format(FileTransferCharacteristicUUID)) {
            LXFileTransferAccept.onReceiveData(value, characteristic)
        } else {
            LXBluetoothAccept.onReceiveData(value, characteristic)
        }
    }

    private fun tryInit() {
        // fff3 is not required, and onServiceBecomeReady itself runs initDevice only once per
        // connection.
        if(LXSendManager.sharedInstance.notifyCharacteristic != null
            && LXSendManager.sharedInstance.writeCharacteristic != null) {
            super.onServiceBecomeReady()
        }
    }
}
