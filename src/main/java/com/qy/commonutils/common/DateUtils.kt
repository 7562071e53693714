/*
 * Converts between epoch milliseconds, Calendar fields and date strings in patterns such as
 * yyyy-MM-dd, and does calendar arithmetic on those strings: shifting by days or months, finding
 * month and year bounds and week starts, and counting days between dates. Formatting and Calendar
 * work uses the device's default time zone, and most methods build a fresh SimpleDateFormat or
 * Calendar per call, so the object keeps no mutable state of its own. Many parsing methods catch
 * ParseException and return a fallback (0, the input string, today or null) instead of throwing,
 * while the split-based helpers let NumberFormatException or index errors propagate on malformed
 * input. Two methods read the Android system 12/24-hour setting through a Context.
 */
package com.qy.commonutils.common

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {
    /**
     * Week-start keys compared with TextUtils.equals in getMondayThisWeek and
     * getBetweenDayBeforeWeek; any other string, WEEK_SUN_START included, leaves the week starting
     * on Sunday.
     */
    const val WEEK_SUN_START: String = "week_sun_start"
    const val WEEK_MON_START: String = "week_mon_start"
    const val WEEK_SAT_START: String = "week_sat_start"

    val nowYMD: String
        get() {
            // Today's date in the default zone, built with a new formatter on every read so no
            // formatter instance is shared between calls or threads.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            return simpleDateFormat.format(Date(System.currentTimeMillis()))
        }

    val nowYear: String
        get() {
            val simpleDateFormat = SimpleDateFormat("yyyy", Locale.ENGLISH)
            return simpleDateFormat.format(Date(System.currentTimeMillis()))
        }

    val nowCurrentTime2s: Long
        get() {
            // Floors to the whole second and converts back to milliseconds, e.g. 1,700,000,000,999
            // becomes 1,700,000,000,000.
            val time = kotlin.math.floor(System.currentTimeMillis() / 1000.0).toLong()
            return time * 1000
        }

    val nowCurrentTimeSecond: Long
        get() = kotlin.math.floor(System.currentTimeMillis() / 1000.0).toLong()

    val nowCurrentTime2h: Long
        get() {
            // Floors to a multiple of 3,600,000 ms counted from the epoch in UTC, so in a zone
            // with a non-whole-hour offset such as +05:30 the result is not a local hour boundary.
            val timeRe = kotlin.math.floor(System.currentTimeMillis() / 3600000.0).toLong()
            return timeRe * 3600000
        }

    /**
     * Local midnight of today, obtained by formatting now as yyyy-MM-dd and parsing that string
     * back.
     */
    val nowCurrentTime2d: Long
        get() = YMD2Long(nowYMD)

    fun long2Time(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2YMD(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2YMD_(t: Long): String {
        // No Locale argument, so the default locale's formatting applies here, unlike the
        // English-locale formatters around it.
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd")
        return simpleDateFormat.format(Date(t))
    }

    fun long2ChineseYMD(t: Long): String {
        // Literal CJK characters sit between the fields, e.g. 2024年03月05日, formatted with the
        // default locale.
        val simpleDateFormat = SimpleDateFormat("yyyy年MM月dd日")
        return simpleDateFormat.format(Date(t))
    }

    fun long2YMDH(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH")
        return simpleDateFormat.format(Date(t))
    }

    fun long2YmStr(t: Long): String {
        val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM")
        return simpleDateFormat.format(Date(t))
    }

    fun long2YMD_EnLocal(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2YM(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy.MM", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2YM_(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2MD(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("MM.dd", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2M_D(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("MM-dd", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2M(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("MM", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2YMDH_(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2YMDHM(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2YMDHMS(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2YMDHMS1(t: Long): String {
        // Compact 14-digit form with no separators, e.g. 20240305140509.
        val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2H(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("HH", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun time2H(t: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.time = Date(t)
        // Calendar field 11 is HOUR_OF_DAY, so this returns 0–23 in the default zone.
        return calendar[11]
    }

    fun time2M(t: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.time = Date(t)
        // Calendar field 12 is MINUTE, giving 0–59.
        return calendar[12]
    }

    fun long2HM(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2MDHM(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2HMS(t: Long): String {
        val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        return simpleDateFormat.format(Date(t))
    }

    fun long2Minute(t: Long): Int {
        val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        val date = simpleDateFormat.format(Date(t))
        val times = date.split(":".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // Minutes since local midnight with seconds dropped: 13:45:30 gives 13 * 60 + 45 = 825.
        return times[0].toInt() * 60 + times[1].toInt()
    }

    /**
     * 将yyyy-MM-dd HH:mm:ss格式的时间string转换为long
     */
    fun Time2Long(date: String): Long {
        var f = 0L
        try {
            // An empty string short-circuits to 0, the same value returned when parsing fails
            // below.
            if (TextUtils.isEmpty(date)) return 0L
            if (date.equals("00:00:00")) return 0L
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over (month 13
            // becomes January of the next year) instead of failing, and parse(String) accepts
            // trailing text after the seconds.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            f = (dateFormat.parse(date)?.time) ?: 0L
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return f
    }

    /**
     * 将年月日时分秒转换为long
     */
    fun Time2Long(year: Int, month: Int, day: Int, hour: Int, min: Int, sen: Int): Long {
        // Starts from the current instant; every field that affects the result is overwritten
        // below.
        val a = Calendar.getInstance()
        // Numeric Calendar field indices: 1 YEAR, 2 MONTH (0-based, hence month - 1), 5
        // DAY_OF_MONTH, 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND, 14 MILLISECOND. Leniency rolls
        // overflow over, e.g. day 32 of January becomes February 1.
        a[1] = year
        a[2] = month - 1
        a[5] = day
        a[11] = hour
        a[12] = min
        a[13] = sen
        // Zeroing milliseconds makes two calls with the same arguments return the same value;
        // otherwise the current instant's milliseconds would carry into the result.
        a[14] = 0
        return a.time.time
    }

    /**
     * 将yyyy-MM-dd HH格式的时间转换为long
     */
    fun YMDH2Long(date: String): Long {
        // Same fallbacks as Time2Long: empty input and unparsable text both give 0, so callers
        // cannot tell them apart.
        var f = 0L
        try {
            if (TextUtils.isEmpty(date)) {
                return 0L
            } else {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH", Locale.ENGLISH)
                f = (dateFormat.parse(date)?.time) ?: 0L
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return f
    }

    fun YMDHM2Long(date: String): Long {
        var f = 0L
        try {
            if (TextUtils.isEmpty(date)) {
                return 0L
            } else {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                f = (dateFormat.parse(date)?.time) ?: 0L
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return f
    }

    fun YMD2Long(date: String): Long {
        var f = 0L
        try {
            if (TextUtils.isEmpty(date)) {
                return 0L
            } else {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                // A date-only pattern parses to local midnight of that day.
                f = (dateFormat.parse(date)?.time) ?: 0L
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return f
    }

    /**
     * 日期转换
     *
     * @param date  严格格式
     * @param index 0正数，向后一天，-1 前一天
     */
    fun getSomeYMDBeforeOrAfterYMD(date: String, index: Int): String {
        // A zero offset returns the input untouched, even when it is not a valid date.
        if (index == 0) {
            return date
        }
        var resultDate: String
        val calendar = Calendar.getInstance()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        try {
            val date1 = format.parse(date)
            calendar.time = date1!!
            // Calendar.add carries across month and year ends: 2024-12-31 with index 1 gives
            // 2025-01-01.
            calendar.add(Calendar.DATE, index)
            resultDate = format.format(calendar.time)
        } catch (e: ParseException) {
            // On a parse failure the input string comes back unchanged.
            resultDate = date
            e.printStackTrace()
        }
        return resultDate
    }

    fun getSomeYMDBeforeOrAfterMonth(date: String, index: Int): String {
        if (index == 0) {
            return date
        }
        var resultDate: String
        val calendar = Calendar.getInstance()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        try {
            val date1 = format.parse(date)
            calendar.time = date1!!
            // Adding months keeps the day when it exists and otherwise clamps to the month's last
            // day: 2024-01-31 plus 1 gives 2024-02-29.
            calendar.add(Calendar.MONTH, index)
            resultDate = format.format(calendar.time)
        } catch (e: ParseException) {
            resultDate = date
            e.printStackTrace()
        }
        return resultDate
    }

    /**
     * 获取之前的n个月，一号的日期
     */
    fun getFirstYMDSomeMonthBeforeOrAfterMonth(date: String, index: Int): String {
        // Only the year and month parts are read; the input needs at least two numeric
        // dash-separated parts, otherwise NumberFormatException or ArrayIndexOutOfBoundsException
        // propagates.
        val dates = date.split("-".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        //获得一个日历的实例
        val calendar = Calendar.getInstance()
        //初始化日历
        //注意：DATE是从1开始
        calendar.set(dates[0].toInt(), dates[1].toInt() - 1, 1)
        if (index != 0)
            // Starting from day 1 means the month arithmetic never clamps: 2024-03-15 with index
            // -2 gives 2024-01-01.
            calendar.add(Calendar.MONTH, index)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return dateFormat.format(calendar.time)
    }

    /**
     * 得到当月第一天的时间
     */
    fun getMonthFirstDay(date: String): String {
        val dates = date.split("-".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        //获得一个日历的实例
        val calendar = Calendar.getInstance()
        //初始化日历
        //注意：DATE是从1开始
        calendar.set(dates[0].toInt(), dates[1].toInt() - 1, 1)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return dateFormat.format(calendar.time)
    }

    /**
     * 得到当月的最后一天的时间
     */
    fun getMonthEndDay(date: String): String {
        // The 1-based month is passed as Calendar's 0-based month, which is the following month;
        // for December the value 12 rolls into January of the next year. Stepping back one day
        // from that 1st gives the last day: 2024-02-10 goes to March 1 and then 2024-02-29.
        val dates = date.split("-".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        //获得一个日历的实例
        val calendar = Calendar.getInstance()
        //初始化日历，再加一个月
        calendar.set(dates[0].toInt(), dates[1].toInt(), 1)
        //注意：DATE是从1开始,再减一天就是当月的最后一天
        calendar.add(Calendar.DATE, -1)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return dateFormat.format(calendar.time)
    }

    /**
     * 当年第一天
     */
    fun getYearFirstDay(date: String): String {
        // Only the year part is read; the month and day of the input are ignored.
        val dates = date.split("-".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        //获得一个日历的实例
        val calendar = Calendar.getInstance()
        //初始化日历
        calendar.set(dates[0].toInt(), 0, 1)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return dateFormat.format(calendar.time)
    }

    /**
     * 当年最后一天
     */
    fun getYearEndDay(date: String): String {
        val dates = date.split("-".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        //获得一个日历的实例
        val calendar = Calendar.getInstance()
        //初始化日历
        calendar.set(dates[0].toInt() + 1, 0, 1)
        // The day before January 1 of the next year is December 31 of the input year.
        calendar.add(Calendar.DATE, -1)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return dateFormat.format(calendar.time)
    }

    /**
     * 时间转换为12时制
     */
    fun getTimeHHMMSS12or24(context: Context, time: String): String {
        var mTime: String
        try {
            // Only an exact 24 setting keeps the input as it is; otherwise it is rendered again in
            // 12-hour form.
            val is24TimeFont = isTimeUnit24(context)
            if (is24TimeFont) {
                mTime = time
            } else  //系统是12h
            {
                val mDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                val date = mDateFormat.format(Date())
                val mDateFormat1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                // time must be HH:mm:ss; it is joined with today's date only so the full
                // yyyy-MM-dd HH:mm:ss pattern can parse it. Any exception on the way falls back to
                // returning the input unchanged.
                val dateTimeMill = mDateFormat1.parse("$date $time")?.time ?: 0L
                val timeFont: String
                val mDateFormat2 = SimpleDateFormat("HH")
                // The hour of day, turned into an Int by StringUtils.orInt, is PM when 12 or more:
                // 14:05:09 gives PM, and hh:mm:ss below renders 02:05:09.
                timeFont = if (StringUtils.orInt(mDateFormat2.format(dateTimeMill)) >= 12) {
                    "PM"
                } else {
                    "AM"
                }
                val mDateFormat3 = SimpleDateFormat("hh:mm:ss", Locale.ENGLISH)
                val language = Locale.getDefault().language
                // Chinese-language locales put the marker first (PM 02:05:09); all others put it
                // last (02:05:09 PM).
                mTime = if (language.contains("zh")) {
                    String.format(
                        Locale.ENGLISH,
                        "%s %s",
                        timeFont,
                        mDateFormat3.format(dateTimeMill)
                    )
                } else {
                    String.format(
                        Locale.ENGLISH,
                        "%s %s",
                        mDateFormat3.format(dateTimeMill),
                        timeFont
                    )
                }
            }
        } catch (e: Exception) {
            mTime = time
        }
        return mTime
    }

    /**
     * 返回当前时区，格式如：+08.0
     */
    val currentTimeZone: String
        get() {
            // The ZZ pattern yields an RFC 822 offset such as +0800 or +0530; characters 3–4 are
            // the minutes, turned into hundredths of an hour: +0530 gives 30 / 60 * 100 = 50, so
            // +05.50, while +0800 gives +08.0.
            val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("ZZ", Locale.ENGLISH)
            val timeZone: String = simpleDateFormat.format(Date())
            var temp = 0
            if (timeZone.length >= 5) {
                val s: String = timeZone.substring(3, 5)
                temp = (java.lang.Double.parseDouble(s) / 60 * 100).toInt()
            }
            if (temp == 100)
                temp = 0
            return "${timeZone.substring(0, 3)}.${temp}"
        }

    /**
     * 返回当前时区的小时偏移（带正负号）
     * 例如：GMT+08:00 返回 8
     */
    val currentTimeZoneInteger: Int
        get() {
            // Uses the standard (non-daylight) offset in whole hours, truncated toward zero.
            // "GMT+08:00" gives 8, "GMT-05:00" gives -5 and UTC gives 0.
            return TimeZone.getDefault().rawOffset / 3600000
        }

    /**
     * 获取系统是否设置为24小时制
     */
    fun isTimeUnit24(context: Context): Boolean {
        // Reads the system TIME_12_24 setting; when it is unset the value is null and the method
        // returns false.
        val strTimeFormat: String? = Settings.System.getString(
            context.contentResolver, Settings.System.TIME_12_24
        )
        return "24" == strTimeFormat
    }

    /**
     * 判断当前是不是上午
     */
    val isAm: Boolean
        get() {
            // AM_PM is 0 for Calendar.AM, read for the current time in the default zone.
            val apm = Calendar.getInstance()[Calendar.AM_PM]
            return apm == 0
        }

    /**
     * 年月日转换
     */
    fun ymd2YMD(year: Int, month: Int, day: Int): String {
        // The Calendar starts from now and applies the fields leniently, so overflow rolls over:
        // ymd2YMD(2024, 2, 30) gives 2024-03-01.
        val a = Calendar.getInstance()
        a[Calendar.YEAR] = year
        a[Calendar.MONTH] = month - 1
        a[Calendar.DAY_OF_MONTH] = day
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return simpleDateFormat.format(a.time)
    }

    fun date2YMD(date: Date): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return simpleDateFormat.format(date)
    }

    fun date2YMD_(date: Date): String {
        // Same yyyy-MM-dd output as date2YMD.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        return simpleDateFormat.format(date)
    }

    fun date2ChineseYMD(date: Date): String {
        val simpleDateFormat = SimpleDateFormat("yyyy年MM月dd日")
        return simpleDateFormat.format(date)
    }

    /**
     * 是否在今天
     */
    fun isYmdToday(ymd: String): Boolean {
        // Plain string comparison, so ymd must be zero-padded yyyy-MM-dd; 2024-3-5 never matches.
        val now = long2YMD(System.currentTimeMillis())
        return now == ymd
    }

    /**
     * 是否在今天
     */
    fun isTimeToday(time: Long): Boolean {
        // Both sides are reduced to local calendar dates, so any two instants on the same local
        // day match.
        return long2YMD(System.currentTimeMillis()) == long2YMD(time)
    }

    /**
     * 返回 周日 0
     */
    fun dayForWeek(pTime: String): Int {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val c = Calendar.getInstance()
        try {
            // Unlike most parsers here, a bad date throws a RuntimeException instead of returning
            // a fallback.
            c.time = format.parse(pTime)!!
        } catch (e: ParseException) {
            throw RuntimeException(e)
        }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the result is 0–6 with Sunday as 0.
        return c[Calendar.DAY_OF_WEEK] - 1
    }

    /**
     * 根据年 月 获取对应的月份 天数
     */
    fun getDaysByYearMonth(year: Int, month: Int): Int {
        val a = Calendar.getInstance()
        a[Calendar.YEAR] = year
        a[Calendar.MONTH] = month - 1
        a[Calendar.DATE] = 1
        // roll changes DATE without carrying into the month, so stepping back from day 1 wraps to
        // the month's last day: (2024, 2) gives 29.
        a.roll(Calendar.DATE, -1)
        return a[Calendar.DATE]
    }

    /**
     * 秒转换成时分秒
     *
     * @param second seconds
     * @return string time
     */
    fun secondToHMSTime(second: Int): String {
        val resultTime: String
        resultTime = if (second < 60) { //小于1分钟           秒
            String.format(
                Locale.ENGLISH,
                "00:00:%02d", second
            )
        } else if (second < 3600) { //小于1小时    分 秒
            String.format(
                Locale.ENGLISH,
                "00:%02d:%02d",
                second / 60, second % 60
            )
        } else {  //大于1小时     时 分 秒
            // Zero-padded HH:mm:ss: 3725 seconds gives 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes
            // and 5 seconds, so 01:02:05. Hours above 99 print with more digits.
            String.format(
                Locale.ENGLISH,
                "%02d:%02d:%02d",
                (second / 3600),
                (second % 3600 / 60),  //"秒" 为单位时间 除以60
                (second % 3600 % 60)
            )
        }
        return resultTime
    }

    /**
     * 时间相差的天数
     */
    fun getTimeDistance(nowYMD: String, beforeYMD: String): Int {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val nowCalendar = Calendar.getInstance()
        val beforeCalendar = Calendar.getInstance()
        var betweenDays = 0
        try {
            nowCalendar.time = format.parse(nowYMD)!!
            beforeCalendar.time = format.parse(beforeYMD)!!
            val lStart = nowCalendar.time.time
            val lEnd = beforeCalendar.time.time
            // Integer division floors the whole-day count, so a span shortened to 23 hours by a
            // daylight-saving change first counts as 0.
            betweenDays = ((lStart - lEnd) / (1000 * 60 * 60 * 24)).toInt()
            // 获取之前时间的前一天
            nowCalendar.add(Calendar.DATE, -betweenDays)
            // Moving now back by the counted days plus one and comparing day of month with before
            // detects that shortfall, and the lost day is added back. Across a 23-hour day from
            // 2024-03-11 to 2024-03-10 the count is 0, now moves to 03-10, the days match and the
            // result is 1. For a normal 24-hour gap the count is 1 and now lands on 03-09, so
            // nothing is added.
            nowCalendar.add(Calendar.DATE, -1)
            if (beforeCalendar[Calendar.DATE] == nowCalendar[Calendar.DATE]) {
                betweenDays++
            }
        } catch (e: ParseException) {
            // Parse failures return 0, the same value as for equal dates.
            e.printStackTrace()
        }
        return betweenDays
    }

    /**
     * 获取YMD前后的日期
     * 若前后天数为0  当前为当前的时间
     */
    fun getYMDBefYMD(YMD: String, m: Int, d: Int): String {
        var time: String
        if (StringUtils.isEmpty(YMD)) {
            // Empty input returns today, and a parse failure below falls back to today as well.
            return nowYMD
        }
        try {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val a = Calendar.getInstance()
            a.time = format.parse(YMD)!!
            // Months are added before days, which matters near month ends: 2024-01-30 with m=1,
            // d=1 goes to 2024-02-29 and then 2024-03-01, whereas adding days first would end on
            // 2024-02-29.
            a.add(Calendar.MONTH, m)
            a.add(Calendar.DATE, d)
            time = format.format(a.time)
        } catch (e: ParseException) {
            time = nowYMD
            e.printStackTrace()
        }
        return time
    }

    /**
     * 获取YM前后的日期
     */
    fun getYMBefYMD(YMD: String, m: Int, d: Int): String {
        var time: String
        // Output is yyyy.MM; empty or unparsable input falls back to the current month.
        val format1 = SimpleDateFormat("yyyy.MM", Locale.ENGLISH)
        if (!StringUtils.isEmpty(YMD)) {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            try {
                val a = Calendar.getInstance()
                a.time = format.parse(YMD)!!
                a.add(Calendar.MONTH, m)
                a.add(Calendar.DATE, d)
                time = format1.format(a.time)
            } catch (e: ParseException) {
                time = format1.format(Date(System.currentTimeMillis()))
                e.printStackTrace()
            }
        } else {
            time = format1.format(Date(System.currentTimeMillis()))
        }
        return time
    }

    /**
     * 得到年月的方法
     */
    fun getYM(ymd: String): String {
        // Takes the first seven characters, e.g. 2024-03-05 gives 2024-03; shorter strings throw
        // StringIndexOutOfBoundsException.
        return ymd.substring(0, 7)
    }

    fun getYear(ymd: String): String {
        return ymd.substring(0, 4)
    }

    /**
     * 获取M.D前后的日期
     */
    fun getMDBefYMD(YMD: String, m: Int, d: Int): String {
        var time: String
        // Output is MM.dd; empty or unparsable input falls back to today's month and day.
        val format1 = SimpleDateFormat("MM.dd", Locale.ENGLISH)
        if (!StringUtils.isEmpty(YMD)) {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            try {
                val a = Calendar.getInstance()
                a.time = format.parse(YMD)!!
                a.add(Calendar.MONTH, m)
                a.add(Calendar.DATE, d)
                time = format1.format(a.time)
            } catch (e: ParseException) {
                time = format1.format(Date(System.currentTimeMillis()))
                e.printStackTrace()
            }
        } else {
            time = format1.format(Date(System.currentTimeMillis()))
        }
        return time
    }

    fun getMD(ymd: String): String {
        // Drops the yyyy- prefix: 2024-03-05 gives 03.05, while getMD_ keeps the dash as 03-05.
        var mD: String = ymd.substring(5)
        mD = mD.replace("-", ".")
        return mD
    }

    fun getMD_(ymd: String): String {
        return ymd.substring(5)
    }

    /**
     * The two markers that getTimeHHMMSS12or24 produces and get24TimeHour compares against.
     */
    val timeFont: List<String>
        get() {
            return listOf("AM", "PM")
        }

    /**
     * 获取24小时制时间
     *
     * @param timeFont
     * @param hour
     */
    fun get24TimeHour(timeFont: String, hour: Int): Int {
        // Any marker other than the exact string AM counts as PM: (PM, 3) gives 15, (AM, 12) gives
        // 0, (PM, 12) stays 12 and (AM, 7) stays 7.
        return if (timeFont != "AM" && hour < 12) {
            hour + 12
        } else if (timeFont == "AM" && hour == 12) {
            0
        } else hour
    }

    /**
     * @param hour
     * @return AM小时段
     */
    fun get12TimeHour(hour: Int): Int {
        // Maps 24-hour values onto 1–12: 0 becomes 12, 13 becomes 1 and 12 stays 12.
        return if (hour != 0) { // 转为上午
            if (hour > 12) {
                hour - 12
            } else hour
        } else 12
    }

    /************** ********* 时间差加减时间 ********* *************/
    fun getWeekBefore(time: Long): Long {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        // Going back six days makes the result and time span seven calendar days counted
        // inclusively.
        calendar.add(Calendar.DATE, -6)
        return calendar.timeInMillis
    }

    fun getMonthBefore(time: Long, monthCount: Int): Long {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        // Month subtraction clamps the day: March 31 minus one month gives the last day of
        // February.
        calendar.add(Calendar.MONTH, -monthCount)
        return calendar.timeInMillis
    }

    fun getYearBefore(time: Long): Long {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        // February 29 minus one year becomes February 28.
        calendar.add(Calendar.YEAR, -1)
        return calendar.timeInMillis
    }

    /**
     * 比较时间
     * 1. 格式必须为 yyyy-MM-dd HH:mm:ss
     * 2. 或者为 yyyy-MM-dd
     * 结果为 毫秒
     */
    fun compareTime(startTime: String, endTime: String): Long {
        var s1: String = startTime
        var s2: String = endTime
        // Date-only inputs are padded to midnight so a single pattern parses both accepted forms.
        if (!s1.contains(":")) {
            s1 += " 00:00:00"
        }
        if (!s2.contains(":")) {
            s2 += " 00:00:00"
        }
        // Default-locale formatter; the result is end minus start in milliseconds, negative when
        // endTime is earlier, and 0 on a parse failure, the same as for equal times.
        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss") //年月日时分秒
        var time1: Long = 0
        var time2: Long = 0
        val cal = Calendar.getInstance()
        try {
            cal.time = sdf.parse(s1)!!
            time1 = cal.timeInMillis

            cal.time = sdf.parse(s2)!!
            time2 = cal.timeInMillis

            return time2 - time1
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * 算天数
     */
    fun daysBetween(startTime: String, endTime: String): Int {
        // Negative when endTime precedes startTime; 0 when either string fails to parse.
        var days = 0
        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd") //年月日
        var time1: Long
        var time2: Long
        val cal = Calendar.getInstance()
        try {
            cal.time = sdf.parse(startTime)!!
            time1 = cal.timeInMillis

            cal.time = sdf.parse(endTime)!!
            time2 = cal.timeInMillis

            // Rounded to the nearest whole day, so a 23- or 25-hour day still counts as one day.
            val between_days: Long = Math.round((time2 - time1) / (1000.0 * 3600 * 24))
            days = between_days.toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return days
    }

    fun ymd2Date(ymd: String): Date? {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        try {
            // Returns null instead of throwing when the text does not parse.
            return sdf.parse(ymd)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return null
    }

    // 获取本周第一天，按weekStartTime决定周日、周六或周一开始
    fun getMondayThisWeek(date: String, weekStartTime: String): String {
        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // Needs yyyy-MM-dd with three numeric parts; the indexed assignment below calls
        // Calendar.set(year, month - 1, day).
        val dates: Array<String> =
            date.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()

        //获得一个日历的实例
        val calendar = Calendar.getInstance()
        //初始化日历
        calendar[dates[0].toInt(), dates[1].toInt() - 1] =
            dates[2].toInt()
        // 1 - DAY_OF_WEEK is the offset back to this week's Sunday: 0 on Sunday, -3 on Wednesday,
        // -6 on Saturday.
        var weekIndex = 1 - calendar[Calendar.DAY_OF_WEEK]
        if (TextUtils.equals(weekStartTime, WEEK_SAT_START)) { // 星期六开始
            weekIndex -= 1
            // Saturday start moves one more day back; on a Saturday that gives -7, which is reset
            // to 0 so the date itself is the first day.
            if (weekIndex == -7) weekIndex = 0
        }
        if (TextUtils.equals(weekStartTime, WEEK_MON_START)) { // 星期一 开始
            // Monday start moves one day forward, but a Sunday (offset 0) first goes back a full
            // week so it maps to the preceding Monday at -6. For Wednesday 2024-03-13 the result
            // is 03-10 with Sunday start, 03-11 with Monday start and 03-09 with Saturday start.
            if (weekIndex == 0) weekIndex = -7
            weekIndex += 1
        }

        calendar.add(Calendar.DATE, weekIndex)
        return sdf.format(calendar.time)
    }

    /**
     * 获取之间的某天
     */
    fun getBetweenDayBeforeWeek(date: String, index: Int, weekStartTime: String): Array<String> {
        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val dates: Array<String> =
            date.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        // Filled with seven consecutive dates beginning at the computed first day of the week.
        val currentWeekDays = arrayOf("", "", "", "", "", "", "")

        //获得一个日历的实例
        val calendar = Calendar.getInstance()
        //初始化日历
        calendar[dates[0].toInt(), dates[1].toInt() - 1] =
            dates[2].toInt()

        // Moves the Sunday offset by whole weeks, so index -1 gives the previous week and 1 the
        // next.
        var weekIndex = 1 - calendar[Calendar.DAY_OF_WEEK] + (index * 7)

        if (TextUtils.equals(weekStartTime, WEEK_SAT_START)) { // 星期六开始
            weekIndex -= 1
        } else if (TextUtils.equals(weekStartTime, WEEK_MON_START)) {// 星期一 开始
            // A Sunday first moves back a week so that a Monday-start week ends on that Sunday.
            if (calendar[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) weekIndex -= 7
            weekIndex += 1
        }
        calendar.add(Calendar.DATE, weekIndex)
        val firstThisOfWeek: String = sdf.format(calendar.time)
        currentWeekDays[0] = firstThisOfWeek
        // Index 0 with Monday start on 2024-03-13 yields 2024-03-11 through 2024-03-17; index -1
        // gives 2024-03-04 through 2024-03-10.
        for (i in 1..6) {
            calendar.add(Calendar.DATE, 1)
            val currentOfWeek: String = sdf.format(calendar.time)
            currentWeekDays[i] = currentOfWeek
        }
        return currentWeekDays
    }

    /**
     * 获取当月的天数
     *
     * @param yearMonth 需要 2017-11
     */
    fun getCountOfDaysCurrentMonth(yearMonth: String): Int {
        // yearMonth needs at least two numeric dash-separated parts; a day part, if present, is
        // ignored.
        val yearMonthArr: Array<String> =
            yearMonth.split("-".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
        val year: Int = yearMonthArr[0].toInt()
        val month: Int = yearMonthArr[1].toInt()

        //1,3,5,7,8,10,12 为31天；2月28天或29天；其余30天
        return if (month < 8) {
            if (month % 2 == 1) {
                31
            } else if (month == 2) {
                // Examples: 2024-02 gives 29, 2100-02 gives 28 since it is divisible by 100 but
                // not by 400, and 2024-09 gives 30.
                if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
            } else
                30
        } else {
            if (month % 2 == 1) 30 else 31
        }
    }

    /**
     * 获取当前时间字符串。格式可自定，例如：yyyy-MM-dd hh:mm:ss E
     *
     * @param format
     */
    fun getCurrentTime(format: String): String {
        // Uses android.text.format.DateFormat with the device's default zone, so pattern letters
        // are read by that class rather than by SimpleDateFormat.
        return DateFormat.format(format, System.currentTimeMillis()).toString()
    }

    /**
     * 获取当前系统时间：格式HH:mm
     *
     * @return 当前系统时间
     */
    val currentHourMinute: String
        get() {
            val time = getCurrentTime("HH:mm")
            return time
        }

    /**
     * 根据年月获取对应的日份列表,如：2017,11 获取2017年11月的日列表 list.size为30天
     *
     * @param year  年
     * @param month 月
     */
    fun getDayList(year: Int, month: Int): List<String> {
        val days: MutableList<String> = ArrayList()
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar[Calendar.YEAR] = year
        // Setting DATE to 1 keeps today's day, such as the 31st, from rolling a shorter target
        // month into the next one before getActualMaximum reads it.
        calendar[Calendar.DATE] = 1
        calendar[Calendar.MONTH] = month - 1
        // Example: (2024, 2) gives 29 entries, 1 through 29, without leading zeros.
        val count = calendar.getActualMaximum(Calendar.DATE)
        for (i in 1..count) {
            days.add(i.toString())
            if (i == count) {
                break
            }
        }
        return days
    }

    fun isAm(date: Date): Boolean {
        val mCalendar = Calendar.getInstance()
        mCalendar.time = date
        // AM_PM of the given date in the default zone, where 0 is Calendar.AM.
        val apm = mCalendar[Calendar.AM_PM]
        return apm == 0
    }
}
