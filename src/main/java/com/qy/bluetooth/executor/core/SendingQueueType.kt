/*
 * Pairs each sending queue kind with a times count and an ACK-wait flag.
 */
package com.qy.bluetooth.executor.core

/**
 * 发送队列类型
 */
enum class SendingQueueType(val times: Int, val waitACK: Boolean) {
    Command(3, false), CommandAck(1, true), WaitUntilResp(3, true)
}
