// Stand-in for the WeChat-pay certification SDK and its cloud (a payment service, not rebuilt).
// It always answers unpaid / not authorised: the device is asked once for its certification data
// through the given writer, and whatever comes back is refused; serial number queries fail.
package com.android.mltcode.paycertificationapi

import android.content.Context
import com.android.mltcode.paycertification.call.IQueryDevicesListener
import com.android.mltcode.paycertification.call.VerificationListener
import com.android.mltcode.paycertification.entitys.BodyQuerySn

object PayCertificationApi {
    const val NOT_AUTHORISED = -1

    private const val REQUEST_CERTIFICATION = 0x01

    @JvmStatic
    fun init(context: Context, mac: String, write: IWrite) {
        write.onWrite(byteArrayOf(REQUEST_CERTIFICATION.toByte()) + mac.toByteArray(Charsets.US_ASCII))
    }

    @JvmStatic
    fun distributionData(payload: ByteArray, listener: VerificationListener) {
        listener.onError(NOT_AUTHORISED)
    }

    @JvmStatic
    fun querySnByMac(body: BodyQuerySn, listener: IQueryDevicesListener) {
        listener.onFail(NOT_AUTHORISED)
    }
}
