/*
 * Builds the home screen entirely in code. onCreate first sends a device with no saved session to
 * pairing; otherwise it stacks a header, a scrollable shortcut row, three equal tiles between
 * weighted spacers and a footer inside a vertical ScrollView. Tiles and shortcuts start other
 * activities through open() or direct intents, and Refresh reloads all three catalogues on a
 * worker thread. onResume redraws the footer, runs the update check and refreshes the session in
 * the background, returning to pairing when that refresh fails.
 */
package com.fenvovia.lite

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Home screen: three large tiles — Live TV, Movies, Series — below a row of
 * quick-access shortcuts, with subscription info in the footer.
 */
class HomeActivity : Activity() {

    /**
     * Assigned only on the paired path of onCreate; showFooter writes the subscription line into
     * it.
     */
    private lateinit var footer: TextView
    /**
     * Stays null until the layout is built, so onResume calls check() through a null-safe call.
     */
    private var updates: UpdateChecker? = null

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Version from the package itself.
        Session.appVersion = packageManager
            .getPackageInfo(packageName, 0).versionName ?: Session.appVersion

        Images.init(this)

        // A null session means the device is not paired; the early return skips all layout, so
        // footer and updates are never set on this path.
        if (Session.load(this) == null) {
            startActivity(Intent(this, PairActivity::class.java)); finish(); return
        }

        // Compact screens size tiles from the screen height: heightDp 300 gives 125 dp, while
        // heightDp 250 gives 75 and is raised to 110 by coerceIn; other screens always use 200 dp.
        val compact = Screen.compact(this)

        // Responsive geometry: shrink the tiles on compact screens.
        val tileH = ((if (compact) Screen.heightDp(this) - 175 else 200).coerceIn(110, 200))
        val tilePad = if (compact) 16 else 48      // horizontal padding
        val midGap = if (compact) 8 else 36        // horizontal padding of the shortcut row

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Ui.BG)

        // Header
        root.addView(Ui.header(this))

        // ── Three large selection tiles ──
        val tiles = LinearLayout(this)
        tiles.gravity = Gravity.CENTER
        tiles.setPadding(Ui.dp(this, tilePad), 0, Ui.dp(this, tilePad), 0)

        // Builds one focusable card holding an icon above a one-line title; focus tints the icon
        // gold, click runs fn, and the tag carries the catalogue type string.
        fun tile(title: String, tag: String, icon: Int, fn: () -> Unit): LinearLayout {
            val col = LinearLayout(this)
            col.orientation = LinearLayout.VERTICAL
            col.gravity = Gravity.CENTER
            col.isFocusable = true; col.isClickable = true
            Ui.card(col, 14)
            val ic = Ui.icon(this, icon, if (compact) 44 else 72, Ui.TEXT)
            col.addView(ic)
            (ic.layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
            val t = Ui.text(this, title, if (compact) 20f else 30f, Ui.TEXT, true)
            t.gravity = Gravity.CENTER; t.textAlignment = View.TEXT_ALIGNMENT_CENTER
            t.maxLines = 1
            t.setPadding(0, Ui.dp(this, if (compact) 6 else 14), 0, 0)
            col.addView(t, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            col.setOnFocusChangeListener { _, f -> ic.setColorFilter(if (f) Ui.GOLD else Ui.TEXT) }
            col.setOnClickListener { fn() }
            col.tag = tag
            return col
        }

        // Each tile has zero width and weight 1, so the three share the row equally; only the
        // first two get an 18 dp right margin, leaving no gap after Series.
        val liveTile = tile("LIVE TV", "live", R.drawable.ic_live) { open(LiveActivity::class.java) }
        tiles.addView(liveTile,
            LinearLayout.LayoutParams(0, Ui.dp(this, tileH), 1f).apply { rightMargin = Ui.dp(this@HomeActivity, 18) })
        val movieTile = tile("MOVIES", "movie", R.drawable.ic_movie) { open(VodActivity::class.java, "movie") }
        tiles.addView(movieTile,
            LinearLayout.LayoutParams(0, Ui.dp(this, tileH), 1f).apply { rightMargin = Ui.dp(this@HomeActivity, 18) })
        val seriesTile = tile("SERIES", "series", R.drawable.ic_series) { open(VodActivity::class.java, "series") }
        tiles.addView(seriesTile,
            LinearLayout.LayoutParams(0, Ui.dp(this, tileH), 1f))

        // ── Quick-access shortcuts: one slim horizontal row ──
        val shelf = LinearLayout(this)
        shelf.gravity = Gravity.CENTER
        shelf.setPadding(Ui.dp(this, midGap), if (compact) 0 else Ui.dp(this, 6),
            Ui.dp(this, midGap), 0)
        fun shelfBtn(title: String, icon: Int, fn: () -> Unit): LinearLayout {
            val b = LinearLayout(this)
            b.orientation = LinearLayout.HORIZONTAL; b.gravity = Gravity.CENTER
            b.isFocusable = true; b.isClickable = true
            // Starts with the unfocused background; the focus listener swaps in a dark fill, gold
            // and 2 in place of the three zeros, and restores the zeros on focus loss.
            b.background = Ui.shape(this, 0, 0, 0)
            val ic = Ui.icon(this, icon, 26)
            b.addView(ic)
            val t = Ui.text(this, title, if (compact) 14f else 16f)
            t.gravity = Gravity.CENTER_VERTICAL; t.maxLines = 1
            t.setPadding(Ui.dp(this, 8), 0, 0, 0)
            b.addView(t)
            // Padding is 16 dp sideways and 8 dp vertically, or 8 dp and 4 dp on compact screens.
            val px = Ui.dp(this, if (compact) 8 else 16); val py = Ui.dp(this, if (compact) 4 else 8)
            b.setPadding(px, py, Ui.dp(this, if (compact) 8 else 16), Ui.dp(this, if (compact) 4 else 8))
            b.onFocusChangeListener = View.OnFocusChangeListener { v, f ->
                ic.setColorFilter(if (f) Ui.GOLD else Ui.TEXT)
                t.setTextColor(if (f) Ui.GOLD else Ui.TEXT)
                v.background = Ui.shape(this, if (f) Color.parseColor("#1F1806") else 0,
                    if (f) Ui.GOLD else 0, if (f) 2 else 0)
            }
            b.setOnClickListener { fn() }
            return b
        }
        // Favorites and Recently Watched open the Live screen on the special
        // categories -1 and -2.
        val buttons = listOf(
            shelfBtn("Favorites", R.drawable.ic_star) {
                startActivity(
                    Intent(this, LiveActivity::class.java).putExtra("cat", CatalogModel.FAVORITES)) },
            shelfBtn("Recently Watched", R.drawable.ic_history) {
                startActivity(
                    Intent(this, LiveActivity::class.java).putExtra("cat", CatalogModel.RECENT)) },
            shelfBtn("Refresh", R.drawable.ic_refresh) { refreshAll() },
            shelfBtn("Settings", R.drawable.ic_settings) { open(SettingsActivity::class.java) })
        // The -2 values are WRAP_CONTENT; 8 dp on each side leaves 16 dp between neighbouring
        // shortcuts.
        for (b in buttons)
            shelf.addView(b,
                LinearLayout.LayoutParams(-2, -2).apply {
                    leftMargin = Ui.dp(this@HomeActivity, 8)
                    rightMargin = Ui.dp(this@HomeActivity, 8) })
        // Horizontally scrollable so the shortcut row still fits on narrow screens.
        val shelfScroll = HorizontalScrollView(this)
        shelfScroll.isHorizontalScrollBarEnabled = false
        // Stretching the row to the scroll width lets its centre gravity centre the shortcuts when
        // they fit; wider rows simply scroll.
        shelfScroll.isFillViewport = true
        shelfScroll.addView(shelf)
        root.addView(shelfScroll)

        // Weighted spacers centre the tiles vertically between the shortcut
        // row and the footer.
        root.addView(View(this), LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(tiles)
        root.addView(View(this), LinearLayout.LayoutParams(-1, 0, 1f))

        // Footer / subscription info
        footer = Ui.text(this, "", if (compact) 13f else 16f)
        footer.gravity = Gravity.CENTER
        // Up to two lines lets the long status text wrap on narrow screens instead of being cut.
        footer.isSingleLine = false; footer.maxLines = 2
        footer.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, if (compact) 8 else 18))
        root.addView(footer)

        // Wrap the whole screen in a vertical ScrollView so content scrolls
        // on small displays instead of being cropped.
        val scroll = ScrollView(this)
        // Without filling the viewport, root would only wrap its content and the weighted spacers
        // would get no height, so the tiles would not be centred.
        scroll.isFillViewport = true
        scroll.setBackgroundColor(Ui.BG)
        scroll.addView(root)
        setContentView(scroll)
        // Gives D-pad navigation a starting point on the Live TV tile.
        liveTile.requestFocus()

        updates = UpdateChecker(this)

        // Refresh the live channel catalogue in the background.
        thread { CatalogStore.refresh(applicationContext, "live") }
    }

    override fun onResume() {
        super.onResume()
        // Shows the cached session at once; the background refresh below redraws it if the session
        // is still valid.
        showFooter()
        updates?.check()
        // Refresh the session on every open; if that fails the device is
        // treated as unpaired and sent back to pairing.
        thread {
            // Session.refresh runs off the main thread; its result is handled in runOnUiThread
            // because the Toast, footer and activity changes need the UI thread.
            val ok = Session.refresh(applicationContext)
            runOnUiThread {
                if (!ok) {
                    // The stored session is cleared first, then this screen is replaced by pairing
                    // and finished so Back does not return here.
                    Session.clear(this)
                    Toast.makeText(this, "This device was unpaired. Pair it again.",
                        Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, PairActivity::class.java))
                    finish()
                } else showFooter()
            }
        }
    }

    private fun showFooter() {
        // With no stored session the footer keeps its previous text.
        val s = Session.load(this) ?: return
        // Any status other than "active" is shown as given, e.g. "expired" becomes "⚠ Subscription
        // expired".
        val icon = if (s.status == "active") "✅ Subscription active" else "⚠ Subscription ${s.status}"
        footer.text = "$icon   |   Expires: ${SessionModel.prettyDate(s.expiresAt)}   |   v${Session.appVersion} Lite"
    }

    /**
     * Manual catalogue reload. Forces a refresh of the live, movie and series
     * catalogues and reports any that failed, with a plain-language reason.
     */
    private fun refreshAll() {
        Toast.makeText(this, "Refreshing channels, movies and series…",
            Toast.LENGTH_SHORT).show()
        thread {
            // Types that fail are collected in the order live, movie, series.
            val failed = mutableListOf<String>()
            for (type in listOf("live", "movie", "series")) {
                // The third argument forces the reload; a null result counts that type as failed.
                if (CatalogStore.refresh(applicationContext, type, true) == null)
                    failed.add(type)
            }
            val names = mapOf("live" to "Channels",
                "movie" to "Movies", "series" to "Series")
            // If only movie and series fail, the message reads "Movies: <reason>; Series:
            // <reason>. Retrying automatically.", with "network" as the reason when
            // CatalogStore.error gives none.
            val msg = if (failed.isEmpty()) "Up to date"
            else failed.joinToString("; ") { type ->
                val why = CatalogStore.error(type) ?: "network"
                "${names[type]}: ${CatalogModel.reasonText(why)}"
            } + ". Retrying automatically."
            // The result Toast is posted back to the UI thread from the worker.
            runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
        }
    }

    private fun open(c: Class<*>, kind: String? = null) {
        // Only the movie and series tiles pass kind, which tells VodActivity which catalogue to
        // show; Live and Settings get no extra.
        val i = Intent(this, c); if (kind != null) i.putExtra("kind", kind)
        startActivity(i)
    }

}
