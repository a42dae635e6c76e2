/*
 * Shows a movie or series catalog as a category rail beside a five-column poster grid, filled
 * first from a cached catalog and then from a refresh that keeps retrying until it succeeds or the
 * activity goes away. Moving through the rail with keys loads a category only after 150 ms, while
 * clicking loads it at once and moves focus to the grid. While a search is active, `found` is
 * non-null and the rail holds the result's categories instead of the catalog's. `show` reads from
 * `found` or `catalog` depending on that state, and `bind` resets `index` and `found` whenever a
 * new catalog arrives.
 */
package com.fenvovia.lite

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/** Movies or Series: category rail, cover-art grid, 150ms category debounce. */
class VodActivity : Activity() {

    private lateinit var kind: String
    private lateinit var cats: ListView
    private lateinit var grid: GridView
    private lateinit var title: TextView
    private lateinit var count: TextView
    private lateinit var search: SearchBar
    private var catalog: Catalog? = null
    /**
     * Built on the first search from the bound catalog's items and cleared by `bind`, so a
     * refreshed catalog gets a fresh index.
     */
    private var index: SearchModel.Index? = null
    private var found: SearchModel.Result? = null
    /**
     * Last category shown outside a search; `applySearch(null)` uses it to return the rail to
     * where the user was.
     */
    private var lastCat = 0
    private val ui = Handler(Looper.getMainLooper())
    private val catAdapter by lazy { CatAdapter(this) }
    private val posters by lazy { PosterAdapter(this) }
    private var pending = 0
    /**
     * Shows the pending category only if the rail still has focus, so moving into the grid before
     * the delay ends cancels the switch.
     */
    private val pick = Runnable { if (cats.hasFocus()) show(pending) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Images.init(this)
        // Any value other than "series", including a missing extra, selects movies.
        kind = if (intent.getStringExtra("kind") == "series") "series" else "movie"
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }

        val movies = kind == "movie"
        root.addView(Ui.header(this, if (movies) "Movies" else "Series",
            if (movies) R.drawable.ic_movie else R.drawable.ic_series, true))
        // inline search, opened with the Search key
        search = SearchBar(this, if (movies) "Search movies" else "Search series",
            { catalog?.let { (index ?: SearchModel.Index(it.items).also { i -> index = i }) to it.cats } },
            { applySearch(it) })
        // The supplier given to the bar yields null until a catalog is bound, and builds the index
        // once, keeping it in `index`.
        root.addView(search.view)

        val content = LinearLayout(this).apply {
            setPadding(Ui.dp(context, 20), 0, Ui.dp(context, 20), Ui.dp(context, 12))
        }
        cats = ListView(this).apply {
            adapter = catAdapter
            divider = ColorDrawable(Color.TRANSPARENT); dividerHeight = Ui.dp(context, 6)
            selector = ColorDrawable(Color.TRANSPARENT); isVerticalScrollBarEnabled = false
        }
        content.addView(cats, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 26f)
            .apply { rightMargin = Ui.dp(this@VodActivity, 14) })

        val right = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val head = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(context, 4), 0, Ui.dp(context, 4), Ui.dp(context, 8))
        }
        title = Ui.text(this, "Loading…", 20f, Ui.TEXT, true)
        head.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        count = Ui.pill(this, "")
        head.addView(count)
        right.addView(head)

        grid = GridView(this).apply {
            adapter = posters; numColumns = 5
            horizontalSpacing = Ui.dp(context, 10); verticalSpacing = Ui.dp(context, 10)
            selector = ColorDrawable(Color.TRANSPARENT)
            isVerticalScrollBarEnabled = false
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
        }
        right.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        content.addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 74f))
        // -1 is MATCH_PARENT; zero height with weight 1 gives the content whatever height the
        // header and search bar leave.
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)

        cats.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Each selection cancels the previous pick and restarts the 150 ms wait, so
                // scrolling through ten categories loads only the one the rail stops on; the
                // adapter's item id is used as the category id.
                ui.removeCallbacks(pick); pending = id.toInt(); ui.postDelayed(pick, 150)
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
        cats.setOnItemClickListener { _, _, _, id -> show(id.toInt()); grid.requestFocus() }
        grid.setOnItemClickListener { _, _, i, _ ->
            posters.items.getOrNull(i)?.let {
                // `found` is cleared before `restoreFull` so `show` reads from the catalog rather
                // than the search result.
                if (found != null) { // leave the search and show the item in its own category
                    found = null; search.clear()
                    restoreFull(it.cat)
                    // Reselects the clicked item in the restored grid when it belongs to that
                    // category.
                    posters.items.indexOfFirst { x -> x.id == it.id }.takeIf { p -> p >= 0 }
                        ?.let { p -> grid.setSelection(p) }
                }
                startActivity(Intent(this, DetailActivity::class.java).putExtra("kind", kind).putExtra("id", it.id))
            }
        }

        // Binding the cached copy synchronously fills the screen before any network result.
        CatalogStore.cached(this, kind)?.let { bind(it) }
        if (catalog == null) title.text = "Loading…"

        // retry past transient failures so the section fills in when the network settles
        CatalogStore.refreshUntilOk(this, kind, { !isFinishing && !isDestroyed }, { attempt, reason ->
            runOnUiThread { if (!isFinishing && catalog == null)
                // A null reason is shown as "network", and the label shows attempt + 1.
                title.text = "Loading… (${CatalogModel.reasonText(reason ?: "network")}, retry ${attempt + 1})" }
        }) { fresh ->
            runOnUiThread { if (!isFinishing && fresh !== catalog) bind(fresh) }
        }
    }

    /** Back from Detail: refresh the special categories (favorites, recent). */
    override fun onResume() {
        super.onResume()
        // Skipped during a search because the rail then holds result categories; favorite and
        // recent counts may have changed in Detail.
        if (found == null) catalog?.let { catAdapter.items = special(it) }
    }

    // ---- search: the result's categories replace the rail until the search is cleared ----
    private fun applySearch(r: SearchModel.Result?) {
        found = r
        if (r == null) { restoreFull(lastCat); return }
        // Prepends id 0 as "All results", which `show` maps to the whole result list.
        catAdapter.items = listOf(Cat(0, "All results", r.all.size, "")) + r.cats
        show(0); cats.setSelection(0)
        // Runs after `show`, so it replaces the empty category name with this message.
        if (r.all.isEmpty()) title.text = "Nothing matches “${r.query}”"
    }

    private fun restoreFull(cat: Int) {
        val c = catalog ?: return
        catAdapter.items = special(c)
        val ids = catAdapter.items
        // Falls back to the id 0 entry when the remembered category is no longer in the rail.
        val i = ids.indexOfFirst { it.id == cat }.let { if (it >= 0) it else ids.indexOfFirst { x -> x.id == 0 } }
        show(ids[i].id); cats.setSelection(i)
    }

    /** Search key opens search; Back clears a non-empty query. */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Both key down and key up are consumed, but the bar opens only on key up, so one press
        // opens it once.
        if (e.keyCode == KeyEvent.KEYCODE_SEARCH) { if (e.action == KeyEvent.ACTION_UP) search.open(); return true }
        // Back with an empty query falls through to the default handling.
        if (e.keyCode == KeyEvent.KEYCODE_BACK && search.query.isNotEmpty()) {
            if (e.action == KeyEvent.ACTION_UP) { search.clear(); cats.requestFocus() }
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    private fun special(c: Catalog): List<Cat> {
        val fav = c.ids(Store.favorites(this, kind)).size
        val rec = c.ids(Store.recent(this, kind)).size
        return CatalogModel.withSpecial(c, fav, rec, if (kind == "series") "All Series" else "All Movies")
    }

    private fun bind(c: Catalog) {
        // Only the first bind moves focus to the rail, so later refreshes do not pull focus away
        // from the grid.
        val first = catalog == null
        catalog = c; index = null; found = null
        catAdapter.items = special(c)
        val i = catAdapter.items.indexOfFirst { it.id == 0 }
        show(0); cats.post { cats.setSelection(i) }; if (first) cats.requestFocus()
    }

    private fun show(id: Int) {
        val c = catalog ?: return
        val f = found // a search is active: show its results
        // Browsing search categories leaves `lastCat` untouched, keeping the category to return
        // to.
        if (f == null) lastCat = id
        val items = when {
            // During a search, id 0 yields all results and an id with no entry in `byCat` yields
            // an empty grid.
            f != null -> if (id == 0) f.all else f.byCat[id] ?: emptyList()
            // The favorites and recent categories are reread from Store on each call.
            id == CatalogModel.FAVORITES -> c.ids(Store.favorites(this, kind))
            id == CatalogModel.RECENT -> c.ids(Store.recent(this, kind))
            else -> c.inCat(id)
        }
        posters.items = items
        grid.setSelection(0)
        // Title comes from the rail entry with the same id, empty when none matches.
        val name = catAdapter.items.firstOrNull { it.id == id }?.name?.let { NameModel.clean(it) } ?: ""
        title.text = name
        count.text = "${items.size} ${if (kind == "series") "Series" else "Movies"}"
    }
}
