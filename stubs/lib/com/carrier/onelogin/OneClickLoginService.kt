// Stand-in for a carrier's one-click (phone-number) login service, a sign-in service that can't be
// had here. No carrier is asked: it signs in with the number the phone's SIM reports
// (TelephonyManager) and fails with the reason when there is none.
package com.carrier.onelogin

import android.content.Context
import android.telephony.TelephonyManager

class OneClickLoginService(private val context: Context) {
    fun interface Callback {
        /** Either [phoneNumber] or [error] is set. */
        fun onResult(phoneNumber: String?, error: String?)
    }

    fun login(callback: Callback) {
        val telephony = context.getSystemService(TelephonyManager::class.java)
            ?: return callback.onResult(null, "no telephony on this device")
        if (telephony.simState != TelephonyManager.SIM_STATE_READY) return callback.onResult(null, "no SIM card ready")
        val number = try {
            @Suppress("DEPRECATION", "MissingPermission")
            telephony.line1Number
        } catch (e: SecurityException) {
            return callback.onResult(null, "no permission to read the phone number")
        }
        if (number.isNullOrBlank()) callback.onResult(null, "the SIM reports no phone number")
        else callback.onResult(number, null)
    }
}
