/*
 * Stages of one authorization attempt: not started, running, or ended.
 */
package com.qy.wxpayauthenticator

/**
 * -----------------------------------------
 * 授权进度
 */
enum class WxPayAuthProgress {
    Unknown, Processing, Finished
}
