/*
 * Live TV: a category rail, the channel list of the chosen category and a 16:9 preview with the
 * playing channel's now/next lines. The "live" catalogue comes cached first, then refreshed; the
 * intent extra "cat" picks the first category (-1 favorites, -2 recently watched, 0 all).
 */
package com.fenvovia.lite

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.concurrent.thread

class LiveActivity : Activity() {
    private val kind = "live"
    private lateinit var line: Line
    private val catAdapter by lazy { CatAdapter(this) }
    private val channels by lazy { ChannelAdapter(this) }
    private lateinit var cats: ListView
    private lateinit var list: ListView
    private lateinit var title: TextView
    private lateinit var name: TextView
    private lateinit var quality: Button
    private var player: LitePlayer? = null
    private var catalog: Catalog? = null
    private var cat = 0
    private var pictures = 0

    // The playing channel and its now/next lines, written by LiveActivityLoadEpg.
    internal var playing: Item? = null
    internal lateinit var nowProg: TextView
    internal lateinit var nowTimes: TextView
    internal lateinit var nextProg: TextView
    internal lateinit var progress: ProgressBar

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Images.init(this)
        line = Session.load(this) ?: run { finish(); return }
        cat = intent.getIntExtra("cat", 0)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        root.addView(Ui.header(this, "Live TV", R.drawable.ic_live, true))

        val content = LinearLayout(this).apply {
            setPadding(Ui.dp(context, 20), 0, Ui.dp(context, 20), Ui.dp(context, 12))
        }
        fun list(a: android.widget.BaseAdapter) = ListView(this).apply {
            adapter = a
            divider = ColorDrawable(Color.TRANSPARENT); dividerHeight = Ui.dp(context, 6)
            selector = ColorDrawable(Color.TRANSPARENT); isVerticalScrollBarEnabled = false
        }
        cats = list(catAdapter)
        content.addView(cats, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 24f)
            .apply { rightMargin = Ui.dp(this@LiveActivity, 14) })

        val mid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        title = Ui.text(this, "Loading…", 20f, Ui.TEXT, true)
        mid.addView(title)
        list = list(channels)
        mid.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(mid, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 38f)
            .apply { rightMargin = Ui.dp(this@LiveActivity, 14) })

        // Preview: the 16:9 box sets the height, the surface fills it.
        val right = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val preview = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        preview.addView(Aspect16x9View(this))
        val surface = SurfaceView(this)
        preview.addView(surface, FrameLayout.LayoutParams(-1, -1))
        right.addView(preview)
        name = Ui.text(this, "", 20f, Ui.GOLD, true)
        nowProg = Ui.text(this, "", 17f, Ui.TEXT, true)
        nowTimes = Ui.text(this, "", 14f, Ui.MUTED)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
        nextProg = Ui.text(this, "", 15f, Ui.MUTED)
        for (v in listOf(name, nowProg, nowTimes, progress, nextProg)) right.addView(v)
        val buttons = LinearLayout(this)
        fun button(label: String, fn: () -> Unit) = Button(this).apply {
            text = label; isAllCaps = false; RemoteUi.decorate(this); setOnClickListener { fn() }
            buttons.addView(this, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Ui.dp(context, 8) })
        }
        button("Guide") { guide() }
        button("★ Favorite") { toggleFavorite() }
        quality = button("Quality") { pickQuality() }
        right.addView(buttons)
        content.addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 38f))
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)

        player = LitePlayer(surface, true).apply {
            onFirstPicture = { ms ->
                val item = playing
                val reason = if (pictures++ == 0) "open" else "zap"
                if (item != null) thread { LiveActivityFirstPicture(reason, item, ms, this@LiveActivity)() }
            }
            onError = { runOnUiThread { nowProg.text = "Channel unavailable" } }
        }

        cats.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                if (id.toInt() != cat) show(id.toInt())
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        cats.setOnItemClickListener { _, _, _, id -> show(id.toInt()); list.requestFocus() }
        list.setOnItemClickListener { _, _, i, _ -> channels.items.getOrNull(i)?.let { play(it) } }

        CatalogStore.cached(this, kind)?.let { bind(it) }
        CatalogStore.refreshUntilOk(this, kind, { !isFinishing && !isDestroyed }, { attempt, reason ->
            runOnUiThread { if (!isFinishing && catalog == null)
                title.text = "Loading… (${CatalogModel.reasonText(reason ?: "network")}, retry ${attempt + 1})" }
        }) { fresh ->
            runOnUiThread { if (!isFinishing && fresh !== catalog) bind(fresh) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
    }

    private fun special(c: Catalog): List<Cat> {
        val fav = c.ids(Store.favorites(this, kind)).size
        val rec = c.ids(Store.recent(this, kind)).size
        return CatalogModel.withSpecial(c, fav, rec, "All Channels")
    }

    private fun bind(c: Catalog) {
        // Only the first bind takes focus, so a later refresh leaves it on the channel list.
        val first = catalog == null
        catalog = c
        catAdapter.items = special(c)
        val i = catAdapter.items.indexOfFirst { it.id == cat }.let { if (it >= 0) it else catAdapter.items.indexOfFirst { x -> x.id == 0 } }
        // Selected once laid out: before that, gaining focus moves the selection to the top.
        show(catAdapter.items.getOrNull(i)?.id ?: 0); if (first) cats.requestFocus(); cats.post { cats.setSelection(i) }
    }

    private fun show(id: Int) {
        val c = catalog ?: return
        cat = id
        channels.favorites = Store.favorites(this, kind).toSet()
        channels.items = ChannelGroups.group(when (id) {
            CatalogModel.FAVORITES -> c.ids(Store.favorites(this, kind))
            CatalogModel.RECENT -> c.ids(Store.recent(this, kind))
            else -> c.inCat(id)
        })
        list.setSelection(0)
        title.text = catAdapter.items.firstOrNull { it.id == id }?.name?.let { NameModel.clean(it) } ?: ""
    }

    private fun play(item: Item) {
        playing = item
        channels.playingId = item.id
        name.text = NameModel.clean(item.name)
        nowProg.text = ""; nowTimes.text = ""; nextProg.text = ""; progress.progress = 0
        quality.visibility = if (variants(item).size > 1) android.view.View.VISIBLE else android.view.View.GONE
        player?.play(line.play + "/live/" + Esc.e(line.user) + "/" + Esc.e(line.pass) + "/" + item.id + ".ts")
        Store.addRecent(this, kind, item.id)
        thread { LiveActivityLoadEpg(line, item, this)() }
    }

    private fun variants(item: Item) = catalog?.let { QualityModel.variants(it.items, item) } ?: listOf(item)

    private fun guide() { playing?.let { thread { LiveActivityGuide(line, it, this)() } } }

    private fun toggleFavorite() {
        val item = playing ?: return
        Store.toggleFavorite(this, kind, item.id)
        channels.favorites = Store.favorites(this, kind).toSet()
        catalog?.let { catAdapter.items = special(it) }
        if (cat == CatalogModel.FAVORITES) show(cat) else channels.notifyDataSetChanged()
    }

    /** The other qualities of the playing channel, best first. */
    private fun pickQuality() {
        val item = playing ?: return
        val all = variants(item)
        AlertDialog.Builder(this).setTitle("Quality")
            .setItems(all.map { QualityModel.label(it.name) }.toTypedArray()) { _, i -> play(all[i]) }
            .setNegativeButton("Close", null).show()
    }

    /** Channel up/down zap through the list; the guide key opens the guide. */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val delta = when (e.keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP -> 1
            KeyEvent.KEYCODE_CHANNEL_DOWN -> -1
            KeyEvent.KEYCODE_GUIDE -> { if (e.action == KeyEvent.ACTION_UP) guide(); return true }
            else -> return super.dispatchKeyEvent(e)
        }
        if (e.action == KeyEvent.ACTION_UP) {
            val items = channels.items
            val i = items.indexOfFirst { it.id == playing?.id }
            items.getOrNull(BrowseModel.nextIndex(i, items.size, delta))?.let { play(it) }
        }
        return true
    }
}
