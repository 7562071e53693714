/*
 * Runs one BLE firmware update session at a time. startIfPossible checks the busy flag, the MAC
 * and the bundled image, answers Flutter at once and starts a worker thread. The session asks the
 * Bluetooth central to release the link, waits for that, sleeps, then opens a GATT transport.
 * Callbacks from the transport and from ABOta drive the update, and every ABOta call is posted to
 * the main looper. Progress reaches Flutter as bleFotaStatus events. Every end path goes through
 * safeCleanup, which closes the transport, clears running and hands Bluetooth back.
 */
package com.prisatro.dzz.ota

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvozo.fota.abota.ABOta
import com.galvozo.fota.ble.BleFotaGattTransport
import com.galvozo.fota.ble.FileFotaDataReader
import com.galvozo.fota.ble.FotaBleEventListener
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.bluetooth.tools.UserDefaults
import com.qy.commonutils.common.LogUtils
import com.qy.commonutils.mmkv.MmkvSettingsUtils
import com.prisatro.dzz.flutterPlatform.bridge.DeviceEventBridge
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 蓝讯 ABOta 单次升级会话：先让蓝牙库让出蓝牙、固定延迟，再连接设备升级。
 */
object LanxunFotaController {

    private const val TAG = "LanxunFota"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Set only after every check in startIfPossible passes, and cleared only by safeCleanup. It is
     * always read and written under lock.
     */
    @Volatile
    private var running = false

    /**
     * The Flutter reply only says whether a session started, with failures given as an error key
     * inside a success map. The outcome and progress arrive later as events.
     */
    fun startIfPossible(context: Context, result: MethodChannel.Result) {
        synchronized(lock) {
            if (running) {
                result.success(mapOf("success" to false, "error" to "busy"))
                return
            }
        }
        val mac = resolveMacAddress()
        if (mac == null) {
            result.success(mapOf("success" to false, "error" to "no_mac"))
            return
        }
        val local = FlutterBundledOtaCopy.copyBundledOtaToCache(context)
        if (local == null || !local.exists() || local.length() == 0L) {
            result.success(mapOf("success" to false, "error" to "no_asset"))
            return
        }
        synchronized(lock) {
            running = true
        }
        result.success(mapOf("success" to true))
        val appContext = context.applicationContext
        val path = local.absolutePath
        Thread { runSession(appContext, mac, path) }.start()
    }

    /**
     * Prefers the bound device MAC. It falls back to the MMKV value unless that value is blank or
     * equals FF:FF:FF:FF:FF:FF, comparing case-insensitively.
     */
    private fun resolveMacAddress(): String? {
        val u = UserDefaults.bindDeviceMac()
        if (u.isNotBlank()) {
            return u
        }
        val m = MmkvSettingsUtils.getMacAddress()
        if (m.isNotBlank() && !m.equals("FF:FF:FF:FF:FF:FF", ignoreCase = true)) {
            return m
        }
        return null
    }

    private fun runSession(context: Context, mac: String, filePath: String) {
        // Success, failure and exception paths can each reach safeCleanup, sometimes from
        // different threads. compareAndSet lets only the first call do the work.
        val cleaned = AtomicBoolean(false)
        var transport: BleFotaGattTransport? = null

        fun safeCleanup() {
            if (!cleaned.compareAndSet(false, true)) {
                return
            }
            try {
                transport?.close()
            } catch (e: Exception) {
                LogUtils.e(TAG, "transport.close $e")
            }
            synchronized(lock) {
                running = false
            }
            // Runs on the main thread, the same thread as prepareBluetoothForFota.
            mainHandler.post {
                QYBluetoothCentral.sharedInstance.resumeBluetoothAfterFota()
            }
        }

        try {
            emit("preparing", 0, null, null)
            // The latch blocks this worker until prepareBluetoothForFota has run on the main
            // thread. countDown sits in finally, so a throw there cannot leave the worker waiting
            // forever.
            val bar = CountDownLatch(1)
            mainHandler.post {
                try {
                    QYBluetoothCentral.sharedInstance.prepareBluetoothForFota()
                } finally {
                    bar.countDown()
                }
            }
            bar.await()
            // Fixed delay after the Bluetooth library gives up the link and before connecting.
            Thread.sleep(600)

            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                emit("failed", 0, -1, "no_adapter")
                safeCleanup()
                return
            }
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // reported as bad_mac.
            val device: BluetoothDevice = try {
                adapter.getRemoteDevice(mac)
            } catch (e: IllegalArgumentException) {
                emit("failed", 0, -1, "bad_mac")
                safeCleanup()
                return
            }

            val ota = ABOta()
            val tr = BleFotaGattTransport(context, device)
            transport = tr
            // The transport is ABOta's send callback, so outgoing packets go through GATT.
            ota.setSendCallback(tr)
            ota.setEventListener(
                object : ABOta.EventListener {
                    override fun onStatusChanged(status: Int, value: Int) {
                        // Status 0 means ABOta is prepared and triggers startOTA. Statuses 5 and 6
                        // both end in success, 7 ends in failure with value as the error code, and
                        // unknown statuses are ignored.
                        when (status) {
                            0 -> {
                                emit("ready", 0, null, null)
                                mainHandler.post {
                                    try {
                                        ota.startOTA()
                                    } catch (e: Exception) {
                                        LogUtils.e(TAG, "startOTA $e")
                                        emit("failed", 0, 4352, e.message)
                                        safeCleanup()
                                    }
                                }
                            }
                            1 ->
                                emit("start", 0, null, null)
                            2 ->
                                emit("updating", value, null, null)
                            3 ->
                                emit("pause", 0, null, null)
                            4 ->
                                emit("continue", 0, null, null)
                            5,
                            6,
                            -> {
                                emit("success", 100, null, null)
                                safeCleanup()
                            }
                            7 -> {
                                emit("failed", 0, value, null)
                                safeCleanup()
                            }
                            else -> { }
                        }
                    }

                    override fun onReceiveVersion(version: Int) { }

                    override fun onReceiveTwsInfo(isTws: Boolean, isTwsConnected: Boolean) { }

                    override fun onReceiveChannel(isLeftChannel: Boolean) { }
                },
            )
            // Order of the flow: onBluetoothReady attaches the file reader and calls
            // prepareToUpdate, which leads to status 0 and startOTA. After that, received bytes
            // feed handleData, and each completed send calls nextRun.
            tr.eventListener =
                object : FotaBleEventListener {
                    override fun onBluetoothReady() {
                        mainHandler.post {
                            try {
                                ota.setDataReader(FileFotaDataReader(filePath))
                                ota.prepareToUpdate()
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "setDataReader/prepareToUpdate $e")
                                emit("failed", 0, 4101, e.message)
                                safeCleanup()
                            }
                        }
                    }

                    override fun onReceive(data: ByteArray) {
                        mainHandler.post { ota.handleData(data) }
                    }

                    override fun onSend(data: ByteArray?) {
                        mainHandler.post { ota.nextRun() }
                    }
                }

            emit("connecting", 0, null, null)
            // After this post, runSession returns and the worker thread ends. The rest of the
            // session runs only in the main-thread callbacks.
            mainHandler.post { tr.open() }
        } catch (e: Exception) {
            LogUtils.e(TAG, "runSession $e")
            emit("failed", 0, -1, e.message)
            safeCleanup()
        }
    }

    /**
     * Map values must be non-null, so a null errorCode becomes -1 and a null message becomes an
     * empty string. For example, emit("updating", 42, null, null) sends stage=updating,
     * progress=42, errorCode=-1, message="". The send is posted to the main thread whatever thread
     * calls emit.
     */
    private fun emit(stage: String, progress: Int, errorCode: Int?, message: String?) {
        val m = mutableMapOf<String, Any>(
            "stage" to stage,
            "progress" to progress,
        )
        m["errorCode"] = errorCode ?: -1
        m["message"] = message ?: ""
        mainHandler.post { DeviceEventBridge.sendEvent("bleFotaStatus", m) }
    }
}
