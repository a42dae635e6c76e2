/*
 * Keeps favourites, recently watched ids and saved playback positions in the private "store"
 * prefs, so they survive a restart. Id lists are comma-joined strings per kind ("live", "movie",
 * "series"); recent lists are newest first, hold each id once and are capped at RECENT_MAX.
 * Positions are Ints per key ("mv_<id>", "ep_<id>", "series_season_<id>").
 */
package com.fenvovia.lite

import android.content.Context

object Store {
    private const val RECENT_MAX = 50

    private fun p(c: Context) = c.applicationContext.getSharedPreferences("store", Context.MODE_PRIVATE)

    private fun list(c: Context, key: String): List<String> =
        (p(c).getString(key, "") ?: "").split(',').filter { it.isNotEmpty() }

    private fun put(c: Context, key: String, ids: List<String>) =
        p(c).edit().putString(key, ids.joinToString(",")).apply()

    /** Favourite ids of [kind], in the order they were added. */
    fun favorites(c: Context, kind: String): List<String> = list(c, "fav_$kind")

    fun isFavorite(c: Context, kind: String, id: Int): Boolean = id.toString() in favorites(c, kind)

    /** Adds [id] to the favourites of [kind], or removes it when it is there already. */
    fun toggleFavorite(c: Context, kind: String, id: Int) {
        val s = id.toString(); val cur = favorites(c, kind)
        put(c, "fav_$kind", if (s in cur) cur - s else cur + s)
    }

    /** Recently watched ids of [kind], newest first. */
    fun recent(c: Context, kind: String): List<String> = list(c, "recent_$kind")

    /** Moves [id] to the front of the recent list of [kind]. */
    fun addRecent(c: Context, kind: String, id: Int) {
        val s = id.toString()
        put(c, "recent_$kind", (listOf(s) + (recent(c, kind) - s)).take(RECENT_MAX))
    }

    /** The saved position (ms, or a season number) for [key]; 0 when none was saved. */
    fun position(c: Context, key: String): Int = p(c).getInt("pos_$key", 0)

    fun savePosition(c: Context, key: String, value: Int) = p(c).edit().putInt("pos_$key", value).apply()
}
