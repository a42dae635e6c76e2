/*
 * Keeps player decisions as stateless constants and pure functions: seek steps, auto-hide timing,
 * VOD retry backoff, audio format and language labels, and a fallback choice of decodable audio
 * track. Seek stepping is handed to SeekModel, and the other helpers stand alone, so they can be
 * called in any order.
 */
package com.fenvovia.lite

/**
 * The player's decisions, as pure policy: seek steps, chrome auto-hide,
 * VOD retries and human-readable track labels.
 */
object PlayerModel {
    // Position steps. Short = nudge, long = skip a scene.
    const val SEEK_MS = 10_000
    const val SEEK_LONG_MS = 30_000

    // Chrome auto-hide delay.
    const val HIDE_AFTER_MS = 5_000L

    // VOD reconnect: backoff per attempt; attempts past the table wait the longest step.
    const val MAX_VOD_RETRIES = 4
    /**
     * n is 1-based: attempt 1 waits 500 ms and attempt 4 waits 6000 ms. Zero, negative or larger n
     * falls to the getOrElse default, so it also waits 6000 ms.
     */
    fun vodRetryDelayMs(n: Int): Long =
        longArrayOf(500L, 1500L, 3000L, 6000L).getOrElse(n - 1) { 6000L }

    // Held-key acceleration lives in SeekModel; this delegates to it.
    fun seekStep(repeat: Int): Int = SeekModel.step(repeat)

    /** Human-readable names for audio MIME types. */
    private val FORMAT = mapOf(
        "audio/eac3"       to "Dolby Digital Plus",
        "audio/eac3-joc"   to "Dolby Atmos",
        "audio/ac3"        to "Dolby Digital",
        "audio/mp4a-latm"  to "AAC",
        "audio/mpeg"       to "MP3",
        "audio/vnd.dts"    to "DTS",
        "audio/vnd.dts.hd" to "DTS-HD",
        "audio/true-hd"    to "Dolby TrueHD",
        "audio/opus"       to "Opus",
        "audio/vorbis"     to "Vorbis",
        "audio/flac"       to "FLAC",
        "audio/raw"        to "PCM"
    )

    /** Human format name from a MIME type; falls back to the upper-cased subtype. */
    fun formatName(mime: String?): String? {
        if (mime == null) return null
        // Lower-casing first makes the lookup case-insensitive, so "AUDIO/AC3" still maps to Dolby
        // Digital.
        val key = mime.lowercase()
        // An unmapped type such as "audio/x-foo" becomes "X-FOO". A string without the audio/
        // prefix is upper-cased whole.
        return FORMAT[key]
            ?: key.removePrefix("audio/").uppercase()
    }

    /**
     * Label for an audio track: its name, its format, and a warning when this
     * device cannot decode it.
     */
    fun audioLabel(name: String, mime: String?, supported: Boolean?): String {
        // A null MIME returns the bare name, with no format and no warning.
        val fmt = formatName(mime) ?: return name
        // Only an explicit false adds the warning; a null (unknown support) is labelled like a
        // playable track, e.g. "English · AAC".
        return if (supported == false) "$name · $fmt (no sound on this box)"
               else "$name · $fmt"
    }

    /**
     * Picks a track the device can decode. [ok] answers per MIME type.
     * Preference order:
     *   1. The currently-selected track, if its MIME type is unknown or playable.
     *   2. The first track with a known, playable MIME type.
     *   3. -1 when none qualifies.
     */
    fun firstPlayable(mimes: List<String?>, current: Int, ok: (String) -> Boolean): Int {
        // An out-of-range current, such as -1, goes straight to the scan. A null MIME is accepted
        // only for the current track, never during the scan.
        if (current in mimes.indices) {
            val m = mimes[current]
            if (m == null || ok(m)) return current
        }
        // The return inside this inline lambda leaves firstPlayable with the first matching index.
        mimes.forEachIndexed { i, m -> if (m != null && ok(m)) return i }
        return -1
    }

    /**
     * ISO 639 code -> English name. Unknown codes fall back to the upper-cased
     * code; missing, blank or "und" codes become "Track N".
     */
    private val LANG = mapOf(
        "eng" to "English", "en" to "English",
        "ara" to "Arabic", "ar" to "Arabic",
        "fre" to "French", "fra" to "French", "fr" to "French",
        "spa" to "Spanish", "es" to "Spanish",
        "ger" to "German", "deu" to "German", "de" to "German",
        "ita" to "Italian", "it" to "Italian",
        "por" to "Portuguese", "pt" to "Portuguese",
        "tur" to "Turkish", "tr" to "Turkish",
        "dut" to "Dutch", "nld" to "Dutch", "nl" to "Dutch",
        "hin" to "Hindi",
        "rus" to "Russian", "ru" to "Russian",
        "jpn" to "Japanese",
        "kor" to "Korean",
        "chi" to "Chinese", "zho" to "Chinese",
        "dan" to "Danish", "fin" to "Finnish", "swe" to "Swedish", "nor" to "Norwegian",
        "pol" to "Polish", "gre" to "Greek", "heb" to "Hebrew", "per" to "Persian"
    )

    fun trackName(lang: String?, n: Int): String {
        val code = lang?.lowercase()
        // Example: "EN" lower-cases to "en" and gives English, and "xyz" gives "XYZ". With n = 2,
        // a null, blank or "und" code gives "Track 2".
        return if (code.isNullOrBlank() || code == "und") "Track $n"
               else LANG[code] ?: code.uppercase()
    }

    /**
     * Auto-hide applies only while playing and no menu is open.
     */
    fun autoHide(playing: Boolean, menuOpen: Boolean): Boolean =
        playing && !menuOpen

    /** Movies retry until MAX_VOD_RETRIES attempts are done. */
    fun shouldRetryVod(done: Int): Boolean = done < MAX_VOD_RETRIES

    /** A centre press flips the bar's visibility. */
    fun toggleBar(visible: Boolean): Boolean = !visible
}
