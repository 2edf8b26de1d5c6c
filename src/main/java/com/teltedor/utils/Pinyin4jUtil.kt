/*
 * Converts Chinese text to uppercase toneless pinyin and sorts airports by their pinyin field.
 */
package com.teltedor.utils

import com.teltedor.model.AirPortInfo
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType

object Pinyin4jUtil {
    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.UPPERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
    }

    /** 汉字转拼音 (大写，无声调)；非汉字原样保留 */
    fun HanZiToPinYin(s: String?): String? = s?.map {
        // Characters with several readings take the first; a null array, as for "A", keeps the
        // character, so "北京A" gives "BEIJINGA".
        PinyinHelper.toHanyuPinyinStringArray(it, format)?.firstOrNull() ?: it.toString()
    }?.joinToString("")
}

/** 按拼音排序 */
fun compareName(): Comparator<AirPortInfo> = compareBy { it.pinyin }
