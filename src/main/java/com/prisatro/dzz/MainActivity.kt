/*
 * Hosts the Flutter UI and sets up the native services it uses. On creation the activity gives the
 * platform event mediator its context and registers itself as the mediator's permission callback,
 * then initialises logging, key-value storage, audio recording, Bluetooth, the GPT component and
 * the database. Platform channels are registered when the Flutter engine is configured. Permission
 * requests start from the mediator through the callback, and every result comes back to the
 * mediator with its request code.
 */
package com.prisatro.dzz

import android.Manifest
import android.os.Build
import android.os.Bundle
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.bluetooth.objects.QYDeviceChipPlatform
import com.qy.bluetooth.tools.BleFileLogListener
import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.UserDefaults
import com.qy.commonutils.common.ContextHolder
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MMKVUtils
import com.qy.gpt.core.GPTCentral
import com.qy.gpt.core.StorageMode
import com.qy.gpt.utils.AudioRecorderManager
import com.qy.litepal.common.DBUtils
import com.prisatro.dzz.flutterPlatform.PlatformChannelRegistry
import com.prisatro.dzz.flutterPlatform.PlatformEventMediator
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity(), PlatformEventMediator.PermissionCallback {
    companion object {
        private const val KEY_GPT_STORAGE_MODE_TIMELINE = "gpt_storage_mode_timeline"
        /**
         * The same code is used to ask for the permission and is handed back to the mediator, so
         * the mediator can match the answer to its request.
         */
        private const val REQUEST_NEARBY_DEVICES = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextHolder.setApplication(this)
        PlatformEventMediator.instance.initContext(applicationContext, this)
        PlatformEventMediator.instance.setPermissionCallback(this)
        initializeApp()
    }

    private fun initializeApp() {
        LogUtils.initSaveLog(this, true) //启用保存日志到文件
        QYLogger.setLogListener(BleFileLogListener(this))
        // MMKV must be initialised before the storage-mode flag below is read from it.
        MMKVUtils.getInstance().init(this)
        AudioRecorderManager.init(this)
        QYBluetoothCentral.sharedInstance.initContext(this)
        //true 保存时间轴，false 键值对保存
        val enableTimeline = MMKVUtils.getInstance().getValue<Boolean>(KEY_GPT_STORAGE_MODE_TIMELINE, true) ?: true
        // A BK chip platform always gets PAIRED, whatever the flag says; other platforms follow
        // the flag, which counts as true when absent. For example, a non-BK device with nothing
        // stored gets TIMELINE.
        val storageMode = when (UserDefaults.bindDevicePlatform()) {
            QYDeviceChipPlatform.BK -> StorageMode.PAIRED
            else -> if (enableTimeline) StorageMode.TIMELINE else StorageMode.PAIRED
        }
        //初始化GPT组件
        GPTCentral.init(this,storageMode)
        //初始化qmusic组件
        GPTCentral.qMusicSetup(this, "dzz")
        //初始化apikey
        GPTCentral.initConfig("YOUR_API_KEY")
        // 初始化数据库
        DBUtils.init(this)

    }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Channels are registered with the application context rather than the activity.
        PlatformChannelRegistry.registerWith(flutterEngine, applicationContext)
    }

    /**
     * Wi-Fi P2P needs NEARBY_WIFI_DEVICES from Android 13, the fine location before; the answer
     * goes back to the mediator under the same request code.
     */
    override fun requestNearbyDevicesPermission() {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.NEARBY_WIFI_DEVICES
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        requestPermissions(arrayOf(permission), REQUEST_NEARBY_DEVICES)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and grant results are forwarded, for every request code, so the
        // mediator must filter by code itself.
        PlatformEventMediator.instance.onRequestPermissionsResult(requestCode, grantResults)
    }

}
