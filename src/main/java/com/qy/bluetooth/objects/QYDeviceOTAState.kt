package com.qy.bluetooth.objects

/**
 * @Description 扫描的设备返回的OTA状态
 */
enum class QYDeviceOTAState {
    Normal,

    // 设备要求OTA升级
    RequiresOTA
}
