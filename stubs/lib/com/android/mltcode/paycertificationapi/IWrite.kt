// Stand-in for the WeChat-pay certification SDK (a payment service, not rebuilt): how the SDK
// writes to the device.
package com.android.mltcode.paycertificationapi

interface IWrite {
    fun onWrite(data: ByteArray?): Boolean
}
