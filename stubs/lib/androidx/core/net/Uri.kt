// Replacement for androidx.core-ktx's Uri extensions (an Android library not served as a jar).
package androidx.core.net

import android.net.Uri
import java.io.File

fun File.toUri(): Uri = Uri.fromFile(this)

fun String.toUri(): Uri = Uri.parse(this)
