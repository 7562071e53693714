package com.qy.bluetooth.interfaces

import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.cmd.lanxun.Command
import com.qy.bluetooth.objects.QYAudioRecorderStatus

/**
 * 指令回调：设备的回复与主动上报，指令失败，录音状态与解码后的 PCM，微信鉴权数据
 */
interface QYCommandDelegate {
    /**
     * A BK reply or device push. response is true, an Int, an enum or the parsed model.
     */
    fun onReceiveBKCommand(commandType: BKCommandType, response: Any)

    fun onFailedCommand(commandType: BKCommandType, error: QYCommandError)

    /**
     * An LX reply or notify. response is a parsed TLV response, or a Boolean for the media commands.
     */
    fun onReceiveLXCommand(commandType: Command, response: Any)

    fun onReceiveLXCommand(commandType: Command, succeed: Boolean) = onReceiveLXCommand(commandType, succeed as Any)

    fun onFailedLXCommand(commandType: Command, error: QYCommandError)

    fun onRecordStatusChanged(status: QYAudioRecorderStatus)

    fun onRecordDecodePCMData(audioData: ByteArray)

    fun onRecordDecodeComplete()

    /**
     * Raw bytes from the 4A02 characteristic, for the WeChat pay certification.
     */
    fun onReceiveWxPayload(payload: ByteArray)
}
