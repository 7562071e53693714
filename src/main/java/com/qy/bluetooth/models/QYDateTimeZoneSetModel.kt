/*
 * Holds a timestamp, a time format and a whole-hour time zone offset; getDefault fills them from
 * the system clock and the default zone.
 */
package com.qy.bluetooth.models

import com.qy.bluetooth.objects.QYTimeformatType
import java.util.TimeZone

class QYDateTimeZoneSetModel(
    val timestamp: Long,
    val timeFormat: QYTimeformatType,
    val timeZone: Int,
) {
    companion object {
        fun getDefault(): QYDateTimeZoneSetModel {
            val timestamp = System.currentTimeMillis()
            val tz = TimeZone.getDefault();
            // getOffset includes daylight saving at that instant. Integer division truncates, so
            // an offset of +5:30 gives 5.
            val timeZoneOffset = tz.getOffset(timestamp.toLong()) / 1000 / 60 / 60;
            return QYDateTimeZoneSetModel(
                timestamp = timestamp,
                timeFormat = QYTimeformatType.getDefault(),
                timeZone = timeZoneOffset
            )
        }
    }
}
