// Stand-in for the WeChat-pay certification SDK (a payment service, not rebuilt): the
// verification result callback.
package com.android.mltcode.paycertification.call

interface VerificationListener {
    fun onSuccess()

    fun onError(code: Int)

    fun onUnknown(code: Int)
}
