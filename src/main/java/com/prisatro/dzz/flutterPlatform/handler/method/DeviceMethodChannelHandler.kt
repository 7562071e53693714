/*
 * Dart calls arrive on one MethodChannel. registerWith keeps the application context, makes this
 * object the Bluetooth delegate and sends each method name to a Bluetooth command, a stored
 * setting, the gallery export, the firmware controller or the wake-word bridge. Arguments are
 * first flattened to a string-keyed map, so a missing or mistyped value fails its type check and
 * answers INVALID_ARGUMENTS. Many commands reply at once with true or the link state, while the
 * device's real answer and the delegate callbacks reach Dart later as DeviceEventBridge events.
 * Settings are stored in MMKV.
 */
package com.prisatro.dzz.flutterPlatform.handler.method

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qy.bluetooth.executor.beken.BKBluetoothSend
import com.qy.bluetooth.executor.core.BluetoothSendHub
import com.qy.bluetooth.executor.core.QYBluetoothAdapter
import com.qy.bluetooth.executor.lanxun.LXBluetoothSend
import com.qy.bluetooth.interfaces.QYBluetoothEventDelegate
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.bluetooth.models.QYPeripheralModel
import com.qy.bluetooth.objects.QYBluetoothPairOperation
import com.qy.bluetooth.objects.QYBluetoothPairResult
import com.qy.bluetooth.objects.QYDeviceChipPlatform
import com.qy.bluetooth.tools.UserDefaults
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MMKVUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.qy.litepal.db.BKFunctionListDB
import com.qy.wxpayauthenticator.WxPayAuthenticator
import com.prisatro.dzz.flutterPlatform.DeviceMethodEventType
import com.prisatro.dzz.flutterPlatform.PlatformEventMediator
import com.prisatro.dzz.flutterPlatform.bridge.DeviceEventBridge
import com.prisatro.dzz.ota.LanxunFotaController
import com.prisatro.dzz.utils.ApModeSyncManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.ref.WeakReference
import java.net.URLConnection

/**
 * The device channel: scanning, connecting and binding the glasses, the device getters, the local
 * media library and its export to the gallery, offline voice, firmware update over BLE and the
 * wake word. It is also the Bluetooth event delegate, turning link changes and scan results into
 * device events.
 */
object DeviceMethodChannelHandler : QYBluetoothEventDelegate {
    private const val TAG = "DeviceMethodChannelHandler"

    /**
     * Must match the Dart MethodChannel name, like its sibling *_methods channels.
     */
    private const val CHANNEL_NAME = "com.prisatro.dzz/device_methods"
    /**
     * The MMKV key that holds the collected ids as a JSON string array.
     */
    private const val KEY_COLLECTED_MEDIA_IDS = "COLLECTED_LOCAL_MEDIA_IDS"

    /**
     * Only the application context is kept here, so the static field holds no activity.
     */
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    fun registerWith(engine: FlutterEngine, context: Context) {
        val ctx = context.applicationContext
        appContext = ctx
        // This object lives as long as the process, so the weak reference to it stays set.
        QYBluetoothCentral.sharedInstance.setBluetoothDelegate(WeakReference(this))
        MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).setMethodCallHandler { call, result ->
            val args = asStringAnyMap(call.arguments)
            when (call.method) {
                DeviceMethodEventType.START_SCAN -> {
                    QYBluetoothCentral.sharedInstance.startScan()
                    // The bound device is sent at once as BONDED_DEVICE_LIST, while scan results
                    // follow as DISCOVER_DEVICE_LIST events.
                    sendBondedDeviceList()
                    result.success(true)
                }
                DeviceMethodEventType.STOP_SCAN -> {
                    QYBluetoothCentral.sharedInstance.stopScan()
                    result.success(true)
                }
                DeviceMethodEventType.CONNECT_TO_DEVICE -> handleConnect(args, result)
                DeviceMethodEventType.UNBIND_DEVICE -> {
                    // Unpairs and clears the stored bind flag and name, so IS_BIND then answers
                    // false.
                    QYBluetoothCentral.sharedInstance.unpair()
                    MmkvSettingsUtils.saveIsBind(false)
                    MmkvSettingsUtils.saveDeviceName("")
                    result.success(true)
                }
                // These getters read what was stored, not the device; the name is stored by
                // onDeviceBecomeReady.
                DeviceMethodEventType.IS_CONNECTED -> result.success(QYBluetoothCentral.sharedInstance.isConnected())
                DeviceMethodEventType.IS_BIND -> result.success(MmkvSettingsUtils.getIsBind())
                DeviceMethodEventType.MAC_ADDRESS -> result.success(UserDefaults.bindDeviceMac())
                DeviceMethodEventType.DEVICE_NAME -> result.success(MmkvSettingsUtils.getDeviceName())
                DeviceMethodEventType.FIRMWARE_VERSION -> result.success(MmkvSettingsUtils.getFirmwareVersion())
                // Only BK glasses report a function list (stored by BKGetFirmwareInfo); LX report none.
                DeviceMethodEventType.FUNCTION_SUPPORT -> result.success(
                    BKFunctionListDB.getFunctionList(MmkvSettingsUtils.getMacAddress())
                        ?.takeIf { BluetoothSendHub.currentPlatform == QYDeviceChipPlatform.BK }?.functionDataHexString.orEmpty()
                )
                // The level comes back as the "battery" device event.
                DeviceMethodEventType.BATTERY -> {
                    when (BluetoothSendHub.currentPlatform) {
                        QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_getBatteryInfo()
                        QYDeviceChipPlatform.Lanxun -> LXBluetoothSend.getDeviceBasicInfo()
                        else -> Unit
                    }
                    // The reply is only the link state. On a platform other than BK or Lanxun, no
                    // request is sent.
                    result.success(QYBluetoothCentral.sharedInstance.isConnected())
                }
                DeviceMethodEventType.NETWORK_STATUS -> {
                    // The reply is true at once and does not carry the status.
                    BluetoothSendHub.getNetworkStatus()
                    result.success(true)
                }
                // BK answers its media-changes query (BKMediaChanges sends the event with the count).
                DeviceMethodEventType.FILE_UPDATE_AVAILABLE -> {
                    // BK asks the device directly; every other platform, including none, goes
                    // through PlatformEventMediator.
                    when (BluetoothSendHub.currentPlatform) {
                        QYDeviceChipPlatform.BK -> BKBluetoothSend.bk_mediaChanges()
                        else -> PlatformEventMediator.instance.queryFileUpdateAvailability()
                    }
                    result.success(true)
                }
                DeviceMethodEventType.OFFLINE_AS -> handleOfflineAS(args, result)
                // The album payload is built on the calling thread before the reply.
                DeviceMethodEventType.LOCAL_MEDIA_FILES -> result.success(ApModeSyncManager.buildLocalAlbumPayload(ctx))
                DeviceMethodEventType.EXPORT_LOCAL_MEDIA_FILES -> handleExport(ctx, args, result)
                DeviceMethodEventType.SET_ALBUM_AUTO_SAVE_TO_GALLERY -> {
                    // A missing or non-Boolean enable answers INVALID_ARGUMENTS and leaves the
                    // handler.
                    val enable = args["enable"] as? Boolean
                        ?: return@setMethodCallHandler result.error("INVALID_ARGUMENTS", "enable must be a Boolean", null)
                    MmkvSettingsUtils.saveAutoSaveAlbum(enable)
                    result.success(true)
                }
                DeviceMethodEventType.GET_ALBUM_AUTO_SAVE_TO_GALLERY -> result.success(MmkvSettingsUtils.getAutoSaveAlbum())
                DeviceMethodEventType.SET_COLLECTED_LOCAL_MEDIA_FILES -> {
                    // Each id is stored as its toString, so a number 12 becomes "12".
                    val ids = (args["collectedLocalMediaIds"] as? List<*>)?.map { it.toString() }
                        ?: return@setMethodCallHandler result.error("INVALID_ARGUMENTS", "collectedLocalMediaIds must be a List", null)
                    // The whole list replaces the one stored before.
                    MMKVUtils.getInstance().putValue(KEY_COLLECTED_MEDIA_IDS, Gson().toJson(ids))
                    result.success(true)
                }
                DeviceMethodEventType.COLLECTED_LOCAL_MEDIA_IDS -> {
                    // A value never set reads as "[]", which is an empty list.
                    val json = MMKVUtils.getInstance().getValue(KEY_COLLECTED_MEDIA_IDS, "[]") ?: "[]"
                    // The TypeToken keeps the element type, so Dart gets a list of strings.
                    result.success(Gson().fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type))
                }
                // The firmware and wake-word handlers reply to result themselves.
                DeviceMethodEventType.START_BLE_FOTA -> LanxunFotaController.startIfPossible(ctx, result)
                DeviceMethodEventType.INIT_WAKEUP -> AIKitWakeupBridge.handleInit(ctx, args, result)
                DeviceMethodEventType.LOAD_WAKEUP_KEYWORD_FILE -> AIKitWakeupBridge.handleLoadKeywordFile(args, result)
                DeviceMethodEventType.SPECIFY_WAKEUP_DATASET -> AIKitWakeupBridge.handleSpecifyDataset(args, result)
                DeviceMethodEventType.START_WAKEUP_SESSION -> AIKitWakeupBridge.handleStartSession(args, result)
                DeviceMethodEventType.WRITE_WAKEUP_AUDIO -> AIKitWakeupBridge.handleWriteAudio(args, result)
                DeviceMethodEventType.END_WAKEUP_SESSION -> AIKitWakeupBridge.handleEndSession(result)
                DeviceMethodEventType.UNINIT_WAKEUP -> AIKitWakeupBridge.handleUnInit(result)
                DeviceMethodEventType.SET_WAKEUP_LOG_INFO -> AIKitWakeupBridge.handleSetLogInfo(args, result)
                DeviceMethodEventType.OPEN_WIFI_SETTINGS -> openSettings(ctx, Settings.ACTION_WIFI_SETTINGS, result)
                DeviceMethodEventType.OPEN_BLUETOOTH_SETTINGS -> openSettings(ctx, Settings.ACTION_BLUETOOTH_SETTINGS, result)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Pairs with a device found by the running scan. autoConnect false keeps to the LE link.
     */
    private fun handleConnect(args: Map<String, Any?>, result: MethodChannel.Result) {
        // A missing, non-string or blank MAC answers INVALID_ARGUMENTS.
        val mac = (args["deviceMacAddress"] as? String)?.takeIf { it.isNotBlank() }
            ?: return result.error("INVALID_ARGUMENTS", "deviceMacAddress must be a String", null)
        // Only an explicit false picks OnlyLE; a missing or null autoConnect pairs with AUTO.
        val operation = if (args["autoConnect"] == false) QYBluetoothPairOperation.OnlyLE else QYBluetoothPairOperation.AUTO
        // The reply says whether pairing was accepted; the connection itself is reported by
        // onDeviceConnected and onDeviceBecomeReady.
        result.success(QYBluetoothCentral.sharedInstance.pair(mac, operation) == QYBluetoothPairResult.OK)
    }

    /**
     * The switch is stored; the device gets it only once offline voice is authorised (or the
     * device has no such licence), as after WxPayAuthenticator's auth. Replies whether it was sent.
     */
    private fun handleOfflineAS(args: Map<String, Any?>, result: MethodChannel.Result) {
        val enable = args["enable"] as? Boolean
            ?: return result.error("INVALID_ARGUMENTS", "enable must be a Boolean", null)
        // The setting is stored even when it cannot be sent yet.
        MmkvSettingsUtils.saveEnableOfflineAS(enable)
        val authorised = !WxPayAuthenticator.needsQueryState() && !WxPayAuthenticator.requiresAuth()
        if (authorised) BluetoothSendHub.setOfflineEnabled(enable)
        // False means the setting was stored but not sent to the device.
        result.success(authorised)
    }

    /**
     * Copies the given local media files into the system gallery; "exportLocalMediaFiles" follows
     * when all were copied, "exportLocalMediaFilesFailed" otherwise.
     */
    private fun handleExport(context: Context, args: Map<String, Any?>, result: MethodChannel.Result) {
        // Entries that are not strings are dropped, and the tally is checked against this filtered
        // list: ["a.jpg", 3] counts as one path.
        val paths = (args["localPaths"] as? List<*>)?.mapNotNull { it as? String }
            ?: return result.error("INVALID_ARGUMENTS", "localPaths must be a List", null)
        // Copying runs off the main thread, and the events and the reply are posted back to it.
        Thread {
            // Each file is tried even after one fails; the count is of successes.
            val exported = paths.count { exportToGallery(context, File(it)) }
            Handler(Looper.getMainLooper()).post {
                // An empty list counts as all copied: 0 of 0 sends exportLocalMediaFiles and
                // replies true.
                if (exported == paths.size) {
                    DeviceEventBridge.sendEvent("exportLocalMediaFiles")
                } else {
                    DeviceEventBridge.sendEvent("exportLocalMediaFilesFailed", mapOf("isSyncFailed" to false))
                }
                result.success(exported == paths.size)
            }
        }.start()
    }

    /**
     * A file synced from the glasses also goes to the gallery when album auto-save is on. Never
     * throws.
     */
    fun tryAutoExportSyncedMedia(context: Context, savedPath: String) {
        if (!MmkvSettingsUtils.getAutoSaveAlbum()) return
        // A failed copy is only logged; exportToGallery itself catches and logs any exception.
        if (!exportToGallery(context, File(savedPath))) LogUtils.w(TAG, "auto export failed: $savedPath")
    }

    fun asStringAnyMap(arguments: Any?): Map<String, Any?> {
        val map = arguments as? Map<*, *> ?: return emptyMap()
        // Keys are turned to strings with toString, so a null key becomes "null".
        return map.entries.associate { it.key.toString() to it.value }
    }

    /**
     * Inserts the file into the MediaStore collection its type belongs to (image, video or audio).
     */
    private fun exportToGallery(context: Context, file: File): Boolean = runCatching {
        // A missing path or a folder gives false.
        if (!file.isFile) return false
        // The MIME type is guessed from the file name alone, and an unknown extension gives false.
        val mime = URLConnection.guessContentTypeFromName(file.name) ?: return false
        // The top-level type picks the collection and folder: a .jpg goes to Images under
        // Pictures, and any type other than image, video or audio gives false.
        val (collection, dir) = when (mime.substringBefore('/')) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MUSIC
            else -> return false
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // RELATIVE_PATH exists from Android 10 (Q); on earlier versions the MediaStore places
            // the file itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
        }
        val resolver = context.contentResolver
        // insert returns null when the row can't be made, and then nothing is left behind.
        val uri = resolver.insert(collection, values) ?: return false
        val copied = try {
            // A null output stream makes copied false; use closes both streams.
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } != null
        } catch (e: Exception) {
            // A row whose copy throws is deleted so no empty entry stays in the gallery, and the
            // rethrow ends in getOrElse.
            resolver.delete(uri, null, null)
            throw e
        }
        // The same cleanup applies when no stream could be opened.
        if (!copied) resolver.delete(uri, null, null)
        copied
    }.getOrElse {
        LogUtils.e("exportToGallery failed: ${file.path}", it)
        false
    }

    private fun openSettings(context: Context, action: String, result: MethodChannel.Result) {
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        result.success(true)
    }

    /**
     * The map shape Dart reads for every device entry; the platform goes as its enum name.
     */
    private fun peripheralMap(name: String, mac: String, platform: QYDeviceChipPlatform, rssi: Int) =
        mapOf("deviceName" to name, "macAddress" to mac, "platform" to platform.name, "rssi" to rssi)

    private fun sendBondedDeviceList() {
        val mac = UserDefaults.bindDeviceMac()
        // With no bound MAC the list is empty. The stored device has no signal reading, so its
        // rssi is 0.
        val devices = if (mac.isBlank()) emptyList()
        else listOf(peripheralMap(MmkvSettingsUtils.getDeviceName(), mac, UserDefaults.bindDevicePlatform(), 0))
        DeviceEventBridge.sendEvent(DeviceMethodEventType.BONDED_DEVICE_LIST, mapOf("deviceList" to devices))
    }

    override fun onDiscoverPeripherals(peripherals: List<QYPeripheralModel>) {
        // Each callback's list is sent as one event.
        DeviceEventBridge.sendEvent(
            DeviceMethodEventType.DISCOVER_DEVICE_LIST,
            mapOf("deviceList" to peripherals.map { peripheralMap(it.deviceName, it.macAddress, it.platform, it.rssi) })
        )
    }

    override fun onDeviceConnected() {
        // Connected is reported here; IS_BIND follows only once the device is ready.
        DeviceEventBridge.sendEvent(DeviceMethodEventType.IS_CONNECTED, mapOf("isConnected" to true))
    }

    /**
     * The bound device is remembered by name, and gets the app's language.
     */
    override fun onDeviceBecomeReady() {
        MmkvSettingsUtils.saveIsBind(true)
        // The name comes from the peripheral being connected; if there is none, the stored name
        // stays.
        QYBluetoothAdapter.sharedInstance.connectingPeripheral?.let { MmkvSettingsUtils.saveDeviceName(it.deviceName) }
        PlatformMethodChannelHandler.syncSavedAppLanguageToDeviceIfNeeded()
        // Sent after the flag is saved, so an IS_BIND call made on this event answers true.
        DeviceEventBridge.sendEvent(DeviceMethodEventType.IS_BIND, mapOf("isBind" to true))
    }

    override fun onDeviceDisconnected() {
        // PlatformEventMediator hears of the loss before Dart does.
        PlatformEventMediator.instance.onDeviceDisconnected()
        DeviceEventBridge.sendEvent(DeviceMethodEventType.IS_CONNECTED, mapOf("isConnected" to false))
    }
}
