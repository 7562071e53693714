/*
 * Lists target apps by package name and maps a package name back to its entry, or to null when
 * none matches.
 */
package com.qy.commonutils.common

enum class AppTarget(val packageName: String) {
    QQ_MUSIC("com.tencent.qqmusic");

    companion object {
        fun fromPackageName(pkg: String): AppTarget? {
            return entries.firstOrNull { it.packageName == pkg }
        }
    }
}
