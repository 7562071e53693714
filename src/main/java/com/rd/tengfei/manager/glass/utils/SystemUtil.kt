/*
 * Android helpers that read the distribution channel from manifest metadata, open a store or
 * channel link, check Wi-Fi and open its settings, and toggle keep-screen-on for an activity
 * window. The methods do not call one another and share no state. getStore, jumpToChannel and
 * setScreenKeepOn catch exceptions and print or ignore them, while isWifiEnabled and
 * goToWifiSettings let failures reach the caller.
 */
package com.rd.tengfei.manager.glass.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager

/**
 * @description 系统设置操作工具类
 **/
object SystemUtil {
    /**
     * 当前服务器连接提示框
     */
    @Volatile
    private var currentServerDialog: AlertDialog? = null

    /**
     * 资源文件中的渠道 key
     */
    private const val META_KEY_STORE = "STORE"

    /**
     * 解析对应的渠道
     */
    fun getStore(context: Context): String {
        // Falls back to "unknown" when the application info cannot be read or the STORE metadata
        // entry is missing or not a string.
        var store = "unknown"
        try {
            val pm = context.packageManager
            val packageInfo = pm.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val storeStr = packageInfo.metaData?.getString(META_KEY_STORE)
            if (storeStr != null) {
                store = storeStr
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return store
    }

    /**
     * 打开渠道/商店链接
     * @param activity 用于启动 intent 的 Activity
     * @param channelUrl 下载渠道/商店的链接
     * @param targetPackage 目标包名（可选），如果指定则尝试跳转到该渠道/商店
     */
    fun jumpToChannel(activity: Activity, channelUrl: String, targetPackage: String? = null) {
        try {
            val uri = Uri.parse(channelUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // 加上新任务标志
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // 如果指定了目标包名，尝试指定 app 处理该 intent
                if (targetPackage != null) {
                    setPackage(targetPackage)
                }
            }

            // 先检查是否有可处理该 intent 的 activity，若没有则回退为隐式 ACTION_VIEW
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 检查 Wi‑Fi 是否已开启
     * @param context 调用者上下文（使用 application context）
     * @return true 表示 Wi‑Fi 开启，false 表示关闭
     */
    fun isWifiEnabled(context: Context): Boolean {
        // The service is taken from the application context; if it is unavailable the non-null
        // cast throws, and nothing here catches it.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     *  打开 Wi‑Fi 设置界面
     * @param context Context 用于启动 Intent，建议传入 Application Context 或 Activity
     */
    fun goToWifiSettings(context: Context) {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        // 如果用 Application Context，必须添加此 flag
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // There is no resolveActivity check here, so a device without a Wi-Fi settings screen
        // makes startActivity throw to the caller.
        context.startActivity(intent)
    }

    /**
     * 屏幕常亮设置（在主线程安全执行）
     * @param activity 当前 Activity
     * @param keepOn true 保持常亮，false 允许息屏
     */
    fun setScreenKeepOn(activity: Activity, keepOn: Boolean) {
        // Returns without touching the window once the activity is finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        // Window flags are changed on the UI thread: on the main looper this runs directly,
        // otherwise it is posted with runOnUiThread and applied later; both paths ignore any
        // exception.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                val window = activity.window
                if (keepOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            } catch (_: Exception) { }
        } else {
            activity.runOnUiThread {
                try {
                    val window = activity.window
                    if (keepOn) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    }
                } catch (_: Exception) { }
            }
        }
    }

}
