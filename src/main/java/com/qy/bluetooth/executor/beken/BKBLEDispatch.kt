/*
 * Tracks whether a freshly connected device has reported its firmware info, and marks the device
 * ready once it has. initDevice sets the firmware state to Waiting and queues the setup commands
 * through BKBluetoothSend. The next onLoadFirmwareInfo call in that state notifies the adapter
 * delegate and sets the central's isReady; later calls change nothing further. onConnectionLost
 * resets both states and clears isReady, so the next initDevice starts the sequence over.
 */
package com.qy.bluetooth.executor.beken

import com.qy.bluetooth.executor.core.IBLEDispatcher
import com.qy.bluetooth.executor.core.QYBluetoothAdapter
import com.qy.bluetooth.managers.QYBluetoothCentral
import com.qy.bluetooth.models.QYDateTimeZoneSetModel
import com.qy.bluetooth.models.QYSystemSetModel
import com.qy.bluetooth.tools.QYLogger

object BKBLEDispatch:IBLEDispatcher {

    enum class InfoLoadType {
        //不需要加载
        NotRequired,
        //等待加载
        Waiting,
        // 已加载
        Ready
    }

    // TAG
    const val TAG = "QYBLEDispatch"
    /**
     * 固件加载类型
     */
    private var firmwareLoadType = InfoLoadType.NotRequired
    /**
     * 表盘加载类型
     */
    private var watchfaceLoadType = InfoLoadType.NotRequired

    /**
     * 连接丢失
     */
    override fun onConnectionLost() {
        firmwareLoadType = InfoLoadType.NotRequired
        watchfaceLoadType = InfoLoadType.NotRequired
        QYBluetoothCentral.sharedInstance.isReady = false
    }

    /**
     * 初始化设备
     */
    override fun initDevice() {
        QYLogger.d(TAG,"call initDevice()")
        initBKDevice()
    }

    /**
     * 固件信息加载完成
     */
    fun onLoadFirmwareInfo() {
        // Only the first call after initBKDevice fires onDeviceBecomeReady. NotRequired returns
        // early without touching either state, and Ready only rewrites them.
        when (firmwareLoadType) {
            InfoLoadType.NotRequired -> {
                return
            }
            InfoLoadType.Waiting -> {
                QYBluetoothAdapter.sharedInstance.bluetoothDelegate?.get()?.onDeviceBecomeReady()
                QYBluetoothCentral.sharedInstance.isReady = true
            }
            InfoLoadType.Ready -> {}
        }
        firmwareLoadType = InfoLoadType.Ready
        // Any firmware load, whether from Waiting or Ready, puts watchface tracking back to
        // NotRequired, so onLoadWatchfaceInfo returns early after it.
        watchfaceLoadType = InfoLoadType.NotRequired
    }

    /**
     * 表盘信息加载完成
     */
    fun onLoadWatchfaceInfo() {
        when (watchfaceLoadType) {
            InfoLoadType.NotRequired -> {
                return
            }
            InfoLoadType.Waiting -> {
                watchfaceLoadType = InfoLoadType.Ready
            }
            InfoLoadType.Ready -> {
                watchfaceLoadType = InfoLoadType.Ready
            }
        }
    }

    /**
     * 初始化设备
     */
    private fun initBKDevice() {
        QYLogger.d(TAG,"initBKDevice")
        // This is set before any command is queued, so onLoadFirmwareInfo sees Waiting whenever it
        // runs afterwards.
        firmwareLoadType = InfoLoadType.Waiting
        BKBluetoothSend.bk_setSystem(QYSystemSetModel.default)
        BKBluetoothSend.bk_setTimeZone(QYDateTimeZoneSetModel.getDefault())
        BKBluetoothSend.bk_getBatteryInfo()
        BKBluetoothSend.bk_getFirmwareInfo()
        BKBluetoothSend.bk_mediaChanges()
        BKBluetoothSend.bk_getVideoConfig()
        BKBluetoothSend.bk_getAudioConfig()
        BKBluetoothSend.bk_getMediaTrigger()
    }


    /**
     * 初始化设备
     */
    private fun initRtkDevice() {
        QYLogger.d(TAG,"initRtkDevice")
    }
    /**
     * 初始化设备
     */
    private fun initJieliDevice() {
        QYLogger.d(TAG,"initJieliDevice")
    }
}
