/*
 * Sets the process-wide default locale to US, so every later default-locale format uses it.
 */
package com.fenvovia.lite

import java.util.Locale

/**
 * Force Latin (0-9) digits for number formatting and parsing by switching
 * the JVM default locale to US.
 */
object Digits {
    fun apply() {
        try {
            Locale.setDefault(Locale.US)
        } catch (_: Throwable) {
            // Never crash over a locale call.
        }
    }
}
