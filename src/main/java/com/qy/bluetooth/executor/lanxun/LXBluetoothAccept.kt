/*
 * Reassembles the byte stream from a Bluetooth GATT characteristic into complete command frames
 * and dispatches each decoded command. onReceiveData appends incoming bytes to a rolling buffer,
 * scans for a frame start, and cuts out each complete frame. processFullCommandBody joins
 * multi-part commands through a pool of sub-packs, and onReceiveCommand routes each assembled
 * payload by command to the delegate or to OpusManager. The buffer and the pool are shared state,
 * and they are reset on connection loss.
 */
package com.qy.bluetooth.executor.lanxun

import android.bluetooth.BluetoothGattCharacteristic
import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.cmd.lanxun.DeviceInfoTLVResponse
import com.qy.bluetooth.cmd.lanxun.FileTransferControlResponse
import com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType
import com.qy.bluetooth.cmd.lanxun.OpusControlTLVResponse
import com.qy.bluetooth.executor.core.IBluetoothAcceptor
import com.qy.bluetooth.executor.core.OpusManager
import com.qy.bluetooth.objects.QYAudioRecorderStatus
import com.qy.bluetooth.tools.QYLogger

/**
 * A singleton, so the buffer and pack pool are shared by every caller; the code does no locking,
 * so calls are expected to arrive one at a time.
 */
object LXBluetoothAccept : IBluetoothAcceptor {
    /**
     * Passed unchanged to every OpusManager start, stop and recording call below.
     */
    private const val opusPacketSize = 40

    // 持续接收缓冲区，处理粘包和半包
    private var rawBuffer = byteArrayOf()

    /**
     * Drops both partially received bytes and any unfinished multi-pack command, so nothing from
     * the old link is merged with data from a new one.
     */
    override fun onConnectionLost() {
        QYLogger.d(TAG, "call onConnectionLost")
        packPool.clear()
        rawBuffer = byteArrayOf()
    }

    /**
     * Only the raw byte buffer is cleared here; sub-packs already collected in packPool are kept.
     */
    override fun onReceivingTimeout() {
        QYLogger.d(TAG, "call onReceivingTimeout")
        rawBuffer = byteArrayOf()
    }

    override fun onReceiveData(value: ByteArray, characteristic: BluetoothGattCharacteristic) {
        if (value.isEmpty()) return
        rawBuffer += value

        // 流式解析：从缓冲区中循环提取命令包（包头 9 字节）
        while (rawBuffer.size >= 9) {
            // A frame must begin with byte value -2; anything before the first such byte is
            // discarded.
            val headIndex = rawBuffer.indexOf(-2)
            // With no start byte anywhere, the whole buffer is unusable and is emptied.
            if (headIndex == -1) {
                rawBuffer = byteArrayOf()
                break
            } else if (headIndex > 0) {
                rawBuffer = rawBuffer.sliceArray(headIndex until rawBuffer.size)
            }

            // Trimming leading bytes can leave fewer than the 9 header bytes, so the loop waits
            // for more data.
            if (rawBuffer.size < 9) break

            val headerData = rawBuffer.sliceArray(0 until 9)
            val header = CommandHeader.getHeader(headerData)
            // When the header does not parse, only the single start byte is dropped, so the next
            // pass searches for a later start byte and the loop always makes progress.
            if (header == null) {
                rawBuffer = rawBuffer.sliceArray(1 until rawBuffer.size)
                continue
            }

            // The frame length is 9 header bytes plus 2 further bytes plus the header's
            // frameLength; for example, frameLength 20 gives a 31-byte frame.
            val totalExpectedSize = 9 + 2 + header.frameLength
            if (rawBuffer.size < totalExpectedSize) {
                break // Wait for more data
            }

            // 我们获得了完整的独立包
            val fullPacketData = rawBuffer.sliceArray(0 until totalExpectedSize)
            // Bytes after this frame stay buffered and are parsed on the next pass of the loop,
            // which handles several frames arriving in one notification.
            rawBuffer = rawBuffer.sliceArray(totalExpectedSize until rawBuffer.size)

            val body = CommandBody.getBodyFrom(fullPacketData)
            if (body != null) {
                processFullCommandBody(body)
            } else {
                QYLogger.w(TAG, "Critical: getBodyFrom failed for complete data segment.")
            }
        }
    }

    private fun processFullCommandBody(body: CommandBody) {
        QYLogger.d(TAG, "payload -> Pack: full payload received. cmd=${body.header.command}")
        // A finishing pack with no pending sub-packs is a single-frame command and is dispatched
        // directly, without going through the pool.
        if (body.isFinishPack && packPool.isEmpty()) {
            onReceiveCommand(body.header, body.payload)
            if (body.header.commandType == CommandType.Response) {
                // 响应命令了。
                LXSendManager.sharedInstance.onReceivePacket(body.header.command)
            }
            return
        }

        // 确保包池中的包都是同一个命令
        if (packPool.isNotEmpty() && packPool.first().header.command != body.header.command) {
            QYLogger.w(TAG, "⚠️ Command mismatch! Pool has ${packPool.first().header.command} but received ${body.header.command}. Discarding ${packPool.size} stale packs.")
            packPool.clear()
        }

        packPool.add(body)
        // The finishing pack is added before flushing, so its payload is the last part of the
        // merged data.
        if (body.isFinishPack) {
            QYLogger.d(TAG, "payload -> Pack: finish pack sequence (${packPool.size} packs)")
            flushPackPool()
            if (body.header.commandType == CommandType.Response) {
                // 响应命令了。
                LXSendManager.sharedInstance.onReceivePacket(body.header.command)
            }
        } else {
            // The log adds one to both sequence values, showing them as one-based counts.
            QYLogger.d(TAG, "payload -> Pack: sub-pack received (${body.header.seqFrameIndex + 1}/${body.header.seqFrameTotal + 1})")
            // Response sub-packs notify the send manager separately from the final pack, which
            // notifies through onReceivePacket.
            if (body.header.commandType == CommandType.Response) {
                // 响应命令了。
                LXSendManager.sharedInstance.onReceiveSubPacket(body.header.command)
            }
        }
    }

    /**
     * 从蓝牙收取的子包暂存于此，收到结束包后合并成一个完整包，
     * 同一组子包之间，指令(command)是一样的。
     */
    private val packPool: MutableList<CommandBody> = mutableListOf()
    /**
     * Uses the first pack's header for the whole command and concatenates payloads in arrival
     * order, so packs with payloads A, B and C yield A+B+C.
     */
    private fun flushPackPool() {
        QYLogger.d(TAG, "call flushPackPool, packPool.size=${packPool.size}")
        if (packPool.isEmpty()) return
        val command = packPool.first().header
        val payload = packPool.fold(byteArrayOf()) {
            byteArray: ByteArray, next: CommandBody ->  byteArray + next.payload
        }
        // The pool is cleared before dispatch, so any pack handled during or after
        // onReceiveCommand starts a new sequence.
        packPool.clear()
        onReceiveCommand(command, payload)
    }

    private fun onReceiveCommand(header: CommandHeader, payload: ByteArray) {
        // The delegate may be absent; every delegate call below is null-safe and is then skipped.
        val commandDelegate = LXSendManager.sharedInstance.commandDelegate?.get()
        val command = Command.getCommandWith(header.command.key)
        // Keys that Command does not recognise are ignored without logging.
        if (command == Command.NONE) {
            return
        }

        QYLogger.d(TAG, "call onReceiveCommand, header=%04x, payload=%s".format(header.command.key, payload.toHexString()))
        when (header.command) {
            Command.TakePicture -> {
                QYLogger.d(TAG, "call onReceiveCommand, command=TakePicture")
                commandDelegate?.onReceiveLXCommand(header.command, succeed = true)
            }
            Command.TakeVideo -> {
                QYLogger.d(TAG, "call onReceiveCommand, command=TakeVideo")

                // 检查 payload 是否为空
                if (payload.isNotEmpty()) {
                    // 将第一个字节转换为无符号整数
                    val flag = (payload[0].toInt()) and 0xFF
                    // A first byte of 0x00 reports success and any other value reports failure,
                    // for example 0x01 gives false; an empty payload produces no callback at all.
                    val succeed = flag == 0x00
                    QYLogger.d(TAG, "call onReceiveCommand, succeed=$succeed")

                    commandDelegate?.onReceiveLXCommand(header.command, succeed = succeed)
                }
            }
            Command.TakeRecord -> {
                QYLogger.d(TAG, "call onReceiveCommand, command=TakeRecord")

                if (payload.isNotEmpty()) {
                    // 将第一个字节转换为无符号整数
                    val flag = (payload[0].toInt()) and 0xFF
                    val succeed = flag == 0x00
                    QYLogger.d(TAG, "call onReceiveCommand, succeed=$succeed")

                    commandDelegate?.onReceiveLXCommand(header.command, succeed = succeed)
                }
            }
            Command.TakePhotoAndRecognize -> {
                QYLogger.d(TAG, "call onReceiveCommand, command=TakePhotoAndRecognize")

                if (payload.isNotEmpty()) {
                    // 将第一个字节转换为无符号整数
                    val flag = (payload[0].toInt()) and 0xFF
                    val succeed = flag == 0x00
                    QYLogger.d(TAG, "call onReceiveCommand, succeed=$succeed")

                    commandDelegate?.onReceiveLXCommand(header.command, succeed = succeed)
                }
            }
            // Only a non-empty payload is parsed and forwarded; an empty response reaches neither
            // the delegate nor the log details.
            Command.FileTransferController -> {
                QYLogger.d(TAG, "【Notify调试】FileTransferController cmdType=${header.commandType} payloadLen=${payload.size}")
                // 解析 Response payload 中的 TLV（serverInfo 等字段）
                val hasResult = payload.isNotEmpty()
                if (hasResult) {
                    val responseInfo = FileTransferControlResponse.getResponseWith(payload)
                    QYLogger.d(TAG, "【Notify调试】hasServiceInfo=${responseInfo.hasServiceInfoPayload} hasReady=${responseInfo.hasReadyServiceInfo()} host=${responseInfo.serviceInfo?.host}")
                    responseInfo.printInfo()
                    commandDelegate?.onReceiveLXCommand(header.command, responseInfo)
                }
            }
            Command.OPUSControl -> {
                QYLogger.d(TAG, "call onReceiveCommand, command=OPUSControl")

                // 检查 payload 是否为空
                if (payload.isNotEmpty()) {
                    val responseInfo = OpusControlTLVResponse.getResponse(payload)
                    responseInfo.printInfo()

                    // isRunning is three-valued: true starts recording, false stops it, and null
                    // means the packet carries audio data instead of a state change.
                    if (responseInfo.isRunning ?: false) {
                        OpusManager.onStartRecording(opusPacketSize)
                    }
                    else if (responseInfo.isRunning == false) {
                        OpusManager.onStopRecording(opusPacketSize)
                    }
                    else {
                        val hasResult = responseInfo.opusData.isNotEmpty()
                        if (hasResult) {
                            // 若收到音频数据时状态仍为 Idle/Stop，
                            // 主动调用 onStartRecording 完成编码器初始化。
                            if (OpusManager.recordStaus == QYAudioRecorderStatus.Idle ||
                                OpusManager.recordStaus == QYAudioRecorderStatus.Stop) {
                                QYLogger.d(TAG, "Auto-triggering onStartRecording: first audio data arrived while status=${OpusManager.recordStaus}")
                                OpusManager.onStartRecording(opusPacketSize)
                            }
                            OpusManager.onRecording(responseInfo.opusData, opusPacketSize)
                        }
                    }
                }
            }
            Command.GetDeviceBasicInfo -> {
                QYLogger.d(TAG, "call onReceiveCommand, command=GetDeviceBasicInfo")

                // Unlike the branches above, this one parses and forwards even an empty payload.
                val responseInfo = DeviceInfoTLVResponse.getTLVFrom(payload)
                responseInfo.printUpdateInfo()
                commandDelegate?.onReceiveLXCommand(header.command, responseInfo)

                // The firmware-info load runs only after the delegate has received this response,
                // and only when SyncFileQuantity is among the updated properties.
                if (responseInfo.updateProperties.contains(GetDeviceInfoType.SyncFileQuantity)) {
                    LXBLEDispatch.onLoadFirmwareInfo()
                }
            }

            Command.NotifyDeviceInfo -> {
                QYLogger.d(TAG, "call onReceiveCommand, command=NotifyDeviceInfo")

                // Uses getNotifyFrom rather than getTLVFrom, and never starts a firmware-info
                // load.
                val responseInfo = DeviceInfoTLVResponse.getNotifyFrom(payload)
                responseInfo.printUpdateInfo()
                commandDelegate?.onReceiveLXCommand(header.command, responseInfo)
            }
            else -> {
                // Known commands without a branch are only logged, and for these no delegate is
                // notified.
                QYLogger.w(TAG, "未处理的Command。command=%04x".format(header.command.key))
            }
        }
    }

    private const val TAG = "LXBluetoothAccept"
}
