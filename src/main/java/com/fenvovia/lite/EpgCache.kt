/*
 * Caches get_short_epg listings in memory, keyed by line server, stream id and limit. A lookup
 * checks the map under the lock, fetches outside the lock on a miss or a stale entry, and then
 * stores the result.
 * The map is in access order, so it drops the least recently used entry once more than 50 are
 * held. Two callers missing at the same moment can both fetch, and the later write replaces the
 * earlier.
 */
package com.fenvovia.lite

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Short-EPG cache per line server, stream and limit (10-min TTL, LRU cap of 50 entries).
 *
 * Only the `epg_listings` array is cached. Callers do their own JSON
 * parsing on the cached array.
 *
 * Thread-safe via a single lock.
 */
object EpgCache {
    private const val TTL_MS = 10L * 60 * 1000
    private const val MAX    = 50

    private class CacheEntry(val at: Long, val data: JSONArray)
    /**
     * The true argument makes reads refresh an entry's recency; removeEldestEntry runs after each
     * insert and evicts once the size exceeds 50.
     */
    private val map = object : LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?) = size > MAX
    }

    /**
     * Cached short-EPG for a stream. Returns the `epg_listings` array
     * (empty if absent), or null on fetch error.
     */
    fun get(line: Line, id: Int, limit: Int): JSONArray? {
        // The line's server is part of the key, so another line's listings for the same stream id
        // and limit are never served.
        val key = "${line.server}/$id/$limit"
        synchronized(map) {
            // A stale entry is not removed here; the fresh fetch overwrites it below.
            map[key]?.let { e -> if (System.currentTimeMillis() - e.at < TTL_MS) return e.data }
        }
        // The request runs outside the lock so that other readers are not blocked by network time.
        val r = runCatching {
            JSONObject(
                Api.player(line, "action=get_short_epg&stream_id=$id&limit=$limit")
            )
        }.getOrNull() ?: return null
        val arr = r.optJSONArray("epg_listings") ?: JSONArray()
        synchronized(map) { map[key] = CacheEntry(System.currentTimeMillis(), arr) }
        return arr
    }

    /** Title is base64-encoded; falls back to the raw value if decoding fails. */
    fun title(e: JSONObject): String {
        val raw = e.optString("title")
        // Decoding uses the platform default charset; input that is not valid base64 throws, and
        // the raw text is returned instead.
        return runCatching { String(Base64.decode(raw, Base64.DEFAULT)) }.getOrDefault(raw)
    }
}
