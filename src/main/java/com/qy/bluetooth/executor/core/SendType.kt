/*
 * Labels why a packet is sent; isNormalType is true only for Normal.
 */
package com.qy.bluetooth.executor.core

/**
 * 发送情况，默认是 Normal:正常，ResendByTimeout: 因超时重传，ResendByFailure: 因发送失败重传
 */
enum class SendType {
    Normal, ResendByTimeout, ResendByFailure;

    val isNormalType: Boolean
        get() = this == Normal
}
