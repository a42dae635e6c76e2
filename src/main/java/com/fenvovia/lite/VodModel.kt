/*
 * Turns catalog JSON for a series or a movie into VodInfo, using empty strings or defaults for
 * missing fields. parseSeries builds Season lists from the episodes field and calls dur for each
 * episode's length. parseMovie merges the info and movie_data objects with a fallback Item, and
 * clock formats second counts for display.
 */
package com.fenvovia.lite

import org.json.JSONArray
import org.json.JSONObject

object VodModel {
    /** Parse a duration that may arrive as `duration_secs` (int) or "HH:MM:SS" (string). */
    private fun dur(info: JSONObject?): Int {
        if (info == null) return 0
        // optInt gives 0 when the key is missing or not numeric, so only a positive count skips
        // the string form.
        val secs = info.optInt("duration_secs")
        if (secs > 0) return secs
        // Non-numeric pieces are dropped and exactly three must remain: "01:02:03" gives 3723,
        // while "45:10" gives 0.
        val parts = info.optString("duration").split(':').mapNotNull { it.toIntOrNull() }
        return if (parts.size == 3) parts[0] * 3600 + parts[1] * 60 + parts[2] else 0
    }

    fun parseSeries(json: String, fallbackTitle: String): VodInfo? {
        // Unparseable JSON yields null instead of throwing.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val info = root.optJSONObject("info")
        val seasons = mutableListOf<Season>()
        fun parseList(n: Int, arr: JSONArray?) {
            if (arr == null) return
            val eps = mutableListOf<Episode>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The id may be a numeric string or a number; anything else comes out as 0 and the
                // episode is skipped.
                val id = (o.optString("id").toIntOrNull()) ?: o.optInt("id")
                if (id <= 0) continue
                val ei = o.optJSONObject("info")
                // A missing episode_num or season falls back to the 1-based array position or to
                // n.
                eps += Episode(
                    id = id,
                    num = o.optInt("episode_num", i + 1),
                    season = o.optInt("season", n),
                    title = o.optString("title").ifEmpty { "Episode ${i + 1}" },
                    ext = o.optString("container_extension").ifEmpty { "mp4" },
                    durationS = dur(ei),
                    plot = ei?.optString("plot") ?: "",
                )
            }
            if (eps.isNotEmpty()) seasons += Season(n, eps.sortedBy { it.num })
        }
        val eps = root.opt("episodes")
        // Episodes come either as an object keyed by season number, where a non-numeric key
        // becomes season 0, or as an array whose index i is season i + 1.
        when (eps) {
            is JSONObject -> {
                val it = eps.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    parseList(k.toIntOrNull() ?: 0, eps.optJSONArray(k))
                }
            }
            is JSONArray -> for (i in 0 until eps.length()) parseList(i + 1, eps.optJSONArray(i))
        }
        if (seasons.size > 1) seasons.sortBy { it.number }
        // year keeps the first four characters, so "2019-05-02" becomes "2019".
        return VodInfo(
            title = info?.optString("name")?.takeIf { it.isNotEmpty() } ?: fallbackTitle,
            cover = info?.optString("cover") ?: "",
            plot = info?.optString("plot") ?: "",
            year = (info?.optString("releaseDate")?.takeIf { it.isNotEmpty() } ?: info?.optString("release_date") ?: "").take(4),
            genre = info?.optString("genre") ?: "",
            rating = info?.optString("rating") ?: "",
            ext = "",
            seasons = seasons,
        )
    }

    fun parseMovie(json: String, item: Item?): VodInfo? {
        val root = runCatching { JSONObject(json) }.getOrNull()
        val info = root?.optJSONObject("info")
        val md = root?.optJSONObject("movie_data")
        // Returns null only when there is neither an info object nor an item, so malformed JSON
        // alone still yields data from the item.
        if (info == null && item == null) return null
        // ext prefers movie_data, then an item extra of 2 to 4 characters such as "mkv", then
        // "mp4".
        return VodInfo(
            title = md?.optString("name")?.takeIf { it.isNotEmpty() } ?: item?.name ?: "",
            cover = info?.optString("movie_image")?.takeIf { it.isNotEmpty() } ?: item?.icon ?: "",
            plot = info?.optString("plot") ?: "",
            year = (info?.optString("releasedate") ?: "").take(4),
            genre = info?.optString("genre") ?: "",
            rating = info?.optString("rating") ?: "",
            ext = md?.optString("container_extension")?.takeIf { it.isNotEmpty() }
                ?: (item?.extra?.takeIf { it.length in 2..4 }) ?: "mp4",
            seasons = emptyList(),
        )
    }

    fun clock(s: Int): String {
        val h = s / 3600; val m = (s / 60) % 60; val ss = s % 60
        // 3725 gives "1:02:05" and 125 gives "02:05".
        return if (s >= 3600) "%d:%02d:%02d".format(h, m, ss) else "%02d:%02d".format(s / 60, ss)
    }
}
