/*
 * Encodes commands for the device and hands each one to BKSendManager.sharedInstance.sendCommand.
 * Every public method takes the same path: it builds an optional payload by appending bytes to an
 * empty array, gets a command from CMDMaker.makeCMD with a BKCommandType and a SendingQueueType,
 * and sends it. Only sendWxPayload, bk_testCamera and bk_testMic change the command after makeCMD
 * returns. The object keeps no fields besides its log tag, so each call depends only on its
 * arguments. Text goes out as a one-byte length followed by US-ASCII bytes, and flags and enum
 * values go out as one byte each.
 */
package com.qy.bluetooth.executor.beken

import android.annotation.SuppressLint
import android.util.Log
import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.cmd.beken.CMDMaker
import com.qy.bluetooth.executor.core.SendingQueueType
import com.qy.bluetooth.models.QYDateTimeZoneSetModel
import com.qy.bluetooth.models.QYSystemSetModel
import com.qy.bluetooth.objects.BKAIIntentType
import com.qy.bluetooth.objects.BKAIRequestResp
import com.qy.bluetooth.objects.BKMediaTaskType
import com.qy.bluetooth.objects.BKVadReasonType
import com.qy.bluetooth.objects.BKVadType
import com.qy.bluetooth.objects.BKWifiMode
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toByte
import com.qy.bluetooth.tools.toByteArray
import com.qy.bluetooth.tools.toByteArray8
import com.qy.bluetooth.tools.toByteArray16
import java.nio.ByteOrder

object BKBluetoothSend {

    // TAG
    private const val TAG = "QYBluetoothSend"

    /**
     * 连接丢失回调
     */
    internal fun onConnectionLost() {
        // This only logs, because the object has no per-connection state to clear, unlike
        // BKBLEDispatch.onConnectionLost.
        QYLogger.d(TAG,"call BluetoothSend.onConnectionLost()")
    }

    /**
     * 发送微信鉴权的payload
     */
    fun sendWxPayload(payload:ByteArray) {
        // The command is created without a payload and filled in afterwards. This is the only
        // method here that sets writeCharacteristic, pointing it at the manager's
        // wxWriteCharacteristic.
        val commands = CMDMaker.makeCMD(BKCommandType.WxAuthPayload, SendingQueueType.Command);
        commands.payload = payload;
        commands.writeCharacteristic = BKSendManager.sharedInstance.wxWriteCharacteristic
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 设置系统参数
     */
    @SuppressLint("MissingPermission")
    fun bk_setSystem(model: QYSystemSetModel) {
        // The layout is the deviceType byte, then deviceId and languageCode, each as a length byte
        // plus ASCII bytes. For example, type 2, id "AB12" and language "en" give 02 04 41 42 31
        // 32 02 65 6E.
        var payload = ByteArray(0)
        payload += model.deviceType.toByte()
        val deviceIdData = model.deviceId.toByteArray(Charsets.US_ASCII)
        // The length prefix is one byte, so Int.toByte keeps only the low 8 bits of the size:
        // lengths 0 to 255 round-trip, and 256 would be written as 00.
        payload += deviceIdData.size.toByte()
        payload += deviceIdData
        // languageCode follows the same length-plus-ASCII pattern as deviceId. A non-ASCII
        // character is replaced during encoding and still counts as one byte.
        val languageData = model.languageCode.toByteArray(Charsets.US_ASCII)
        payload += languageData.size.toByte()
        payload += languageData
        // Every method here uses WaitUntilResp except sendWxPayload, bk_activeAsk, bk_unbind,
        // bk_tellDeviceInitialized and bk_respAIRequest, which use Command.
        val commands = CMDMaker.makeCMD(BKCommandType.BKSetSystem, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 设置时区
     */
    @SuppressLint("MissingPermission")
    fun bk_setTimeZone(model: QYDateTimeZoneSetModel) {
        var payload = ByteArray(0)
        // The field order is timestamp, then timeZone, then timeFormat.value, each converted in
        // big-endian order. The number of bytes each field takes is set by the tools extensions
        // used.
        payload += model.timestamp.toByteArray(ByteOrder.BIG_ENDIAN)
        payload += model.timeZone.toByteArray8(ByteOrder.BIG_ENDIAN)
        payload += model.timeFormat.value.toByteArray8(ByteOrder.BIG_ENDIAN)
        val commands = CMDMaker.makeCMD(BKCommandType.BKSetTimeZone, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 获取电池信息
     */
    @SuppressLint("MissingPermission")
    fun bk_getBatteryInfo() {
        // Requests with nothing to send use the makeCMD overload that takes no payload.
        val commands = CMDMaker.makeCMD(BKCommandType.BKGetBatteryInfo, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 获取固件版本
     */
    @SuppressLint("MissingPermission")
    fun bk_getFirmwareInfo() {
        // BKBLEDispatch.initBKDevice also queues this during connection setup, together with the
        // battery, media-change, video, audio and media-trigger queries.
        val commands = CMDMaker.makeCMD(BKCommandType.BKGetFirmwareInfo, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 恢复出厂
     */
    @SuppressLint("MissingPermission")
    fun bk_restoreFactory() {
        val commands = CMDMaker.makeCMD(BKCommandType.BKRestoreFactory, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 重启
     */
    @SuppressLint("MissingPermission")
    fun bk_reboot() {
        val commands = CMDMaker.makeCMD(BKCommandType.BKReboot, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 绑定并启动
     */
    @SuppressLint("MissingPermission")
    fun bk_activeAsk() {
        var payload = ByteArray(0)
        // The payload is always the single constant 0x01; no parameter can change it.
        payload += 0x01.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKActivity, payload, SendingQueueType.Command);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 解除绑定
     */
    @SuppressLint("MissingPermission")
    fun bk_unbind() {
        // Unbinding carries no payload, unlike bk_activeAsk, which sends a flag byte.
        val commands = CMDMaker.makeCMD(BKCommandType.BKUnbindDevice, SendingQueueType.Command);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 获取离线识别鉴权状态
     */
    @SuppressLint("MissingPermission")
    fun bk_getOfflineASAuthState() {
        val commands = CMDMaker.makeCMD(BKCommandType.BKQueryOfflineAuthState, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 设置离线识别鉴权结果
     */
    @SuppressLint("MissingPermission")
    fun bk_tellOfflineASResult() {
        var payload = ByteArray(0)
        // As in bk_activeAsk, the result reported is the fixed byte 0x01, not a value the caller
        // supplies.
        payload += 0x01.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKTellOfflineAuthResult, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 设置离线识别开关
     */
    @SuppressLint("MissingPermission")
    fun bk_setOfflineEnabled(enabled: Boolean) {
        var payload = ByteArray(0)
        // The Boolean becomes one byte through the tools toByte extension. bk_controlFTP and
        // bk_setWearingDetection encode their flag the same way.
        payload += enabled.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKSetOfflineASStatus, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 获取离线识别开关
     */
    @SuppressLint("MissingPermission")
    fun bk_getOfflineEnabled() {
        val commands = CMDMaker.makeCMD(BKCommandType.BKGetOfflineASStatus, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 通知设备初始化完成
     */
    @SuppressLint("MissingPermission")
    fun bk_tellDeviceInitialized() {
        // BKBLEDispatch.initBKDevice does not send this, so a caller decides when the device gets
        // this notice.
        val commands = CMDMaker.makeCMD(BKCommandType.BKTellDeviceInitialized, SendingQueueType.Command);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 设置录像取值
     */
    @SuppressLint("MissingPermission")
    fun bk_setVideoConfig(duration:Int) {
        // Encoding and sending sit inside try, so an Exception from toByteArray16, makeCMD or
        // sendCommand is logged with android Log instead of QYLogger and is not rethrown.
        try {
            // The duration Int is converted by toByteArray16 in big-endian order, so its
            // high-order byte comes first.
            val payload = duration.toByteArray16(ByteOrder.BIG_ENDIAN);
            val commands = CMDMaker.makeCMD(BKCommandType.BKSetVideoConfig, payload, SendingQueueType.WaitUntilResp);
            BKSendManager.sharedInstance.sendCommand(commands);
        } catch (e: Exception) {
            Log.e("RDBluetoothSend", "bk_setVideoConfig error: ${e.message}")
        }
    }

    /**
     * 获取录像取值
     */
    @SuppressLint("MissingPermission")
    fun bk_getVideoConfig() {
        val commands = CMDMaker.makeCMD(BKCommandType.BKGetVideoConfig, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 设置采音取值
     */
    @SuppressLint("MissingPermission")
    fun bk_setAudioConfig(duration:Int) {
        try {
            // This is encoded and guarded the same way as bk_setVideoConfig; only the command type
            // differs.
            val payload = duration.toByteArray16(ByteOrder.BIG_ENDIAN);
            val commands = CMDMaker.makeCMD(BKCommandType.BKSetAudioConfig, payload, SendingQueueType.WaitUntilResp);
            BKSendManager.sharedInstance.sendCommand(commands);
        } catch (e: Exception) {
            Log.e("RDBluetoothSend", "bk_setVideoConfig error: ${e.message}")
        }
    }

    /**
     * 获取采音配置
     */
    @SuppressLint("MissingPermission")
    fun bk_getAudioConfig() {
        val commands = CMDMaker.makeCMD(BKCommandType.BKGetAudioConfig, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     *  获取网络状态
     */
    @SuppressLint("MissingPermission")
    fun bk_getNetworkStatus() {
        val commands = CMDMaker.makeCMD(BKCommandType.BKGetNetworkStatus, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 控制 WiFi 开关
     */
    @SuppressLint("MissingPermission")
    fun bk_controlWiFi(mode: BKWifiMode, enabled: Boolean) {
        var payload = ByteArray(0)
        // The payload is two bytes in this order: the mode value, then the enabled flag.
        payload += mode.value.toByte()
        payload += enabled.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKControlWifi, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 控制 FTP 服务开关
     */
    @SuppressLint("MissingPermission")
    fun bk_controlFTP(enabled: Boolean) {
        var payload = ByteArray(0)
        payload += enabled.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKControlFTP, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 检测设备升级
     */
    @SuppressLint("MissingPermission")
    fun bk_makeDeviceUpgrade() {
        val commands = CMDMaker.makeCMD(BKCommandType.BKDetectionUpgrade, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 获取媒体变化信息
     */
    @SuppressLint("MissingPermission")
    fun bk_mediaChanges() {
        val commands = CMDMaker.makeCMD(BKCommandType.BKMediaChanges, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 响应开始AI请求
     */
    @SuppressLint("MissingPermission")
    fun bk_respAIRequest(resp: BKAIRequestResp, vad: BKVadType) {
        var payload = ByteArray(0)
        // The payload is two bytes: the response value first, then the VAD type value.
        payload += resp.value.toByte()
        payload += vad.value.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKRequestAI, payload, SendingQueueType.Command);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 设备停止录音
     */
    @SuppressLint("MissingPermission")
    fun bk_makeDeviceStopAudio(reasonType: BKVadReasonType = BKVadReasonType.Server) {
        var payload = ByteArray(0)
        // When the caller omits the argument, reasonType is BKVadReasonType.Server, so the payload
        // is that value's single byte.
        payload += reasonType.value.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKStopRecord, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 设备继续录音
     */
    @SuppressLint("MissingPermission")
    fun bk_makeDeviceResumeAudio() {
        // Resuming carries no payload, whereas bk_makeDeviceStopAudio always sends a one-byte
        // reason.
        val commands = CMDMaker.makeCMD(BKCommandType.BKResumeRecord, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 佩戴设置
     */
    @SuppressLint("MissingPermission")
    fun bk_setWearingDetection(enabled: Boolean) {
        var payload = ByteArray(0)
        payload += enabled.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKWearingDetection, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * AI操作请求
     */
    @SuppressLint("MissingPermission")
    fun bk_triggerIntentType(intent: BKAIIntentType) {
        var payload = ByteArray(0)
        // The payload is one byte holding the intent's value.
        payload += intent.value.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKAIIntent, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * ServerVAD
     */
    @SuppressLint("MissingPermission")
    fun bk_serverVad() {
        val command = CMDMaker.makeCMD(BKCommandType.BKServerVAD, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * 获取媒体配置
     */
    @SuppressLint("MissingPermission")
    fun bk_getMediaTrigger() {
        val command = CMDMaker.makeCMD(BKCommandType.BKGetMediaTrigger, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * 设置媒体配置
     */
    @SuppressLint("MissingPermission")
    fun bk_setMediaTrigger(task: BKMediaTaskType, enabled: Boolean) {
        var payload = ByteArray(0)
        // This uses the same two-byte layout as bk_controlWiFi: the task value, then the enabled
        // flag.
        payload += task.value.toByte()
        payload += enabled.toByte()
        val commands = CMDMaker.makeCMD(BKCommandType.BKSetMediaTrigger, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * SD卡测试
     */
    @SuppressLint("MissingPermission")
    fun bk_testSDCard() {
        val command = CMDMaker.makeCMD(BKCommandType.BKTestSDCard, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * 重力传感器测试
     */
    @SuppressLint("MissingPermission")
    fun bk_testGSensor() {
        val command = CMDMaker.makeCMD(BKCommandType.BKTestGSensor, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * 摄像头测试
     */
    @SuppressLint("MissingPermission")
    fun bk_testCamera() {
        val command = CMDMaker.makeCMD(BKCommandType.BKTestCamera, SendingQueueType.WaitUntilResp);
        // The camera and MIC tests are the only commands here that call setTimeoutSecond; all
        // others keep the timeout that makeCMD gives them.
        command.setTimeoutSecond(5)
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * 蓝牙测试
     */
    @SuppressLint("MissingPermission")
    fun bk_testBT() {
        val command = CMDMaker.makeCMD(BKCommandType.BKTestBT, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * WiFi测试
     */
    @SuppressLint("MissingPermission")
    fun bk_testWiFi() {
        val command = CMDMaker.makeCMD(BKCommandType.BKTestWiFi, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * 恢复出厂测试
     */
    @SuppressLint("MissingPermission")
    fun bk_testRestoreFactory() {
        val command = CMDMaker.makeCMD(BKCommandType.BKTestRestoreFactory, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * 写BT名称
     */
    @SuppressLint("MissingPermission")
    fun bk_testWriteBTName(name: String) {
        // The name is cut to its first 6 characters, and US-ASCII encoding writes one byte per
        // character with unmappable ones replaced, so the length byte is at most 6. For example,
        // "ABCDEFGH" is sent as 06 41 42 43 44 45 46.
        val name = name.take(6)
        val nameData = name.toByteArray(Charsets.US_ASCII)
        var payload = ByteArray(0)
        payload += nameData.size.toByte()
        payload += nameData
        val commands = CMDMaker.makeCMD(BKCommandType.BKTestWriteBTName, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(commands);
    }

    /**
     * 测试喇叭
     */
    @SuppressLint("MissingPermission")
    fun bk_testSpeaker() {
        val command = CMDMaker.makeCMD(BKCommandType.BKTestSpeaker, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * 触摸板开关测试
     */
    @SuppressLint("MissingPermission")
    fun bk_testTouchPanel() {
        val command = CMDMaker.makeCMD(BKCommandType.BKTestTouchPanel, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * MIC测试
     */
    @SuppressLint("MissingPermission")
    fun bk_testMic() {
        val command = CMDMaker.makeCMD(BKCommandType.BKTestMic, SendingQueueType.WaitUntilResp);
        // The MIC test asks for 8 seconds, which the setter clamps to 6.
        command.setTimeoutSecond(8)
        BKSendManager.sharedInstance.sendCommand(command);
    }

    /**
     * 灯光测试
     */
    @SuppressLint("MissingPermission")
    fun bk_testFlashlight() {
        // The payload is the Int 1 converted by toByteArray8 with no byte order passed, so the
        // extension's default order applies.
        val payload = 1.toByteArray8()
        val command = CMDMaker.makeCMD(BKCommandType.BKTestFlashlight, payload, SendingQueueType.WaitUntilResp);
        BKSendManager.sharedInstance.sendCommand(command);
    }
}
