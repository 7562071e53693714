// Replacement for androidx.appcompat's AppCompatActivity (an Android library not served as a jar):
// the plain framework Activity is all its callers use.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
