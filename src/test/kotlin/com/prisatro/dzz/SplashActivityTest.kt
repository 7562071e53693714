/*
 * Checks how SplashActivity hands off to MainActivity. A normal launch waits two seconds on the
 * main looper, then starts MainActivity with clear-top and single-top flags and no action, and
 * finishes. A splash destroyed before then starts nothing. An intent carrying the fluwx payload
 * extra is forwarded at once with its action, data and extras.
 */
package com.prisatro.dzz

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Compared through a mask, so any other flags on the intent do not fail the test.
     */
    private val mainFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

    @Test
    fun `after two seconds the splash starts MainActivity and finishes`() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // At 1500 ms nothing has started yet; the next 500 ms reach the two-second mark.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)

        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(mainFlags, started.flags and mainFlags)
        assertNull(started.action)
        assertTrue(splash.isFinishing)

        // Left with back before the two seconds are up, the splash starts nothing.
        Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy()
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun `a WeChat callback is forwarded at once with its extras, action and data`() {
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("wx://pay"))
            .putExtra("fluwx_payload_from_fluwx", true)
            .putExtra("KEY_FLUWX_EXTRA", "order-7")
        // There is no looper idling here, so the start must happen during setup itself.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, callback).setup().get()

        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(mainFlags, started.flags and mainFlags)
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("wx://pay"), started.data)
        assertEquals("order-7", started.getStringExtra("KEY_FLUWX_EXTRA"))
        assertTrue(splash.isFinishing)
    }
}
