/*
 * Fills a list with category rows. A row's views are built only when no recycled view is given,
 * and those child views are kept in a RowHolder tag for reuse. `getView` fills them from the
 * category at each position. The name is split by NameModel: the short part becomes the title, and
 * any second part is shown inside the count badge. Assigning `items` refreshes the list.
 */
package com.fenvovia.lite

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Category list row: icon (or a fallback glyph) + name + item count. */
class CatAdapter(private val c: Context) : BaseAdapter() {
    /**
     * The list is read-only, so changes need a new list assigned here to trigger
     * notifyDataSetChanged.
     */
    var items = listOf<Cat>()
        set(v) { field = v; notifyDataSetChanged() }

    override fun getCount() = items.size
    override fun getItem(p: Int) = items[p]
    /**
     * The category id doubles as the row's item id.
     */
    override fun getItemId(p: Int) = items[p].id.toLong()

    override fun getView(p: Int, cv: View?, parent: ViewGroup): View {
        val v = cv ?: LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            Ui.card(this, 10)
            setPadding(Ui.dp(c, 8), Ui.dp(c, 6), Ui.dp(c, 12), Ui.dp(c, 6))
            layoutParams = AbsListView.LayoutParams(-1, -2)
            minimumHeight = Ui.dp(c, 56)
            val iconBox = FrameLayout(c).apply {
                background = Ui.shape(c, 0xFF222222.toInt(), 0, 0, 8)
            }
            val iv = ImageView(c).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                val pdp = Ui.dp(c, 4); setPadding(pdp, pdp, pdp, pdp)
            }
            // Fallback glyph, shown while the category has no icon.
            val glyph = Ui.text(c, "", 20f).apply { gravity = Gravity.CENTER }
            iconBox.addView(glyph, FrameLayout.LayoutParams(-1, -1))
            // The image is added after the glyph, so it is drawn above it.
            iconBox.addView(iv, FrameLayout.LayoutParams(-1, -1))
            addView(iconBox, LinearLayout.LayoutParams(Ui.dp(c, 48), Ui.dp(c, 40)).apply { rightMargin = Ui.dp(c, 12) })
            val name = Ui.text(c, "", if (Screen.compact(c)) 14f else 17f,
                Ui.TEXT, true).apply {
                setSingleLine(false); maxLines = 2
            }
            addView(name, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = Ui.dp(c, 6) })
            val cnt = Ui.text(c, "", 13f, Ui.TEXT, true).apply {
                background = Ui.shape(c, 0xFF2A2A2A.toInt(), 0, 0, 12)
                setPadding(Ui.dp(c, 9), Ui.dp(c, 2), Ui.dp(c, 9), Ui.dp(c, 2))
            }
            addView(cnt)
            // Later calls with a recycled view read this holder instead of searching the view
            // tree.
            tag = RowHolder(iv, glyph, name, cnt)
        }
        val h = v.tag as RowHolder
        val cat = items[p]
        val (short, sub) = NameModel.split(cat.name)
        h.name.text = short
        // With a second name part "HD" and count 12, the badge reads "HD · 12"; without one, just
        // "12".
        h.cnt.text = if (sub != null) "$sub · ${cat.count}" else cat.count.toString()
        // The ids 0, -1 and -2 get fixed glyphs; any other id gets a glyph derived from its short
        // name.
        h.glyph.text = when (cat.id) {
            CatalogModel.ALL -> "▦"; CatalogModel.FAVORITES -> "⭐"; CatalogModel.RECENT -> "🕘"
            else -> Ui.categoryGlyph(short)
        }
        // The category's own icon when it has one, otherwise the glyph.
        if (cat.icon.isNotEmpty()) {
            Images.load(h.icon, cat.icon, Ui.dp(c, 48))
            // INVISIBLE, not GONE, so the glyph still fills the box behind the logo.
            h.glyph.visibility = View.INVISIBLE
        } else {
            Images.load(h.icon, null, 0) // unbind: a recycled row must not keep a logo
            h.glyph.visibility = View.VISIBLE
        }
        return v
    }

    private class RowHolder(val icon: ImageView, val glyph: TextView, val name: TextView, val cnt: TextView)
}
