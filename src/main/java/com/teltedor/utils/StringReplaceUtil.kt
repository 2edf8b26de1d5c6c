/*
 * Masks an ID number: an 18-character ID keeps 4+4 characters around 10 stars.
 */
package com.teltedor.utils

object StringReplaceUtil {
    /** 身份证号只显示前 4 位和后 4 位 */
    fun idCardReplaceWithStar(id: String?): String =
        if (id == null || id.length < 8) id ?: "" else id.replaceRange(4, id.length - 4, "*".repeat(id.length - 8))
}
