/*
 * Drives the WxPayAuthenticator singleton against a connected BK-platform glasses on the link. The
 * test wires the authenticator's delegate and payload writer to BluetoothSendHub, reads the
 * device's offline auth state and runs one certification round. It then checks the order of the
 * callbacks and what reached the device.
 */
package com.qy.wxpayauthenticator

import com.qy.bluetooth.GlassesLink
import com.qy.bluetooth.cmd.beken.BKCommandType
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.models.QYPaymentAuthStateModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Glasses

@RunWith(RobolectricTestRunner::class)
class WxPayAuthenticatorTest {
    private val link = GlassesLink()
    /**
     * Records the delegate callbacks in the order they fire, for comparison with the expected
     * sequence at the end.
     */
    private val calls = mutableListOf<String>()

    @After
    fun tearDown() {
        // WxPayAuthenticator is a shared object, so its connection state is reset here to keep the
        // delegate, provider and auth state from carrying into the next test.
        WxPayAuthenticator.onConnectionLost()
        link.close()
    }

    // The certification runs over the 4A02 channel and, unpaid, ends not authorised: the device is
    // told the result and offline voice stays off.
    @Test
    fun offlineVoiceCertificationEndsNotAuthorised() {
        val glasses = link.connect(Glasses.Platform.BK)
        WxPayAuthenticator.setDelegate(object : WxAuthDelegate {
            override fun wxPayDidStartAuth() { calls += "start" }
            override fun wxPayDidFinishAuth() { calls += "finish" }
            // The failure callback passes the result on to the device, and the 0x100A request
            // assertion below checks it.
            override fun wxPayDidAuthFailed() { calls += "failed"; BluetoothSendHub.tellOfflineASResult() }
            override fun wxPayDidBecomeIdle() { calls += "idle" }
        })
        WxPayAuthenticator.setWriteProvider(object : WxPayloadWrite {
            override fun writeWxPayload(data: ByteArray): Boolean { BluetoothSendHub.sendWxPayload(data); return true }
        })
        BluetoothSendHub.getOfflineASAuthState()
        link.idle(200)
        val state = link.last<QYPaymentAuthStateModel>(BKCommandType.BKQueryOfflineAuthState)!!
        // A non-zero offline auth state counts as authorised, so an unpaid device reports zero
        // here and requiresAuth stays true.
        WxPayAuthenticator.onAuthStateChanged(state.offlineAuthState != 0)
        assertTrue(WxPayAuthenticator.requiresAuth())

        WxPayAuthenticator.startWxAuth(link.context, glasses.mac)
        link.idle(200)
        WxPayAuthenticator.onReceiveWxPayData(link.last<ByteArray>("wx")!!)
        link.idle(200)

        assertEquals(listOf("start", "failed", "idle"), calls)
        assertTrue(WxPayAuthenticator.requiresAuth())
        assertEquals(listOf<Byte>(1), glasses.requests.last { it.first == 0x100A }.second.toList())
        assertTrue(glasses.frames.any { it.first == 0x4a02 })
    }
}
