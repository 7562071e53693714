package com.qy.bluetooth.interfaces

/**
 * 指令失败原因
 */
enum class QYCommandError {
    // 发送次数用完仍没有回复（或写入一直失败）
    Timeout
}
