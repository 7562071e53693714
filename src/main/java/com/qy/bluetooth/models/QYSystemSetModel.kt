/*
 * Carries the phone's language code and Android ID to a device, with a fixed device type of 1.
 */
package com.qy.bluetooth.models

import android.provider.Settings
import com.qy.bluetooth.executor.core.QYBluetoothAdapter
import java.util.Locale

class QYSystemSetModel(
    val languageCode: String,
    val deviceId : String
) {
    val deviceType = 1

    companion object {

        /**
         * Built anew on each read from the current locale and the shared adapter's context, so
         * that context must be set first.
         */
        val default: QYSystemSetModel
            get() {
                val language = Locale.getDefault().language
                val androidDeviceId = Settings.Secure.getString(
                    QYBluetoothAdapter.sharedInstance.context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                return QYSystemSetModel(language, androidDeviceId)
            }

    }

}
