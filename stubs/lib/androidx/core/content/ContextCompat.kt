// Replacement for androidx.core's ContextCompat (an Android library not served as a jar): the
// permission check its callers use, on the framework Context.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
