package com.teltedor.ext

import java.util.Calendar

/**
 * 将毫秒时长转换为 时分秒形式
 */
fun Long.toTime(): String {
    // Integer division truncates. For example, 3725000 → "1时2分5秒", 3605000 → "1时5秒" and 999 →
    // "0秒". Hours do not wrap at 24.
    val totalSecond = this / 1000
    val totalMinute = totalSecond / 60
    val hour = totalMinute / 60
    val minute = totalMinute % 60
    val second = totalSecond % 60

    val sb = StringBuilder()
    if (hour > 0) {
        sb.append(hour.toString() + "时")
    }
    if (minute > 0) {
        sb.append(minute.toString() + "分")
    }
    sb.append(second.toString() + "秒")
    return sb.toString()
}

/**
 * 获取取整分钟的时间 比如 现在是23:05 10分钟后的23:15分
 */
fun Calendar.dateAfterTimeWithInterval(minutes: Int, interval: Int): Calendar {
    // The receiver itself is changed and returned.
    this.add(Calendar.MINUTE, minutes)
    val min = this.get(Calendar.MINUTE)
    // If no multiple of interval up to 60 reaches min, the time moves to the next hour.
    var minStep = 60
    if (interval <= 0)
        throw IllegalArgumentException("Step must be positive, was: $interval.")
    // 向上取到 interval 的整数倍
    for (i in 0..60 step interval) {
        if (i >= min) {
            minStep = i
            break
        }
    }

    if (minStep == 60) {
        this.add(Calendar.HOUR_OF_DAY, 1)
        this.set(Calendar.MINUTE, 0)
    } else {
        this.set(Calendar.MINUTE, minStep)
    }
    return this
}
