// Stand-in for the WeChat-pay certification SDK (a payment service, not rebuilt): the serial
// number query callback.
package com.android.mltcode.paycertification.call

interface IQueryDevicesListener {
    fun onSuccess(code: String?)

    fun onFail(code: Int)
}
