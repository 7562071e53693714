/*
 * Shows a splash layout and opens MainActivity after a delay of 2000 ms. When the launch carries
 * the fluwx WeChat callback extra, it opens MainActivity at once and copies that intent's extras,
 * action and data across. The delayed launch is cancelled in onDestroy, so a splash closed early
 * never starts the main screen.
 */
package com.prisatro.dzz

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The runnable is stored in a field because removeCallbacks only removes this same instance.
     */
    private val launchRunnable = Runnable { launchMain(null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (isFromWeChatCallback()) {
            launchMain(intent)
            return
        }

        handler.postDelayed(launchRunnable, 2000)
    }

    override fun onDestroy() {
        handler.removeCallbacks(launchRunnable)
        super.onDestroy()
    }

    private fun isFromWeChatCallback(): Boolean {
        val sourceIntent = intent
        return sourceIntent != null && sourceIntent.getBooleanExtra("fluwx_payload_from_fluwx", false)
    }

    private fun launchMain(passThroughIntent: Intent?) {
        val mainIntent = Intent(this, MainActivity::class.java)
        // These flags bring an existing MainActivity to the front instead of stacking a second
        // one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (passThroughIntent != null) {
            passThroughIntent.extras?.let { mainIntent.putExtras(it) }
        }
        // When there is no pass-through intent, the action and data are set to null.
        mainIntent.action = passThroughIntent?.action
        mainIntent.data = passThroughIntent?.data
        startActivity(mainIntent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Finishing the splash means Back does not return to it.
        finish()
    }
}
