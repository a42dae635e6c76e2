/*
 * Builds keyboard rows: a digit row, three Arabic or QWERTY letter rows, then a symbol row.
 */
package com.fenvovia.lite

/** Pure mapping of language mode -> key rows (no Android UI dependencies). */
object KeyboardLayout {
    val NUMBERS = "1234567890"
    val QWERTY = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    val ARABIC = listOf("ضصثقفغعهخحج", "شسيبلاتنمكط", "ئءؤرىةوزظد")
    val SYMBOLS = ".-_'&:/@"

    fun rows(arabic: Boolean): List<String> =
        listOf(NUMBERS) + (if (arabic) ARABIC else QWERTY) + listOf(SYMBOLS)
}
