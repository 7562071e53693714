/*
 * Adds a zero-length event to the first visible calendar with at least contributor access, plus a
 * five-minute alert reminder. scheduleEvent inserts at once when both calendar permissions are
 * held. Otherwise it parks the title and time in pendingEvent and requests both permissions. The
 * host Activity must then forward its permission result to onRequestPermissionsResult, which
 * resumes or drops the parked event. The insert parses the time, looks up a calendar id, writes
 * the Events row, then a Reminders row keyed by the new row id. The user learns the outcome only
 * through toasts posted to the main looper.
 */
package com.qy.commonutils.common

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 自动添加事件到系统日历
 * 支持：动态申请权限、结果回调、错误处理
 */
object CalendarHelper {

    // 权限请求码
    private const val REQUEST_CODE_CALENDAR = 1001

    // 待添加的事件（用于权限回调后继续）
    private var pendingEvent: Pair<String, String>? = null

    /**
     * 入口：安排日程
     * @param activity 当前宿主 Activity
     * @param task 事件标题
     * @param time 时间字符串（支持 "2024-04-05 09:00" 或 ISO 格式）
     */
    fun scheduleEvent(activity: Activity, task: String, time: String) {
        if (hasCalendarPermission(activity)) {
            addEventToCalendarInternal(activity, task, time)
        } else {
            // 保存待处理数据
            pendingEvent = task to time
            // 申请权限
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
                ),
                REQUEST_CODE_CALENDAR
            )
        }
    }

    /**
     * 在 Activity 中调用此方法处理权限结果
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        grantResults: IntArray
    ) {
        // Other request codes are ignored, so the Activity can route all its permission results
        // here. Both entries must be granted, in the READ then WRITE order requested by
        // scheduleEvent. A grant with nothing pending does nothing.
        if (requestCode == REQUEST_CODE_CALENDAR) {
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                // 权限通过，继续添加
                pendingEvent?.let { (task, time) ->
                    addEventToCalendarInternal(activity, task, time)
                    pendingEvent = null
                }
            } else {
                // 权限被拒绝
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(activity, "需要日历权限添加日程", Toast.LENGTH_SHORT).show()
                }
                pendingEvent = null
            }
        }
    }

    /**
     * 检查是否有日历权限
     */
    private fun hasCalendarPermission(activity: Activity): Boolean {
        // Holding only one of the two permissions counts as not permitted, and scheduleEvent then
        // requests both again.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * 内部方法：添加事件到日历
     */
    private fun addEventToCalendarInternal(
        activity: Activity,
        task: String,
        time: String
    ) {
        val startTime: Long

        try {
            // 1. 解析时间字符串
            val formats = listOf(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()),
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
            )

            var eventTime: Date? = null
            // Formats are tried in order and the first that parses wins. The order matters because
            // parse only needs a leading match: if "yyyy-MM-dd HH:mm" came before the seconds
            // pattern, an input ending in ":ss" would parse and drop its seconds. Text after the
            // seconds, such as an ISO zone suffix, is ignored, and the device time zone set below
            // is used instead.
            for (format in formats) {
                try {
                    format.timeZone = TimeZone.getDefault()
                    eventTime = format.parse(time)
                    if (eventTime != null) break
                } catch (_: Exception) {
                    // 继续尝试下一种格式
                }
            }

            // None of the formats matched. The outer catch logs this and shows a toast.
            if (eventTime == null) {
                throw IllegalArgumentException("无法解析时间格式: $time")
            }

            startTime = eventTime.time
            val endTime = startTime // 持续时间为0

            // 2. 获取默认日历ID
            val calendarId = activity.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID),
                "${CalendarContract.Calendars.VISIBLE} = 1 AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
                arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else -1L
            } ?: -1L

            // With no usable calendar, the method returns here without a toast or a log line.
            if (calendarId == -1L) {
                return
            }

            // 3. 构建事件数据
            val event = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, startTime)
                put(CalendarContract.Events.DTEND, endTime)
                put(CalendarContract.Events.TITLE, task)
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                // Uses the same device zone the string was parsed in, so the event shows at the
                // wall-clock time that was typed.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                // 可选：设置提醒
                put(CalendarContract.Events.HAS_ALARM, 1)
            }

            // 4. 插入事件
            val uri = activity.contentResolver.insert(
                CalendarContract.Events.CONTENT_URI,
                event
            )

            // Thrown so the outer catch logs it and shows a toast.
            if (uri == null) {
                throw RuntimeException("插入失败")
            }

            // 5. 添加提醒（5分钟前）
            val eventId = uri.lastPathSegment?.toLongOrNull()
            val reminderMinutes = 5 // 默认提前 5 分钟提醒
            // addReminder catches its own errors, so a failed reminder never reaches the outer
            // catch or changes the toast.
            eventId?.let { addReminder(activity, it, reminderMinutes) }
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(activity, "日程已添加到日历", Toast.LENGTH_SHORT).show()
            }
            // 6. 成功反馈
            Log.d("CalendarHelper", "Event added: $uri")

        } catch (e: Exception) {
            // Every failure ends here and is logged with a toast, but the caller gets no result.
            Log.e("CalendarHelper", "添加日程失败", e)
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(activity, "添加日程失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 添加日历提醒
     */
    private fun addReminder(activity: Activity, eventId: Long, minutesBefore: Int) {
        try {
            val reminderValues = ContentValues().apply {
                put(CalendarContract.Reminders.EVENT_ID, eventId)
                put(CalendarContract.Reminders.MINUTES, minutesBefore) // 提前多少分钟
                put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            }

            // A null URI is only logged as a warning. The event then has HAS_ALARM set to 1 but no
            // reminder row.
            val reminderUri = activity.contentResolver.insert(
                CalendarContract.Reminders.CONTENT_URI,
                reminderValues
            )

            if (reminderUri != null) {
                Log.d("CalendarHelper", "✅ 提醒已添加：事件 $eventId，提前 $minutesBefore 分钟")
            } else {
                Log.w("CalendarHelper", "⚠️ 提醒插入失败")
            }
        } catch (e: Exception) {
            Log.e("CalendarHelper", "❌ 添加提醒出错", e)
        }
    }
}
