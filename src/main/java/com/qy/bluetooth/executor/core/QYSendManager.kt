/*
 * Holds the shared command delegate and the current chip platform, and pushes the delegate down to
 * the matching platform send manager. Setting either property reruns that propagation, so the
 * order in which the two are assigned does not matter.
 */
package com.qy.bluetooth.executor.core

import com.qy.bluetooth.executor.beken.BKSendManager
import com.qy.bluetooth.executor.lanxun.LXSendManager
import com.qy.bluetooth.interfaces.QYCommandDelegate
import com.qy.bluetooth.objects.QYDeviceChipPlatform
import java.lang.ref.WeakReference

/**
 * 蓝牙发送调度管理
 */
class QYSendManager private constructor() {

    // region [Singleton]
    companion object {
        val sharedInstance by lazy {
            QYSendManager()
        }
    }
    // endregion

    // region [Fields] - Properties

    var commandDelegate: WeakReference<QYCommandDelegate>? = null
        set(value) {
            field = value
            // For an unknown platform both BK and Lanxun managers receive the delegate; a known
            // platform updates only its own manager and leaves the other's earlier value.
            when (currentPlatform) {
                QYDeviceChipPlatform.BK -> {
                    BKSendManager.sharedInstance.commandDelegate = commandDelegate
                }
                QYDeviceChipPlatform.Lanxun -> {
                    LXSendManager.sharedInstance.commandDelegate = commandDelegate
                }
                else -> {
                    BKSendManager.sharedInstance.commandDelegate = commandDelegate
                    LXSendManager.sharedInstance.commandDelegate = commandDelegate
                }
            }
        }


    var currentPlatform: QYDeviceChipPlatform = QYDeviceChipPlatform.Unknown
        set(value) {
            field = value
            // Self-assignment runs the commandDelegate setter again, so the new platform's manager
            // receives the current delegate.
            commandDelegate = commandDelegate
        }

    // endregion
}
