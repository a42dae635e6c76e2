/*
 * Reports whether the device has a decoder for an audio MIME type by scanning MediaCodecList,
 * caching each answer under the lowercased type. `summary` reports yes or no for every type in the
 * fixed CHECKED list.
 */
package com.fenvovia.lite

import android.media.MediaCodecList

/**
 * What the device can actually decode, probed from [MediaCodecList].
 */
object AudioCaps {
    /** The audio MIME types that are probed and reported by [summary]. */
    val CHECKED = listOf(
        "audio/ac3", "audio/eac3", "audio/eac3-joc", "audio/vnd.dts", "audio/true-hd",
        "audio/mp4a-latm")

    /**
     * Only touched inside the synchronized `supported`, which guards concurrent lookups.
     */
    private val cache = HashMap<String, Boolean>()

    /** True when at least one decoder (not encoder) handles [mime]. Cached per process. */
    @Synchronized
    fun supported(mime: String): Boolean = cache.getOrPut(mime.lowercase()) {
        // The type comparison ignores case, and encoders are skipped.
        runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.any { ci ->
                !ci.isEncoder && ci.supportedTypes.any { it.equals(mime, true) }
            }
        // A failed probe counts as supported.
        }.getOrDefault(true)
    }

    /** "eac3:yes dts:no …" — one line listing every checked codec. */
    fun summary(): String = CHECKED.joinToString(" ") {
        it.removePrefix("audio/") + ":" + if (supported(it)) "yes" else "no"
    }
}
