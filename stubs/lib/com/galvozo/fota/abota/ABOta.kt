// Stand-in for the vendor FOTA SDK (an Android library, not served). It sends the image read
// through the DataReader over the SendCallback and reports status from the device's replies:
//   app -> device: [01][size u32 LE][hash 4] prepare, [02][offset u32 LE][data] one chunk per
//                  finished write (nextRun), [03] verify once all is sent
//   device -> app: [01][0 ok | error] prepared, [02][received u32 LE] progress,
//                  [03][0 ok | error] image verified
// Status: 0 ready, 1 start, 2 progress (value = percent), 5 success, 7 fail (value = error).
package com.galvozo.fota.abota

import com.galvozo.fota.manager.DataReader
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ABOta {
    interface SendCallback {
        fun sendData(data: ByteArray)
    }

    interface EventListener {
        fun onStatusChanged(status: Int, value: Int)

        fun onReceiveVersion(version: Int)

        fun onReceiveTwsInfo(isTws: Boolean, isTwsConnected: Boolean)

        fun onReceiveChannel(isLeftChannel: Boolean)
    }

    private enum class State { Idle, Preparing, Ready, Sending, Verifying, Done }

    private var sendCallback: SendCallback? = null
    private var eventListener: EventListener? = null
    private var reader: DataReader? = null
    private var state = State.Idle
    private var size = 0
    private var offset = 0

    fun setSendCallback(callback: SendCallback) {
        sendCallback = callback
    }

    fun setEventListener(listener: EventListener) {
        eventListener = listener
    }

    fun setDataReader(dataReader: DataReader) {
        reader = dataReader
    }

    fun prepareToUpdate() {
        val r = reader ?: throw IllegalStateException("no data reader")
        r.open()
        size = r.getSize()
        offset = 0
        state = State.Preparing
        send(byteArrayOf(CMD_PREPARE) + u32(size) + r.getHash())
    }

    fun startOTA() {
        check(state == State.Ready) { "not prepared" }
        state = State.Sending
        eventListener?.onStatusChanged(STATUS_START, 0)
        nextRun()
    }

    // Called once the previous write has gone out; sends the next chunk while the image lasts.
    fun nextRun() {
        if (state != State.Sending) return
        if (offset >= size) {
            state = State.Verifying
            send(byteArrayOf(CMD_VERIFY))
            return
        }
        val buf = ByteArray(minOf(CHUNK, size - offset))
        val n = reader!!.read(offset, buf, 0, buf.size)
        if (n <= 0) {
            fail(ERROR_READ)
            return
        }
        val chunk = byteArrayOf(CMD_DATA) + u32(offset) + buf.copyOf(n)
        offset += n
        send(chunk)
    }

    fun handleData(data: ByteArray) {
        if (data.size < 2) return
        when (data[0]) {
            CMD_PREPARE -> if (state == State.Preparing) {
                if (data[1].toInt() == 0) {
                    state = State.Ready
                    eventListener?.onStatusChanged(STATUS_READY, 0)
                } else {
                    fail(data[1].toInt() and 0xFF)
                }
            }
            CMD_DATA -> if (data.size >= 5 && size > 0) {
                val received = ByteBuffer.wrap(data, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
                eventListener?.onStatusChanged(STATUS_PROGRESS, (received.toLong() * 100 / size).toInt())
            }
            CMD_VERIFY -> if (state == State.Verifying) {
                if (data[1].toInt() == 0) {
                    finish()
                    eventListener?.onStatusChanged(STATUS_SUCCESS, 0)
                } else {
                    fail(data[1].toInt() and 0xFF)
                }
            }
        }
    }

    private fun fail(error: Int) {
        finish()
        eventListener?.onStatusChanged(STATUS_FAIL, error)
    }

    private fun finish() {
        state = State.Done
        reader?.close()
    }

    private fun send(data: ByteArray) {
        sendCallback?.sendData(data)
    }

    private fun u32(v: Int): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()

    private companion object {
        const val CMD_PREPARE: Byte = 0x01
        const val CMD_DATA: Byte = 0x02
        const val CMD_VERIFY: Byte = 0x03
        const val CHUNK = 200
        const val STATUS_READY = 0
        const val STATUS_START = 1
        const val STATUS_PROGRESS = 2
        const val STATUS_SUCCESS = 5
        const val STATUS_FAIL = 7
        const val ERROR_READ = 0x10
    }
}
