// Replacement for androidx.core's ActivityCompat (an Android library not served as a jar): the
// permission request its callers use, on the framework Activity.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        activity.requestPermissions(permissions, requestCode)
    }
}
