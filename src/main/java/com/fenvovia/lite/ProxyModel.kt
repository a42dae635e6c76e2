/*
 * Collects VOD proxy rules as constants and stateless functions: Range parsing, total size, retry
 * backoff, prefetch depth, resume and hold thresholds, and overload detection. The rate from
 * bitrateKbps feeds aheadBytes, resumeReady and tooHeavy, and 0 means unknown in all three.
 * bitrateKbps divides bits by milliseconds, which equals kb/s: 90,000,000 bytes over 600,000 ms
 * gives 1200. headServe returns the bytes from start to the end of the retained head, so a
 * 1000-byte head and start 200 give 800.
 */
package com.fenvovia.lite

/** Pure policy for the VOD proxy: sizing and timing decisions only. */
object ProxyModel {

    /** Chunk size (64 KiB). */
    const val CHUNK = 65_536

    const val AHEAD_CHUNKS = 384

    /** Deepest prefetch ever, regardless of bitrate (bytes). */
    const val MAX_AHEAD = 96L * 1024 * 1024      // 96 MiB

    /** Shallowest prefetch (bytes). */
    const val MIN_AHEAD = 24L * 1024 * 1024      // 24 MiB

    /** Seconds of media the prefetch window aims to cover. */
    const val AHEAD_SECONDS = 45

    /** Seconds of buffered media required before playback resumes after a stall. */
    const val RESUME_SECONDS = 15

    const val HEAD_MAX = 4 * 1024 * 1024

    /** Retry backoff steps (ms). */
    val RETRY_MS = longArrayOf(
        300L, 700L, 1500L, 3000L, 5000L, 8000L, 10_000L
    )

    /** Parses an HTTP Range header ("bytes=start-end"); a missing start is 0, a missing end is null. */
    fun range(h: String?): Pair<Long, Long?> {
        // Either number may be empty; the toLongOrNull calls below turn an empty start into 0 and
        // an empty end into null.
        val regex = Regex("bytes=(\\d*)-(\\d*)")
        if (h == null) return 0L to null
        val match = regex.find(h) ?: return 0L to null
        // Example: "bytes=500-" gives 500 to null, and "bytes=-200" gives 0 to 200. A header that
        // does not match yields 0 to null.
        return (match.groupValues[1].toLongOrNull() ?: 0L) to match.groupValues[2].toLongOrNull()
    }

    /** Total resource size from Content-Range, else from Content-Length plus the start offset; -1 if unknown. */
    fun total(contentRange: String?, contentLength: Long, start: Long): Long {
        // "bytes 0-99/5000" gives 5000. A "*" or missing total falls through to Content-Length, so
        // a length of 1000 at start 500 gives 1500.
        contentRange?.substringAfter('/', "")?.toLongOrNull()?.let { return it }
        return if (contentLength >= 0L) contentLength + start else -1L
    }

    /** Delay before retry [n]; null once the table is exhausted. */
    fun retryDelay(n: Int): Long? = RETRY_MS.getOrNull(n)

    /** Declared bitrate in kb/s from total size + duration; 0 if unknown. */
    fun bitrateKbps(totalBytes: Long, durationMs: Int): Int =
        if (totalBytes <= 0 || durationMs <= 0) 0
        else (totalBytes * 8 / durationMs).toInt()

    /** Bounded prefetch window = ~45 s of content at the declared bitrate,
     *  clamped to [24 MiB .. 96 MiB]. Unknown bitrate (0) -> the floor. */
    fun aheadBytes(kbps: Int): Long {
        if (kbps <= 0) return MIN_AHEAD
        // Example: 5000 kb/s is 625,000 bytes per second, and times 45 that is 28,125,000, inside
        // the clamp. 1000 kb/s gives 5,625,000, which is raised to 24 MiB.
        val bytes = kbps.toLong() * 1000 / 8 * AHEAD_SECONDS
        return bytes.coerceIn(MIN_AHEAD, MAX_AHEAD)
    }

    /** True once RESUME_SECONDS of media at [kbps] are buffered; always true for an unknown bitrate. */
    fun resumeReady(bufferedBytes: Long, kbps: Int): Boolean =
        kbps <= 0 || bufferedBytes >= kbps.toLong() * 1000 / 8 * RESUME_SECONDS

    /** How many of the first bytes of a request for [start] the retained head
     *  holds; 0 when [start] lies outside it. */
    fun headServe(start: Long, headLen: Int): Int =
        if (start in 0 until headLen.toLong()) (headLen - start).toInt() else 0

    /** Holding is allowed only once a picture was shown and at least 10 s have played. */
    fun holdAllowed(pictureShown: Boolean, playedMs: Long): Boolean =
        pictureShown && playedMs >= 10_000L

    /** Overload: measured throughput is below 110% of the declared bitrate. */
    fun tooHeavy(throughputKbps: Int, bitrateKbps: Int): Boolean =
        throughputKbps > 0 && bitrateKbps > 0 && throughputKbps * 10 < bitrateKbps * 11
}
