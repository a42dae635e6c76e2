/*
 * Applies subtitle menu picks to the activity's player and subs view. It keeps the tracks list
 * that the menu entries after "Off" map to.
 */
package com.fenvovia.lite

import android.view.View

// Handles a pick from the subtitle menu: entry 0 is "Off" and clears every track, any other
// entry selects the matching track. The choice is saved in the preferences.
internal class SubsMenuChoice(
        private val tracks: List<Pair<Int, String>>,
        private val activity: VodPlayerActivity
) : (Int) -> Unit {
    override fun invoke(i: Int) {
            if (i == 0) {
                tracks.forEach { (gi, _) -> activity.player.deselectTrack(gi) }
                activity.subs.text = ""
                activity.subs.visibility = View.GONE
                // "off" is stored under "subs"; a track selection stores that track's language
                // string instead.
                activity.prefs().edit().putString("subs", "off").apply()
            } else {
                // The offset of one skips "Off", so index 2 picks tracks[1], and an index above
                // tracks.size throws.
                val (gi, lang) = tracks[i - 1]
                activity.player.selectTrack(gi)
                activity.subs.visibility = View.VISIBLE
                activity.prefs().edit().putString("subs", lang).apply()
            }
    }
}
