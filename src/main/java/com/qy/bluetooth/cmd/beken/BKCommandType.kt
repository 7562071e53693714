/*
 * Defines each device command with the 16-bit key it carries on the wire, grouped as settings,
 * queries, network setup, AI, media interaction and tests. CMDMaker writes keyCommand big-endian
 * at the front of every packet payload. getCommandType maps a received key back to its entry.
 */
package com.qy.bluetooth.cmd.beken

/**
 * keyCommand is internal, so only this module reads or compares the raw key values.
 */
enum class BKCommandType(internal val keyCommand: UShort) {
    /**
     * None is what getCommandType returns for any unrecognised key, so callers should read None as
     * "unknown" rather than as a real command.
     */
    None(0x0000u),

    WxAuthPayload(0xf0f1u),


    // 设置类
    BKSetSystem(0x1001u), // 系统设置
    BKSetTimeZone(0x1002u), // 时区设置

    // 查询类
    BKGetBatteryInfo(0x1003u), // 查询电池信息
    BKGetFirmwareInfo(0x1004u), // 查询固件版本
    BKRestoreFactory(0x1005u), // 恢复出厂设置
    BKReboot(0x1006u), // 重启
    BKActivity(0x1007u), // 查询激活时间，配网时间，连接蓝牙时间
    BKUnbindDevice(0x1008u), // 解绑设备
    BKQueryOfflineAuthState(0x1009u), // 查询离线授权状态
    BKTellOfflineAuthResult(0x100au), // 告知离线授权结果
    BKSetOfflineASStatus(0x100bu), // 设置离线语音状态
    BKGetOfflineASStatus(0x100cu), // 查询离线语音配置
    BKTellDeviceInitialized(0x100du), // 上报初始化完成
    BKSetVideoConfig(0x100eu), // 视频设置
    BKGetVideoConfig(0x100fu), // 查询视频设置
    BKSetAudioConfig(0x1010u), // 音频采样率设置
    BKGetAudioConfig(0x1011u), // 查询音频采样率设置

    // 配网类
    BKGetNetworkStatus(0x1120u),  // 查询设备联网状态
    BKScanWiFi(0x1121u), // 扫描WiFi
    BKWiFiList(0x1122u), // 查询扫描到的WiFi列表
    BKConnectWiFi(0x1123u), // 连接WiFi
    BKControlWifi(0x1124u), // 控制WiFi
    BKControlFTP(0x1125u),


    // AI 类
    BKSetAccessToken(0x1201u),
    BKDetectionUpgrade(0x1202u),


    BKMediaChanges(0x1203u),  // 媒体交互-控制
    BKRequestAI(0x1204u),  // 媒体交互-请求AI推理
    BKRecordControl(0x1205u),  // 媒体交互-录音控制
    BKRecordData(0x1206u),  // 媒体交互-录音数据上传
    BKStopRecord(0x1207u),  // 媒体交互-停止录音
    BKResumeRecord(0x1208u),  // 媒体交互-恢复录音
    BKWearingDetection(0x1209u),  // 媒体交互-佩戴检测
    BKAIIntent(0x120Au),  // 媒体交互-视觉意图
    BKIntentImageData(0x120Bu),  // 媒体交互-意图图片数据
    BKServerVAD(0x120Cu),  // 媒体交互-服务端VAD命令
    BKGetMediaTrigger(0x120Du),  // 媒体交互-获取媒体触发配置
    BKSetMediaTrigger(0x120Eu),  // 媒体交互-设置媒体触发配置
    BKMediaInterruptionRequest(0x120Fu),  // 媒体交互-媒体中断请求


    // 测试类
    BKTestSDCard(0x1301u),
    BKTestGSensor(0x1302u),
    BKTestCamera(0x1303u),
    BKTestBT(0x1304u),
    BKTestWiFi(0x1305u),
    BKTestRestoreFactory(0x1306u),
    BKTestWriteBTName(0x1307u),
    BKTestSpeaker(0x1308u),
    BKTestTouchPanel(0x1309u),
    BKTestMic(0x130au),
    BKTestFlashlight(0x130bu);


    companion object {
        /**
         * Linear search over all entries where the first match wins, so keys must stay unique. For
         * example, 0x1122 returns BKWiFiList, and a key that no entry uses returns None.
         */
        internal fun getCommandType(commandKey: UShort): BKCommandType {
            return BKCommandType.entries.find {
                it.keyCommand == commandKey
            } ?: None
        }
    }
}
