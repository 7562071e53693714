// Stand-in for the WeChat-pay certification SDK (a payment service, not rebuilt): the serial
// number query body.
package com.android.mltcode.paycertification.entitys

class BodyQuerySn(val mac: String, val appKey: String, val type: String)
