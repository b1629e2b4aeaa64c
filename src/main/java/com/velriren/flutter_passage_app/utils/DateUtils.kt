/*
 * Converts between millisecond timestamps and date strings, and null input gives null output.
 * Formatting uses the default locale's date-time style, but parsing accepts only the fixed
 * "yyyy-MM-dd HH:mm:ss" pattern in the default time zone.
 */
package com.velriren.flutter_passage_app.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * 将毫秒时间戳转换成String类型
     */
    fun getDateToString(time: Long?): String? {
        if (time == null) {
            return null
        }
        val sdf = SimpleDateFormat.getDateTimeInstance()
        return sdf.format(time)
    }

    /**
     * 将String类型转换成毫秒时间戳
     */
    fun getStringToDate(time: String?): Long? {
        if (time == null) {
            return null
        }
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        var date: Date? = null
        try {
            // A string without the time part, for example, throws here; the exception is caught
            // and the method returns null.
            date =  sdf.parse(time)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date?.time
    }
}
