/*
 * Keeps one shared WeChat Pay authorization state and progress, drives the exchange with
 * PayCertificationApi, and reports outcomes to an optional delegate. A caller first reports the
 * device's state through onAuthStateChanged or onNotSupportWx, then calls startWxAuth. That marks
 * progress as Processing and initialises the API with a writer that sends outgoing bytes through
 * writeProvider. Incoming bytes arrive via onReceiveWxPayData and go to the API together with
 * wxAuthEvent, whose callbacks end the progress and notify the delegate. onConnectionLost returns
 * both fields to Unknown so the next connection starts over; no field access is synchronized.
 */
package com.qy.wxpayauthenticator

import android.content.Context
import android.util.Log
import com.android.mltcode.paycertification.call.IQueryDevicesListener
import com.android.mltcode.paycertification.call.VerificationListener
import com.android.mltcode.paycertification.entitys.BodyQuerySn
import com.android.mltcode.paycertificationapi.IWrite
import com.android.mltcode.paycertificationapi.PayCertificationApi

/**
 * -----------------------------------------
 * 微信支付授权控制器：监听授权状态，发起授权
 */
object WxPayAuthenticator {

    private var delegate: WxAuthDelegate? = null

    private var writeProvider: WxPayloadWrite? = null

    /**
     * Unknown until the caller reports it; only RequireAuthorize lets the verification callbacks
     * complete an authorization.
     */
    internal var authState : WxPayAuthState = WxPayAuthState.Unknown

    /**
     * Processing from startWxAuth until a verification callback or onConnectionLost changes it;
     * incoming payloads are dropped at any other value.
     */
    internal var authProgress : WxPayAuthProgress = WxPayAuthProgress.Unknown

    /**
     * 授权校验回调事件
     */
    private val wxAuthEvent = object : VerificationListener {
        override fun onSuccess() {
            Log.d("WxPay", "Pay onSuccess. authState:${authState}")
            // Success counts only while authorization is required, so a repeated success after the
            // state became Authorized sends no second finish; progress is not checked here.
            if (authState == WxPayAuthState.RequireAuthorize) {
                authState = WxPayAuthState.Authorized
                authProgress = WxPayAuthProgress.Finished
                callbackFinish()
                callbackBecomeIdle()
            }
        }

        override fun onError(code: Int) {
            Log.d("WxPay", "Pay onError. code=$code authState:${authState} authProgress:${authProgress}")
            // Failure is reported only during a running authorization, so a late error after
            // Finished or after a reset triggers no delegate calls; authState stays
            // RequireAuthorize, so requiresAuth still returns true afterwards.
            if (authState == WxPayAuthState.RequireAuthorize && authProgress == WxPayAuthProgress.Processing) {
                authProgress = WxPayAuthProgress.Finished
                callbackFailure()
                callbackBecomeIdle()
            }
        }

        override fun onUnknown(code: Int) {
            Log.d("WxPay", "Pay onUnknown. code=$code")
            if (authState == WxPayAuthState.RequireAuthorize && authProgress == WxPayAuthProgress.Processing) {
                authProgress = WxPayAuthProgress.Finished
                callbackFailure()
                callbackBecomeIdle()
            }
        }
    }

    /**
     * 查询设备 SN 的回调事件
     */
    private val irRegisterEvent = object : IQueryDevicesListener {
        // Results of the SN query are only logged; nothing is stored and no state changes.
        override fun onSuccess(code: String?) {
            Log.d("WxPay", "SN onSuccess. code=$code")
        }

        override fun onFail(code: Int) {
            Log.d("WxPay", "SN onFail. code=$code")
        }
    }

    public fun getDelegate() : WxAuthDelegate? {
        return delegate
    }

    public fun setDelegate(delegate: WxAuthDelegate?) {
        this.delegate = delegate
    }

    public fun getWriteProvider() : WxPayloadWrite? {
        return writeProvider
    }

    public fun setWriteProvider(writeProvider: WxPayloadWrite?) {
        this.writeProvider = writeProvider
    }

    /**
     * 需要查询授权状态。
     * @return Whether query auth state
     */
    fun needsQueryState(): Boolean {
        return authState.needsQueryState()
    }

    /**
     * 需要发起授权
     * @return Whether need auth result
     */
    fun requiresAuth() : Boolean {
        return authState.needsAuth()
    }

    /**
     * 是否还在授权中
     * @return Whether busy
     */
    fun isBusy() : Boolean {
        // True only between startWxAuth and a finishing callback while authorization is required;
        // for example, after onAuthStateChanged(false) it is false even if startWxAuth was called.
        return authState == WxPayAuthState.RequireAuthorize && authProgress == WxPayAuthProgress.Processing
    }

    /**
     * 不支持微信付款
     */
    fun onNotSupportWx() {
        Log.d("Weixin", "call onNotSupportWx")
        authState = WxPayAuthState.NotSupport
    }

    /**
     * 授权状态发生改变
     *
     * @param requiresAuth 是否需要授权
     */
    fun onAuthStateChanged(requiresAuth: Boolean) {
        // Requiring authorization leaves progress untouched and sends no callback; the delegate
        // hears of it only once startWxAuth runs. The Authorized branch reports idle at once
        // because nothing is left to do.
        if (requiresAuth) {
            authState = WxPayAuthState.RequireAuthorize
        } else {
            authState = WxPayAuthState.Authorized
            callbackBecomeIdle()
        }
    }

    /**
     * 接收到了微信支付的数据
     *
     * @param payload 数据
     */
    fun onReceiveWxPayData(payload: ByteArray) {
        Log.d("WxPay", "authProgress:${authProgress}")
        // Bytes that arrive before startWxAuth or after a result are ignored, so the API only sees
        // data for the current attempt.
        if (authProgress != WxPayAuthProgress.Processing) {
            return
        }
        Log.d("WxPay", "onReceiveWxPayData:${payload}")
        PayCertificationApi.distributionData(payload, wxAuthEvent)
    }

    /**
     * 连接断开，停止授权过程
     */
    fun onConnectionLost() {
        // Only a pending authorization is reported as failed; this reset sends no idle callback,
        // and later API callbacks are ignored because state and progress are both Unknown.
        if (authState == WxPayAuthState.RequireAuthorize) {
            callbackFailure()
        }
        authState = WxPayAuthState.Unknown
        authProgress = WxPayAuthProgress.Unknown
    }

    /**
     * 按 MAC 地址查询设备 SN
     * @param address Address
     */
    fun registerIrSN(address: String) {
        var body = BodyQuerySn(address, "YOUR_APP_KEY", "3")
        PayCertificationApi.querySnByMac(body, irRegisterEvent)
    }

    /**
     * 立即开始微信支付授权
     *
     * 立刻发起授权
     * @param context Context
     * @param mac Address
     */
    fun startWxAuth(context: Context, mac: String) {
        // Progress becomes Processing before init, so payloads that arrive as soon as the API
        // starts writing are forwarded rather than dropped.
        authProgress = WxPayAuthProgress.Processing
        callbackStart()
        PayCertificationApi.init(context, mac, object : IWrite {

            /**
             * 写入数据
             *
             * @param data 数据
             */
            override fun onWrite(data: ByteArray?): Boolean {
                // The provider is read on every write, so one set after startWxAuth is still used;
                // with none set, or with null data, the write reports false to the API.
                val write = writeProvider ?: return false
                if (data == null) {
                    return false
                }
                return write.writeWxPayload(data)
            }

        })
    }

    private fun callbackStart() {
        delegate?.wxPayDidStartAuth()
    }

    private fun callbackFinish() {
        delegate?.wxPayDidFinishAuth()
    }

    private fun callbackFailure() {
        delegate?.wxPayDidAuthFailed()
    }

    private fun callbackBecomeIdle() {
        delegate?.wxPayDidBecomeIdle()
    }

}
