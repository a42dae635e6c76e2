/*
 * Shows the detail screen for one movie or series, building every view in code and filling it in
 * two passes. onCreate draws from the cached catalog item first. load then fetches full info on a
 * background thread and hands the parsed result to show on the UI thread. show stores it in info,
 * fills the metadata and builds one button per season, and pickSeason rebuilds the episode rows
 * with progress read from Store. Play and episode clicks fill PlayQueue with stream URLs built
 * from the session, set its index and open VodPlayerActivity, all reading the shared info and
 * season fields.
 */
package com.fenvovia.lite

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * Movie / series details: poster, plot, favorite, and season + episode
 * picker. Episode progress comes from the shared store.
 */
class DetailActivity : Activity() {
    /**
     * Only ever "series" or "movie"; it selects the API action, the stream URL path and the
     * progress keys used below.
     */
    private lateinit var kind: String
    /**
     * Catalog id from the intent, 0 when the extra is missing; it is embedded in API queries, URLs
     * and store keys.
     */
    private var id = 0

    /**
     * Null until show receives a parsed result; pickSeason, playEpisodes and the series branch of
     * playDefault do nothing while it is null.
     */
    private var info: VodInfo? = null

    /**
     * Index into info.seasons, not a season number; it is written only by pickSeason after its
     * bounds check.
     */
    private var season = 0

    private lateinit var poster: ImageView
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var plot: TextView
    private lateinit var play: Button
    private lateinit var fav: Button
    private lateinit var seasonsRow: LinearLayout
    private lateinit var episodes: LinearLayout

    /**
     * Evaluated once, on first use inside onCreate, and reused for every size decision on this
     * screen.
     */
    private val compact by lazy { Screen.compact(this) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Images.init(this)
        // Any other value, including a missing extra, falls back to movie.
        kind = if (intent.getStringExtra("kind") == "series") "series" else "movie"
        id = intent.getIntExtra("id", 0)
        // The cached item supplies a name and icon straight away so the screen is not blank while
        // details load; when it is null the title starts empty.
        val cached = CatalogStore.cached(this, kind)
        val item: Item? = cached?.item(id)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BG)
        }
        root.addView(
            Ui.header(
                this,
                if (kind == "series") "Series" else "Movies",
                if (kind == "series") R.drawable.ic_series else R.drawable.ic_movie,
                true,
            ),
        )
        val pad = Ui.dp(this, if (compact) 12 else 28)
        val body = LinearLayout(this).apply {
            setPadding(pad, Ui.dp(context, 6), pad, Ui.dp(context, 16))
        }
        // Poster width in dp; the height is width * 3 / 2, so 210 gives 315 dp and 110 gives 165
        // dp.
        val coverW = if (compact) 110 else 210
        poster = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#1C1C1C"))
        }
        body.addView(
            poster,
            LinearLayout.LayoutParams(
                Ui.dp(this, coverW),
                Ui.dp(this, coverW * 3 / 2),
            ).apply { rightMargin = Ui.dp(this@DetailActivity, if (compact) 12 else 24) },
        )
        val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        title = Ui.text(this, NameModel.clean(item?.name ?: ""), if (compact) 19f else 28f, Ui.TEXT, bold = true).apply {
            isSingleLine = false
            maxLines = 2
        }
        meta = Ui.text(this, "", 16f, Ui.MUTED)
        plot = Ui.text(this, "Loading…", 16f, Ui.TEXT).apply {
            isSingleLine = false
            maxLines = if (compact) 3 else 4
            textSize = if (compact) 13f else 16f
            setPadding(0, Ui.dp(context, 8), 0, Ui.dp(context, 12))
        }
        text.addView(title)
        text.addView(meta)
        text.addView(plot)
        val row = LinearLayout(this)
        play = btn("▶  Play", true)
        fav = btn("+ Favorite", false)
        // -2 is WRAP_CONTENT, so the button keeps its natural size.
        row.addView(play, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Ui.dp(this@DetailActivity, 14) })
        row.addView(fav)
        text.addView(row)
        seasonsRow = LinearLayout(this)
        text.addView(
            HorizontalScrollView(this).apply {
                addView(seasonsRow)
                isHorizontalScrollBarEnabled = false
                setPadding(0, Ui.dp(context, 12), 0, Ui.dp(context, 8))
            },
        )
        episodes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // -1 is MATCH_PARENT, so episode rows span the text column's width.
        text.addView(episodes, LinearLayout.LayoutParams(-1, -2))
        // Zero width with weight 1 gives the text column all the space left beside the poster.
        body.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
        // The scroll view gets height 0 with weight 1, so it fills whatever is below the header.
        root.addView(
            ScrollView(this).apply {
                isFillViewport = true
                addView(body)
            },
            LinearLayout.LayoutParams(-1, 0, 1f),
        )
        setContentView(root)

        // First shows the cached icon; show replaces it with the full cover when one is returned.
        Images.load(poster, item?.icon, Ui.dp(this, coverW), false)
        refreshFav()
        fav.setOnClickListener {
            Store.toggleFavorite(this, kind, id)
            refreshFav()
        }
        play.setOnClickListener { playDefault() }
        // Gives the play button initial focus for D-pad navigation.
        play.requestFocus()
        // Runs after setContentView because show writes into the views created above.
        load(item)
    }

    /**
     * StateListDrawable uses the first state set that matches, so the focused entry is added first
     * and the empty set, which matches everything, goes last.
     */
    private fun btn(text: String, primary: Boolean): Button = Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = 17f
        setTextColor(if (primary) Color.BLACK else Ui.TEXT)
        background = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_focused),
                Ui.shape(context, if (primary) Ui.GOLD else Color.parseColor("#1F1806"), Color.WHITE, 3, 24),
            )
            addState(intArrayOf(), Ui.shape(context, if (primary) Ui.GOLD else Color.TRANSPARENT, if (primary) Ui.GOLD else Ui.EDGE, 2, 24))
        }
        setPadding(Ui.dp(context, 22), Ui.dp(context, 6), Ui.dp(context, 22), Ui.dp(context, 6))
    }

    override fun onResume() {
        super.onResume()
        // Refresh progress labels after returning from the player.
        info?.let { pickSeason(season) }
        updatePlayLabel()
    }

    private fun refreshFav() {
        fav.text = if (Store.isFavorite(this, kind, id)) "★ Favorite" else "+ Favorite"
    }

    /**
     * Returns without fetching when there is no saved session, leaving the plot at "Loading…". Any
     * exception from Api.player becomes null, and the parser receives an empty string instead.
     */
    private fun load(item: Item?) {
        val line = Session.load(this) ?: return
        thread {
            val raw = try {
                if (kind == "series") Api.player(line, "action=get_series_info&series_id=$id")
                else Api.player(line, "action=get_vod_info&vod_id=$id")
            } catch (_: Throwable) {
                null
            }
            val parsed = if (kind == "series") VodModel.parseSeries(raw.orEmpty(), item?.name ?: "")
            else VodModel.parseMovie(raw.orEmpty(), item)
            // Skips the UI update if the activity is already closing when the response arrives.
            runOnUiThread { if (!isFinishing) show(parsed) }
        }
    }

    private fun show(v: VodInfo?) {
        // A null parse result keeps the cached title and poster and only replaces the plot with an
        // error.
        if (v == null) {
            plot.text = "Details could not be loaded. Press Back and try again."
            return
        }
        info = v
        prewarm(v)
        title.text = NameModel.clean(v.title)
        // Empty parts are dropped. The genre is cut to 40 characters, seasons are pluralised ("1
        // Season", "3 Seasons"), and a rating shows only if it parses to a positive number, e.g.
        // "7.46" becomes "★ 7.5".
        val bits = listOfNotNull(
            v.year.ifEmpty { null },
            v.genre.take(40).ifEmpty { null },
            if (v.seasons.isNotEmpty()) "${v.seasons.size} Season${if (v.seasons.size > 1) "s" else ""}" else null,
            v.rating.toDoubleOrNull()?.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
        )
        meta.text = bits.joinToString("  •  ")
        // Replaces "Loading…" even when the plot comes back empty.
        plot.text = v.plot.ifEmpty { " " }
        if (v.cover.isNotEmpty()) {
            Images.load(poster, v.cover, Ui.dp(this, if (compact) 110 else 210), false)
        }
        if (kind == "series") {
            if (v.seasons.isEmpty()) {
                plot.text = "No episodes are available for this series yet."
                // With no seasons there is nothing to queue, so Play is disabled.
                play.isEnabled = false
            }
            // Cleared first so that season buttons are not duplicated if show runs again.
            seasonsRow.removeAllViews()
            v.seasons.forEachIndexed { i, s ->
                seasonsRow.addView(
                    Button(this).apply {
                        text = "Season " + s.number + " · " + s.episodes.size
                        isAllCaps = false
                        setTextColor(Ui.TEXT)
                        Ui.card(this, 10)
                        textSize = if (compact) 13f else 15f
                        minHeight = 0
                        minimumHeight = Ui.dp(context, 40)
                        setPadding(Ui.dp(context, 14), Ui.dp(context, 6), Ui.dp(context, 14), Ui.dp(context, 6))
                        // A click moves focus to the first episode row; getChildAt returns null
                        // when the season has no episodes.
                        setOnClickListener {
                            pickSeason(i)
                            episodes.getChildAt(0)?.requestFocus()
                        }
                        // Moving D-pad focus onto a season already switches the episode list,
                        // without needing a click.
                        setOnFocusChangeListener { _, f ->
                            if (f) pickSeason(i)
                        }
                    },
                    LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Ui.dp(this@DetailActivity, 10) },
                )
            }
            // Resume on the last-watched season, else the first.
            val saved = Store.position(this, "series_season_$id")
            // The stored value is a season number, written by playEpisodes, so it is matched by
            // number rather than index; no match falls back to index 0.
            val idx = v.seasons.indexOfFirst { it.number == saved }
            pickSeason(if (idx >= 0) idx else 0)
        }
        updatePlayLabel()
    }

    private fun pickSeason(i: Int) {
        val v = info ?: return
        // Out-of-range indexes are ignored, so season and the list stay unchanged.
        if (i !in v.seasons.indices) return
        season = i
        // Rows are rebuilt on every call; this is how onResume refreshes progress labels after
        // playback.
        episodes.removeAllViews()
        v.seasons[i].episodes.forEachIndexed { e, ep ->
            episodes.addView(episodeRow(e, ep, v.title))
        }
        // Marks only the chosen season button as selected.
        for (c in 0 until seasonsRow.childCount) seasonsRow.getChildAt(c).isSelected = (c == i)
    }

    // One row per episode: number, title and saved position / duration
    // read from the progress store.
    private fun episodeRow(
        e: Int,
        ep: Episode,
        series: String,
    ): View = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        Ui.card(this, 8)
        isFocusable = true
        isClickable = true
        setPadding(Ui.dp(context, 12), Ui.dp(context, 8), Ui.dp(context, 12), Ui.dp(context, 8))
        minimumHeight = Ui.dp(context, 46)
        addView(
            Ui.icon(context, R.drawable.ic_play, 18).apply {
                (layoutParams as LinearLayout.LayoutParams).rightMargin = Ui.dp(context, 10)
            },
        )
        addView(
            Ui.text(this@DetailActivity, "E%02d".format(ep.num), if (compact) 14f else 16f, Ui.GOLD, bold = true).apply {
                setPadding(0, 0, Ui.dp(context, 10), 0)
            },
        )
        addView(
            Ui.text(this@DetailActivity, NameModel.episode(ep.title, series, ep.num), if (compact) 14f else 16f, Ui.TEXT, bold = true).apply {
                isSingleLine = false
                maxLines = 2
            },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        // Positions are stored in milliseconds; dividing by 1000 gives seconds for the 30-second
        // threshold and the clock text.
        val pos = Store.position(this@DetailActivity, "ep_" + ep.id) / 1000
        val dur = ep.durationS
        // Past 30 seconds the label shows the resume point and duration, e.g. pos 95 with dur 2700
        // shows clock(95) / clock(2700); without a duration the slash still appears with nothing
        // after it.
        val right = when {
            pos > 30 -> "▶ " + VodModel.clock(pos) + " / " + (if (dur > 0) VodModel.clock(dur) else "")
            dur > 0 -> VodModel.clock(dur)
            else -> ""
        }
        addView(Ui.text(this@DetailActivity, right, 13f, Ui.MUTED).apply { setPadding(Ui.dp(context, 8), 0, 0, 0) })
        // e is the episode's index within the current season, which playEpisodes uses as the queue
        // start.
        setOnClickListener { playEpisodes(e) }
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = Ui.dp(this@DetailActivity, 5) }
    }

    private fun updatePlayLabel() {
        if (kind == "movie") {
            // Reads the same "mv_" key that playDefault gives the movie queue entry, so the resume
            // label follows the player's saved position.
            val pos = Store.position(this, "mv_$id") / 1000
            play.text = if (pos > 30) "▶  Resume " + VodModel.clock(pos) else "▶  Play"
        } else play.text = "▶  Play"
    }

    // Prewarm the stream of the title the viewer is likely to open.
    private fun prewarm(v: VodInfo) {
        val line = Session.load(this) ?: return
        if (kind == "movie") {
            val ext = v.ext.ifEmpty { "mp4" }
            // Stream URL pattern is play/movie/user/pass/id.ext with escaped credentials; an empty
            // extension becomes mp4.
            VodProxy.prewarm(line.play + "/movie/" + Esc.e(line.user) + "/" + Esc.e(line.pass) + "/" + id + "." + ext)
        } else {
            // Warms the first episode of the first season, whichever season is later picked.
            val first = v.seasons.firstOrNull()?.episodes?.firstOrNull() ?: return
            VodProxy.prewarm(line.play + "/series/" + Esc.e(line.user) + "/" + Esc.e(line.pass) + "/" + first.id + "." + first.ext)
        }
    }

    private fun playDefault() {
        val v = info
        if (kind == "movie") {
            val line = Session.load(this) ?: return
            // Falls back to mp4 only when info has not loaded yet.
            val ext = v?.ext ?: "mp4"
            // Single-entry queue for the movie.
            PlayQueue.entries =
                listOf(
                    PlayQueue.Entry(
                        line.play + "/movie/" + Esc.e(line.user) + "/" + Esc.e(line.pass) + "/" + id + "." + ext,
                        v?.title ?: title.text.toString(),
                        "mv_$id",
                        "movie",
                        id,
                    ),
                )
            // The queue holds one entry, so index 0 is the movie.
            PlayQueue.index = 0
            startActivity(Intent(this, VodPlayerActivity::class.java))
        } else if (v != null) {
            // Series: start at the first episode of the current season with
            // saved progress; else the first.
            val eps = v.seasons.getOrNull(season)?.episodes ?: return
            // 30_000 ms matches the 30-second threshold used for the labels; the first episode
            // past it is chosen.
            var start = eps.indexOfFirst { Store.position(this, "ep_" + it.id) > 30_000 }
            if (start < 0) start = 0
            playEpisodes(start)
        }
    }

    // Build a queue from the current season and open the player at `pos`.
    private fun playEpisodes(pos: Int) {
        val v = info ?: return
        val line = Session.load(this) ?: return
        val s = v.seasons.getOrNull(season) ?: return
        // Saves the season number so that show reopens this season next time.
        Store.savePosition(this, "series_season_$id", s.number)
        PlayQueue.entries =
            s.episodes.map { ep ->
                PlayQueue.Entry(
                    line.play + "/series/" + Esc.e(line.user) + "/" + Esc.e(line.pass) + "/" + ep.id + "." + ep.ext,
                    v.title + " – S" + s.number + " E" + ep.num + "  " + ep.title,
                    "ep_" + ep.id,
                    "series",
                    id,
                )
            }
        // Clamps the requested index to the queue's range before the player opens.
        PlayQueue.index = pos.coerceIn(0, PlayQueue.entries.lastIndex)
        startActivity(Intent(this, VodPlayerActivity::class.java))
    }

}
