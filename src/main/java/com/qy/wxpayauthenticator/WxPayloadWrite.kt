/*
 * Transport for outgoing payload bytes; its Boolean result is returned to the payment API's
 * writer.
 */
package com.qy.wxpayauthenticator

/**
 * -----------------------------------------
 * 写数据回调
 */
interface WxPayloadWrite {

    fun writeWxPayload(data: ByteArray): Boolean

}
