/*
 * Decodes a two-byte payload into a media task type and a task status. Each byte is read unsigned
 * and mapped through its enum's getObject lookup.
 */
package com.qy.bluetooth.models

import com.qy.bluetooth.objects.BKMediaTaskStatus
import com.qy.bluetooth.objects.BKMediaTaskType
import com.qy.bluetooth.tools.QYLogger

class QYBKMediaTriggerModel {
    var taskType: BKMediaTaskType = BKMediaTaskType.NONE
    var taskStatus: BKMediaTaskStatus = BKMediaTaskStatus.Idle

    companion object {
        private const val TAG = "RDBKMediaTriggerModel"
        
        internal fun getModel(value: ByteArray): QYBKMediaTriggerModel {
            // A payload under two bytes is logged and gives a model with the defaults NONE and
            // Idle instead of failing.
            return if (value.size < 2) {
                QYLogger.w(TAG, "Payload too short (<2 bytes)")
                QYBKMediaTriggerModel()
            } else {
                QYBKMediaTriggerModel().also {
                    it.taskType = BKMediaTaskType.getObject(value[0].toInt() and 0xff)
                    it.taskStatus = BKMediaTaskStatus.getObject(value[1].toInt() and 0xff)
                }
            }
        }
    }
}
