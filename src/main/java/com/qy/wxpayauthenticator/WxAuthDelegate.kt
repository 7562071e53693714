/*
 * Callbacks an authorization flow uses to report start, success, failure and return to idle.
 */
package com.qy.wxpayauthenticator

interface WxAuthDelegate {

    /**
     * 授权开始
     */
    fun wxPayDidStartAuth()

    /**
     * 授权成功
     */
    fun wxPayDidFinishAuth()

    /**
     * 授权失败
     */
    fun wxPayDidAuthFailed()

    /**
     * 授权流程进入空闲状态
     */
    fun wxPayDidBecomeIdle()

}
