/*
 * Drives one-click login through its pigeon host API and records the login events sent back to the
 * Flutter side. Setup marks the shadowed SIM as ready. Each test then sets only the line number
 * the shadow TelephonyManager reports, which decides between a SUCCESS event carrying the number
 * and a FAILED event carrying a reason. startLogin idles the main looper after sending, so posted
 * work and the event have reached the handler before the assertions run.
 */
package com.prisatro.dzz.flutterPlatform

import android.app.Application
import android.telephony.TelephonyManager
import com.prisatro.dzz.flutterPlatform.pigeon.DzzOneClickLoginFlutterApi
import com.prisatro.dzz.flutterPlatform.pigeon.DzzOneClickLoginHostApi
import com.prisatro.dzz.flutterPlatform.pigeon.OneClickLoginEvent
import com.prisatro.dzz.flutterPlatform.pigeon.OneClickLoginRequest
import com.prisatro.dzz.flutterPlatform.pigeon.OneClickLoginStatus
import com.qy.commonutils.common.ContextHolder
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DzzOneClickLoginBridgeNativeTest {
    private val prefix = "dev.flutter.pigeon.le_echo_flutter."
    private val app: Application = RuntimeEnvironment.getApplication()
    private val engine = FlutterEngine(app)
    private val dart = engine.dartExecutor.dartMessenger
    private val events = mutableListOf<OneClickLoginEvent>()
    /**
     * The Robolectric shadow of the telephony service controls what the SIM reports.
     */
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))

    @Before
    fun registerAsTheAppDoes() {
        ContextHolder.setApplication(app)
        DzzOneClickLoginBridgeNative.register(engine.dartExecutor.binaryMessenger)
        dart.setMessageHandler(prefix + "DzzOneClickLoginFlutterApi.onLoginEvent") { message, reply ->
            events += (DzzOneClickLoginFlutterApi.codec.decodeMessage(message) as List<*>)[0] as OneClickLoginEvent
            reply.reply(DzzOneClickLoginFlutterApi.codec.encodeMessage(emptyList<Any?>()))
        }
        // Every test starts with a ready SIM, so only the line number varies between them.
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
    }

    private fun startLogin(): Any? {
        var result: Any? = null
        val codec = DzzOneClickLoginHostApi.codec
        dart.send(prefix + "DzzOneClickLoginHostApi.startLogin", codec.encodeMessage(listOf(OneClickLoginRequest("login")))) {
            result = (codec.decodeMessage(it) as List<*>).single()
        }
        // Idling the main looper runs posted work before the result and the events are read.
        ShadowLooper.idleMainLooper()
        return result
    }

    @Test
    fun `login succeeds with the number the SIM reports`() {
        telephony.setLine1Number("+8613800138000")

        // startLogin returns true in both tests; success or failure is carried only by the event.
        assertEquals(true, startLogin())
        assertEquals(listOf(OneClickLoginEvent("+8613800138000", OneClickLoginStatus.SUCCESS)), events)
    }

    @Test
    fun `login fails with the reason when the SIM reports no number`() {
        telephony.setLine1Number(null)

        assertEquals(true, startLogin())
        // A null number gives a FAILED event with no number and this reason.
        assertEquals(listOf(OneClickLoginEvent(null, OneClickLoginStatus.FAILED, "the SIM reports no phone number")), events)
    }
}
