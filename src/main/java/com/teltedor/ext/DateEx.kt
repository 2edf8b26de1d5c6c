/*
 * Formats epoch-millisecond timestamps into display strings and labels a Date relative to today.
 */
package com.teltedor.ext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A new SimpleDateFormat is made for each call, using Locale.CHINA and the device's default time
 * zone.
 */
private fun Long.format(pattern: String): String = SimpleDateFormat(pattern, Locale.CHINA).format(Date(this))

fun Long.stampToMonthDay(): String = format("MM月dd日 HH:mm")

fun Long.stampToHour(): String = format("HH:mm")

fun Long.stampToMonthDays(): String = format("MM月dd日")

fun Long.stampToMonthHour(): String = format("MM-dd HH:mm")

fun Long.stampToYear(): String = format("yyyy-MM-dd")

fun Long.stampToDate(): String = format("yyyy-MM-dd HH:mm")

/** 今天/明天/后天 或 MM月dd日, with a trailing space; the callers append the time. */
fun Date.convert2PopularDate(): String {
    val day = Calendar.getInstance().apply { time = this@convert2PopularDate }
    val today = Calendar.getInstance()
    // Day offsets are only counted within the same calendar year. Across a year boundary the
    // offset is -1, so Dec 31 to Jan 1 falls back to the date form. For example, today Mar 5 (day
    // 64) and a date of Mar 6 (day 65) give 1, which is "明天 ". Past dates give negative offsets
    // and also use the date form.
    val days = if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR))
        day.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) else -1
    return when (days) {
        0 -> "今天 "
        1 -> "明天 "
        2 -> "后天 "
        else -> time.format("MM月dd日 ")
    }
}
