/*
 * Checks whether the app behind an AppTarget is on the device by asking PackageManager for its
 * package info, and treats NameNotFoundException as not installed.
 */
package com.qy.commonutils.common

import android.content.Context
import android.content.pm.PackageManager

object AppChecker {

    /**
     * 检查应用是否安装
     */
    fun isAppInstalled(
        context: Context,
        target: AppTarget
    ): Boolean {
        return try {
            context.packageManager.getPackageInfo(target.packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isAppNotInstalled(context: Context, target: AppTarget): Boolean {
        return !isAppInstalled(context, target)
    }
}
