package com.qy.bluetooth.cmd.lanxun

/**
 * 设备文件服务地址（文件传输通知 type 4）
 */
class ServiceInfo {
    // 1 = http, else https
    var protocol: Int = 1
    var host: String = ""
    // 0 means not given; the caller then uses 80
    var port: Int = 0
    var path: String = ""
    var fileListName: String = "media.config"
}
