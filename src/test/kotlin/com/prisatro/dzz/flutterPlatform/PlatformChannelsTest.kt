/*
 * Drives the app's platform and AI-service method channels through DartSide the way Dart would. It
 * then checks the results in stored settings, emitted events, the connected glasses and the AI
 * auth state.
 */
package com.prisatro.dzz.flutterPlatform

import com.prisatro.dzz.DartSide
import com.prisatro.dzz.DartSide.Failure
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.gpt.core.AIAuthState
import com.qy.gpt.core.GPTCentral
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start's settings, dialogs and AI service channels as Dart calls them. */
@RunWith(RobolectricTestRunner::class)
class PlatformChannelsTest {
    @get:Rule
    val app = DartSide()


    @Test
    fun `settings are stored, the glasses get the app language when ready, dialogs tell an offline device`() {
        // Listening starts before any call, so the dialogInfo event emitted later by
        // dialogConnectSsid is captured.
        app.listen("platform_events")
        assertNull(app.call("platform_methods", "setAppLanguage", "zh_Hant"))
        assertEquals("zh_Hant", app.call("platform_methods", "getAppLanguage"))
        assertNull(app.call("platform_methods", "userInfo", mapOf("userId" to "u7")))
        assertEquals("u7", MmkvSettingsUtils.getUserID())
        assertNull(app.call("platform_methods", "log"))

        // With no glasses connected, the Wi-Fi dialog call answers false and sends the offline
        // notice on platform_events instead.
        assertEquals(false, app.call("platform_methods", "dialogConnectSsid", mapOf("isEnable" to true)))
        assertEquals(mapOf("Info" to "设备未连接"), app.awaitEvent("platform_events", "dialogInfo"))

        // The zh_Hant language was stored before connecting, and the glasses report 1 once they
        // are ready.
        val glasses = app.connect("LX", "C0:FF:EE:00:01:04")
        assertEquals(1, glasses.language)
        // Clearing user data leaves the stored user id as an empty string, not null.
        assertNull(app.call("platform_methods", "clearAllUserData", mapOf("userId" to "u7")))
        assertEquals("", MmkvSettingsUtils.getUserID())
    }

    @Test
    fun `the AI service refuses a missing or placeholder MAC and signs a real one in with the cloud`() {
        // Both a blank MAC and the all-ff MAC are refused before any cloud sign-in is tried.
        assertEquals(Failure("INVALID_MAC"), app.call("ai_service_methods", "initService", mapOf("mac" to " ")))
        assertEquals(Failure("INVALID_MAC"), app.call("ai_service_methods", "initService", mapOf("mac" to "ff:ff:ff:ff:ff:ff")))
        app.initAiService("AA:BB:CC:DD:EE:07")
        assertEquals(AIAuthState.Succeed, GPTCentral.getAuthState())
        assertEquals("AA:BB:CC:DD:EE:07", MmkvSettingsUtils.getMacAddress())
    }
}
