/*
 * startLogin hands the request to a new carrier login service and replies at once. The phone
 * number or the error arrives later through the callback and is posted to Dart as one event.
 */
package com.prisatro.dzz.flutterPlatform

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.carrier.onelogin.OneClickLoginService
import com.prisatro.dzz.flutterPlatform.pigeon.DzzOneClickLoginFlutterApi
import com.prisatro.dzz.flutterPlatform.pigeon.DzzOneClickLoginHostApi
import com.prisatro.dzz.flutterPlatform.pigeon.OneClickLoginEvent
import com.prisatro.dzz.flutterPlatform.pigeon.OneClickLoginRequest
import com.prisatro.dzz.flutterPlatform.pigeon.OneClickLoginStatus
import com.qy.commonutils.common.ContextHolder
import io.flutter.plugin.common.BinaryMessenger

/** One-click phone-number login: the carrier service's answer goes back to Dart as a OneClickLoginEvent. */
object DzzOneClickLoginBridgeNative : DzzOneClickLoginHostApi {
    private const val TAG = "DzzOneClickLoginBridge"

    private val mainHandler = Handler(Looper.getMainLooper())
    private var flutterApi: DzzOneClickLoginFlutterApi? = null

    @JvmStatic
    fun register(binaryMessenger: BinaryMessenger) {
        flutterApi = DzzOneClickLoginFlutterApi(binaryMessenger)
        DzzOneClickLoginHostApi.setUp(binaryMessenger, this)
    }

    override fun startLogin(request: OneClickLoginRequest): Boolean {
        OneClickLoginService(ContextHolder.context).login { phoneNumber, error ->
            Log.i(TAG, "login scene=${request.scene} ${if (phoneNumber != null) "succeeded" else "failed: $error"}")
            val event = if (phoneNumber != null) OneClickLoginEvent(phoneNumber, OneClickLoginStatus.SUCCESS)
            else OneClickLoginEvent(null, OneClickLoginStatus.FAILED, error)
            // Dart must be called on the main thread, whatever thread the service calls back on.
            mainHandler.post { flutterApi?.onLoginEvent(event) { } }
        }
        // True means the login was started, not that it succeeded.
        return true
    }
}
