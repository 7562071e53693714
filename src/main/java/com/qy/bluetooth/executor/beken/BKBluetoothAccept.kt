/*
 * Reassembles framed packets that a BLE device sends as notifications, then routes each finished
 * message to the command delegate, the send manager or the Opus recorder. onReceiveData is the
 * entry point. Apart from one characteristic that is forwarded as is, each notification is either
 * parsed by getPackIfPossible as a new pack with an 8-byte header or, when it does not parse,
 * appended to the pack in progress. A pack whose payload reaches its declared length goes into
 * packPool. Once a pack without the has-next flag completes, the pooled payloads are joined and
 * handed to onReceiveResp, which decodes them by command type. receivingPack and packPool are the
 * shared state, and onConnectionLost and onReceivingTimeout reset both.
 */
package com.qy.bluetooth.executor.beken

import android.bluetooth.BluetoothGattCharacteristic

import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.executor.core.IBluetoothAcceptor
import com.qy.bluetooth.executor.core.OpusManager
import com.qy.bluetooth.models.QYBKAIModels
import com.qy.bluetooth.models.QYBKAudioInfoModel
import com.qy.bluetooth.models.QYBKFirmwareInfoModel
import com.qy.bluetooth.models.QYBKMediaFileChangeModel
import com.qy.bluetooth.models.QYBKMediaTriggerModel
import com.qy.bluetooth.models.QYBKTestResult
import com.qy.bluetooth.models.QYBKVideoInfoModel
import com.qy.bluetooth.models.QYBKWifiModel
import com.qy.bluetooth.models.QYBatteryModel
import com.qy.bluetooth.models.QYPaymentAuthStateModel
import com.qy.bluetooth.objects.BKAIIntentType
import com.qy.bluetooth.objects.BKAIRequestResp
import com.qy.bluetooth.objects.BKAiAudioControlEvent
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.slice
import com.qy.bluetooth.tools.toHexString
import com.qy.bluetooth.tools.toInt

import java.nio.ByteOrder

/**
 * Keeps the reassembly state in object-wide fields, so there is only one message in progress per
 * process.
 */
object BKBluetoothAccept : IBluetoothAcceptor {
    /**
     * Packet size passed to every OpusManager call in the recording branches.
     */
    private const val opusPacketSize = 160
    /**
     * Sub-packs that are complete but flagged as having a follower. Their payloads are joined in
     * arrival order when the last one arrives.
     */
    private var packPool: MutableList<CMDPack> = mutableListOf()
    /**
     * Pack whose header has arrived but whose payload is still shorter than its declared length.
     * It is null between packs.
     */
    private var receivingPack: CMDPack? = null

    /**
     * One framed pack: the header fields parsed from the first 8 bytes, plus the payload bytes
     * gathered so far, including bytes from later notifications.
     */
    class CMDPack(
        var id: Int,
        var flag: Int,
        var index: Int,
        var crc: Int,
        var length: Int,
        var commandKey: UShort
    ) {
        /**
         * OK包标记
         */
        companion object {
            const val FlagOK = 0x40
            /**
             * Set on a pack that is followed by another pack of the same message. It only counts
             * together with FlagOK.
             */
            const val FlagHasNext = 0x80
            /**
             * Marks a pack as a reply to a command sent from this side. It only counts together
             * with FlagOK.
             */
            const val FlagResp = 0x20
        }

        /**
         * Concatenates into a new array. It is called once with the header pack's own trailing
         * bytes, then once for each continuation notification.
         */
        fun append(value: ByteArray) {
            this.payload += value
        }

        /**
         * The length field counts the two command bytes as well as the payload, hence the +2: a
         * length of 5 is full once 3 payload bytes are held. If more bytes arrive than declared,
         * the equality never holds again and the pack stays incomplete.
         */
        fun isFullPack(): Boolean {
            return length == payload.size + 2
        }

        /**
         * 包是否已经OK
         */
        fun isPackOK(): Boolean {
            return (flag and FlagOK) == FlagOK
        }

        /**
         * OK包是否要求还有包需要接
         */
        fun requiresNextPack(): Boolean {
            // Without FlagOK the has-next bit is ignored, so such a pack counts as neither
            // continued nor a reply.
            return isPackOK() && (flag and FlagHasNext) == FlagHasNext
        }

        /**
         * 是否为回复包
         */
        fun isRespPack(): Boolean {
            return isPackOK() && (flag and FlagResp) == FlagResp
        }

        /**
         * Starts empty and is only filled through append.
         */
        var payload: ByteArray = byteArrayOf()
    }

    /**
     * Parses a notification as the start of a pack. It returns null when the notification is
     * shorter than the header, lacks the 237 marker, lacks FlagOK or names an unknown command.
     * onReceiveData treats null as raw continuation bytes, so these checks are also what tell a
     * header from a payload fragment.
     */
    fun getPackIfPossible(value: ByteArray): CMDPack? {
        if (value.size < 8) {
            QYLogger.d(
                "ACCEPT",
                "getPackIfPossible ignored: too short size=${value.size} payload=${value.toHexString()}"
            )
            return null
        }
        val id = value[0].toInt().toUByte().toInt(); // must == 0xed
        val flag = value[1].toInt().toUByte().toInt();
        val index = value[2].toInt().toUByte().toInt();
        val crc = value[3].toInt().toUByte().toInt();
        // Big-endian length: bytes 0x00 0x05 give 5, which covers the two command bytes plus three
        // payload bytes.
        val len = (value[4].toUInt().toUByte().toInt()).shl(8) or
                (value[5].toUInt().toUByte().toInt())
        // The command key is also big-endian, taken from bytes 6 and 7.
        val command = (value[6].toInt().and(0xFF)).shl(8) or (value[7].toInt().and(0xFF))
        val commandKey = command.toUShort()
        // Everything after the header is payload. For a notification of exactly 8 bytes this is
        // empty.
        val arr: ByteArray = value.sliceArray(8..value.lastIndex)
        if (id != 237) {
            // head error
            QYLogger.d("ACCEPT", "getPackIfPossible ignored: invalid id=$id payload=${value.toHexString()}")
            return null
        }
        if ((flag and CMDPack.FlagOK) != CMDPack.FlagOK) {
            QYLogger.d("ACCEPT", "getPackIfPossible ignored: flag not ok flag=$flag payload=${value.toHexString()}")
            return null
        }
        // Unknown commands are rejected without a log line.
        if (BKCommandType.getCommandType(commandKey) == BKCommandType.None) {
            return null
        }
        val p = CMDPack(
            id, flag, index, crc, len, commandKey
        )
        p.append(arr)
        return p
    }

    /**
     * Drops any half-built message, so after reconnecting a pack can only start from a header.
     */
    override fun onConnectionLost() {
        QYLogger.d("ACCEPT", "call bluetoothAccept.onConnectionLost()")
        packPool.clear()
        receivingPack = null
    }

    /**
     * Feeds one notification into the reassembly. Each call ends in one of these ways: ignored,
     * forwarded to onReceiveWxPayload, appended, held as incomplete, pooled as a sub-pack, or
     * dispatched as a finished message.
     */
    override fun onReceiveData(value: ByteArray, characteristic: BluetoothGattCharacteristic) {
        QYLogger.d(
            "ACCEPT",
            "onReceiveData characteristic=${characteristic.uuid} size=${value.size} payload=${value.toHexString()}"
        )
        if (value.size == 0) {
            return;
        }
        // Compared as an uppercase string, so the match does not depend on the case that
        // UUID.toString produces.
        val uuid = characteristic.uuid.toString().uppercase()

        if (uuid == "00004A02-0000-1000-8000-00805F9B34FB") {
            QYLogger.d("ACCEPT", "收到微信数据包")
            // Data on this characteristic bypasses reassembly and leaves the pack state untouched.
            BKSendManager.sharedInstance.commandDelegate?.get()?.onReceiveWxPayload(value)
            return
        }

        // No pack in progress, so only a valid header can start one. A fragment that arrives here
        // yields null and is dropped at the null check below.
        if (receivingPack == null) {
            QYLogger.d("ACCEPT", "初始化CMDPack")
            val pack = getPackIfPossible(value)
            receivingPack = pack
        } else {
            QYLogger.d("ACCEPT", "receivingPack command=${receivingPack!!.commandKey}")
            // Parsing again decides whether this notification is a new header or more payload for
            // the pack in progress.
            val tempPack = getPackIfPossible(value)
            if (tempPack != null) {
                // A header for the same command while a pack is incomplete, or a reply header for
                // another command, leaves receivingPack as it was, and the notification's bytes
                // are not used.
                if (tempPack.commandKey != receivingPack?.commandKey) {
                    // A complete single device-initiated pack for another command is dispatched at
                    // once, and receivingPack is left untouched. Otherwise it replaces the pack in
                    // progress.
                    if (tempPack.isPackOK() && !tempPack.isRespPack()) {
                        //如果正在接收的包和缓冲区包不同。
                        //包OK
                        //包不需要Resp
                        if (tempPack.isFullPack() && !tempPack.requiresNextPack()) {
                            QYLogger.d("ACCEPT", "中途来其他包，释放掉。")
                            onReceiveResp(tempPack.commandKey, tempPack.payload, false)
                            return
                        }
                        // Pooled sub-packs of the interrupted message are discarded before the new
                        // pack takes over.
                        packPool.clear()
                        receivingPack = tempPack
                    }
                }
            } else {
                QYLogger.d("ACCEPT", "追加payload")
                // A notification that fails header parsing is taken as raw payload and appended
                // whole.
                receivingPack?.append(value)
            }
        }

        val pack = receivingPack
        if (pack == null) {
            QYLogger.d("ACCEPT", "CMDPack 为空")
            return;
        }

        val command = BKCommandType.getCommandType(pack.commandKey)
        QYLogger.d("ACCEPT", "RECEIVEPACK pack.command=$command len=${pack.length} currentPayload.len=${pack.payload.size}")
        // An incomplete pack stays in receivingPack. The return skips the reset at the end, so the
        // next notification can extend it.
        if (!pack.isFullPack()) {
            //不是完整包
            QYLogger.d("ACCEPT", "包不完整，继续等待")
            return
        }

        // Only complete packs enter the pool.
        packPool.add(pack)

        if (!pack.requiresNextPack()) {
            //是一个完整包
            val temCommand = pack.commandKey
            var rr = byteArrayOf()
            //检查正在接收的碎片表
            QYLogger.d("ACCEPT", "准备拼接收到的包。pack.count=${packPool.size}")
            // Payloads are joined in arrival order. The index field is only logged here.
            packPool.forEachIndexed { i, p ->
                QYLogger.d("ACCEPT", "packs index=$i p.index=${p.index} p.len=${p.payload.size} payload=${p.payload.toHexString()}")
                rr += p.payload
            }

            packPool.clear()

            QYLogger.d(
                "ACCEPT",
                "包全部收完. command=$command p.len=${rr.size} payload=${rr.toHexString()}"
            )
            val pendingCommand = BKSendManager.sharedInstance.currentPendingCommand()
            // A message counts as the answer to the queued command if it carries the reply flag or
            // if its command equals the one the send manager is waiting for. So a device-initiated
            // pack for the pending command also consumes the queue entry.
            val shouldConsumeQueue = pack.isRespPack() || pendingCommand == command
            QYLogger.d(
                "ACCEPT",
                "queue match check pending=$pendingCommand command=$command isResp=${pack.isRespPack()} shouldConsumeQueue=$shouldConsumeQueue"
            )
            if (shouldConsumeQueue) {
                //确认为回复包
                QYLogger.d("ACCEPT", "回复包。")
                // The send manager hears of the reply before the payload is decoded.
                BKSendManager.sharedInstance.onReceivePacket(command)
                onReceiveResp(temCommand, rr)
                //完整包回复
            } else {
                QYLogger.d("ACCEPT", "命令包。")
                // Passing false lets onReceiveResp tell device-initiated messages from replies,
                // which the BKRequestAI branch relies on.
                onReceiveResp(temCommand, rr, false)
                //完整包命令
            }
        } else {
            QYLogger.d("ACCEPT", "没收完，继续等下一包拼接")
            // Applies the same matching rule as for a finished message, but to each intermediate
            // sub-pack.
            val pendingCommand = BKSendManager.sharedInstance.currentPendingCommand()
            val shouldExtendTimer = pack.isRespPack() || pendingCommand == command
            QYLogger.d(
                "ACCEPT",
                "sub-packet queue match pending=$pendingCommand command=$command isResp=${pack.isRespPack()} shouldExtendTimer=$shouldExtendTimer"
            )
            if (shouldExtendTimer) {
                BKSendManager.sharedInstance.onReceiveSubPacket(command)
            }
        }
        // Reached for every complete pack, final or not, so the next notification has to begin
        // with a header.
        receivingPack = null
    }

    override fun onReceivingTimeout() {
        QYLogger.d("ACCEPT",  "call onTimeout()")
        // The partial pack and any pooled parts are dropped. onConnectionLost clears both too.
        receivingPack = null
        packPool.clear()
    }

    /**
     * Decodes a finished payload by command type and reports the result through the delegate.
     * Without a delegate the parsed models are dropped. Recording commands still drive
     * OpusManager, and firmware info still notifies BKBLEDispatch.
     */
    internal fun onReceiveResp(commandKey: UShort, payload: ByteArray, isRespPack: Boolean = true) {
        val commandDelegate = BKSendManager.sharedInstance.commandDelegate?.get()
        val command = BKCommandType.getCommandType(commandKey)
        // Unknown keys produce no callback at all.
        if (command == BKCommandType.None) {
            return
        }
        when (command) {
            // These commands are consumed without a delegate call, unlike the else branch, which
            // reports true.
            BKCommandType.BKActivity -> {}
            BKCommandType.BKTellDeviceInitialized -> {}
            // This branch and the others that pass true are acknowledgements only; the payload is
            // not read.
            BKCommandType.BKSetTimeZone -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKGetBatteryInfo -> {
                //获取电池信息
                val batteryInfo = QYBatteryModel.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, batteryInfo)
            }
            BKCommandType.BKGetFirmwareInfo -> {
                val firmwareInfo = QYBKFirmwareInfoModel.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, firmwareInfo)

                // Runs after the delegate has the model, and runs even when no delegate is set.
                BKBLEDispatch.onLoadFirmwareInfo()
            }
            BKCommandType.BKConnectWiFi -> {}
            BKCommandType.BKControlWifi -> {}
            BKCommandType.BKServerVAD -> {}
            BKCommandType.BKUnbindDevice -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKQueryOfflineAuthState -> {
                val state = QYPaymentAuthStateModel.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, state)
            }
            BKCommandType.BKTellOfflineAuthResult -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKSetOfflineASStatus -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKGetOfflineASStatus -> {
                // toInt keeps the sign, so a status byte of 0x80 or above arrives negative; for
                // example, 0xFF becomes -1. The same holds for the other branches that read
                // payload[0].
                val status = payload[0].toInt()
                commandDelegate?.onReceiveBKCommand(command, status)
            }
            BKCommandType.BKGetVideoConfig -> {
                //获取视频配置信息。
                val info = QYBKVideoInfoModel.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, info)
            }
            BKCommandType.BKGetAudioConfig -> {
                val info = QYBKAudioInfoModel.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, info)
            }
            BKCommandType.BKGetNetworkStatus -> {
                val status = QYBKWifiModel.QYBKNetworkStatusModel.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, status)
            }
            BKCommandType.BKControlFTP -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKSetAccessToken -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKDetectionUpgrade -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKMediaChanges -> {
                //媒体文件变更。
                val model = QYBKMediaFileChangeModel.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, model)
            }
            BKCommandType.BKRequestAI -> {
                val request = payload[0].toInt()
                val requestResp = BKAIRequestResp.getObject(request)
                // Only device-initiated requests are forwarded. A reply to a BKRequestAI sent from
                // this side produces no callback.
                if (!isRespPack) {
                    commandDelegate?.onReceiveBKCommand(command, requestResp)
                }
            }
            BKCommandType.BKRecordControl -> {
                val control = payload[0].toInt()
                val controlEvent = BKAiAudioControlEvent.getObject(control)
                // Stop and Cancel both end the recording the same way.
                when (controlEvent) {
                    BKAiAudioControlEvent.Start -> {
                        OpusManager.onStartRecording(opusPacketSize)
                    }
                    BKAiAudioControlEvent.Recording -> {
                        OpusManager.onReadyRecording(opusPacketSize)
                    }
                    BKAiAudioControlEvent.Stop -> {
                        OpusManager.onStopRecording(opusPacketSize)
                    }
                    BKAiAudioControlEvent.Cancel -> {
                        OpusManager.onStopRecording(opusPacketSize)
                    }
                }
            }
            BKCommandType.BKRecordData -> {
                if (payload.size < 3) {
                    return
                }
                // Layout: one option byte, then a two-byte big-endian length, then that many audio
                // bytes. For example, 0x01 0x00 0xA0 followed by 160 bytes gives len 160 and needs
                // at least 163 bytes in all. Anything shorter is dropped silently.
                val option = payload[0]
                val len = payload.slice(1, 2).toUByteArray().toInt(ByteOrder.BIG_ENDIAN) // size
                if (payload.size < 3 + len) {
                    return
                }
                val dataArr = payload.slice(3, len)
                OpusManager.onRecording(dataArr, opusPacketSize)
            }
            BKCommandType.BKStopRecord -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKResumeRecord -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKWearingDetection -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKAIIntent -> {
                // An empty payload is dropped rather than reported.
                if (payload.size == 0) {
                    return
                }
                val value = payload[0].toInt()
                val intent = BKAIIntentType.getObject(value)
                commandDelegate?.onReceiveBKCommand(command, intent)
            }
            BKCommandType.BKIntentImageData -> {
                // A payload under 10 bytes is dropped without telling the delegate. The sensor and
                // camera test branches below do the same with their own minimums.
                if (payload.size < 10) {
                    return
                }
                val intentImageData = QYBKAIModels.QYBKIntentImageModel.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, intentImageData)
            }
            BKCommandType.BKGetMediaTrigger -> {
                val mediaTriggerModel = QYBKMediaTriggerModel.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, mediaTriggerModel)
            }
            BKCommandType.BKMediaInterruptionRequest -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKTestSDCard -> {
                val value = payload[0].toInt()
                commandDelegate?.onReceiveBKCommand(command, value)
            }
            BKCommandType.BKTestGSensor -> {
                if (payload.size < 7) {
                    return
                }
                val gModel = QYBKTestResult.GSensorResponse.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, gModel)
            }
            BKCommandType.BKTestCamera -> {
                if (payload.size < 10) {
                    return
                }
                val cameraModel = QYBKTestResult.CameraResponse.getModel(payload)
                commandDelegate?.onReceiveBKCommand(command, cameraModel)
            }
            BKCommandType.BKTestWriteBTName -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKTestWiFi, BKCommandType.BKTestSpeaker,
            BKCommandType.BKTestTouchPanel, BKCommandType.BKTestMic, BKCommandType.BKTestFlashlight,
            BKCommandType.BKTestRestoreFactory, BKCommandType.BKTestBT -> {
                // These tests report the raw first byte as their result code.
                val value = payload[0].toInt()
                commandDelegate?.onReceiveBKCommand(command, value)
            }
            BKCommandType.BKRestoreFactory -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKReboot -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            BKCommandType.BKSetSystem -> {
                commandDelegate?.onReceiveBKCommand(command, true)
            }
            else -> {
                // Any other known command is reported as a plain success.
                commandDelegate?.onReceiveBKCommand(command, true)
            }
        }
    }
}
