package com.daltenix.eyeEar.data

/**
 * The decoded init result: the device's identity, its multimodal WebSocket session (URL, token and
 * its expiry in ms), the Azure speech keys and the features the service grants it. Every field has a
 * default, so Gson fills absent keys with them.
 */
data class KeyResult(
    val mac: String? = null,
    val channel: String? = null,
    val type: String? = null,
    val deviceMac: String? = null,
    val deviceId: String? = null,
    val devicceSN: String? = null,
    val tenantCode: String? = null,
    val configCode: String? = null,
    val wsUrl: String? = null,
    val wsToken: String? = null,
    val wsExpriceTime: Long? = null,
    val wsRefreshType: Long? = null,
    val oversea: Int = 0,
    val overSeaAk: String? = null,
    val azureApiKey: String? = null,
    val azureArea: String? = null,
    val overseasConfig: OverseasConfigModel = OverseasConfigModel(),
    val azureConfig: OverseasConfigModel = OverseasConfigModel(),
    val supportFun: SupportFunModel? = null,
    val multimodal: SmartOptionModel? = null,
    val configCodeList: List<SmartConfigModel> = emptyList(),
    // 服务端下发的间隔（秒）与会议纪要提示词
    val uSpace: Int? = null,
    val xprompt: String? = null,
)
