/*
 * Logs each authentication payload and passes it to BluetoothSendHub.sendWxPayload, returning true
 * once that call returns without throwing.
 */
package com.prisatro.dzz.flutterPlatform

import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.commonutils.common.ByteUtils
import com.qy.commonutils.common.LogUtils
import com.qy.wxpayauthenticator.WxPayloadWrite

class BluetoothWxPayloadWriter : WxPayloadWrite {
    override fun writeWxPayload(data: ByteArray): Boolean {
        LogUtils.d("writeWxPayload data:${ByteUtils.byteToString(data)}")
        BluetoothSendHub.sendWxPayload(data)
        return true
    }
}
