package com.teltedor.ext

fun String.isMobile(): Boolean = matches(Regex("^1[3-9]\\d{9}$"))

/** 可拨打的号码: 数字, 可用 '-' 分段 (座机、400 电话) */
fun String.isDialedNumber(): Boolean = matches(Regex("^\\d+(-\\d+)*$"))

fun String.replaceAction(start: Int, end: Int, with: String): String = replaceRange(start, end, with)

/** 去掉首尾字符: "[a, b]" -> "a, b" */
fun String.toSubFirstLast(): String = drop(1).dropLast(1)

/** 去掉末尾的 '+' */
fun String.toSubLast(): String = removeSuffix("+")

/** 手机尾号 */
fun String.toSubLast4(): String = takeLast(4)
