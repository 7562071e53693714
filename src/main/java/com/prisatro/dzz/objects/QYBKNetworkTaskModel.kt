package com.prisatro.dzz.objects

/**
 * 蓝牙和网络处理任务组
 */
class QYBKNetworkTaskModel {
    /**
     * 正在同步相册
     */
    var isSyncAlbum = false

    /**
     * 正在使用 OTA 功能
     */
    var isOTA = false

    /**
     * 配网使用
     */
    var dialogConnectSsid = false

    /**
     * 配网使用
     */
    var isConnectingHotspot = false

    /**
     * 是否强制更新
     */
    var isForceUpgrade = false
}
