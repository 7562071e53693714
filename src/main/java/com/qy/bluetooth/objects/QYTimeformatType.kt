/*
 * Time formats with integer codes 0 and 1; getDefault follows the device's 24-hour setting, read
 * through the shared adapter's context.
 */
package com.qy.bluetooth.objects

import android.text.format.DateFormat
import com.qy.bluetooth.executor.core.QYBluetoothAdapter

/**
 * @Description 时间格式
 */
enum class QYTimeformatType(val value: Int) {

    Hout24(0),

    Hour12(1);

    companion object {

        fun getDefault(): QYTimeformatType {
            val isH24 = DateFormat.is24HourFormat(QYBluetoothAdapter.sharedInstance.context)
            return if (isH24) Hout24 else Hour12
        }
    }

}
