/*
 * Implements (String) -> Boolean by passing each format string to AudioCaps.supported.
 */
package com.fenvovia.lite

// Accepts only the audio formats this device reports as supported.
internal object AudioPick : (String) -> Boolean {
        override fun invoke(it: String) = AudioCaps.supported(it)
}
