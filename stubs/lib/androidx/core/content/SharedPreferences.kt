// Replacement for androidx.core-ktx's SharedPreferences.edit extension (an Android library not
// served as a jar): runs the block on an editor, then applies it (or commits when asked).
package androidx.core.content

import android.content.SharedPreferences

inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
