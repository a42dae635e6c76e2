/*
 * Builds and binds the rows of a channel list, keeping each row's child views in a holder stored
 * on the row's tag so that recycled rows are only rebound, not rebuilt. Assigning items or
 * playingId redraws the list, but assigning favorites does not, so a change to favorites shows
 * only after another notify. getView builds the layout when it gets no row to reuse, then sets the
 * number, logo, starred name, highlight colour and quality badge from the item at that position.
 */
package com.fenvovia.lite

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Channel row: the channel number, a logo box, the channel name and a
 * small quality badge. The playing channel's name is shown in gold.
 */
class ChannelAdapter(private val c: Context) : BaseAdapter() {
    /**
     * getCount, getItem and getItemId all read this list, so it is swapped as a whole and each
     * swap triggers a redraw.
     */
    var items: List<Item> = emptyList()
        set(v) { field = v; notifyDataSetChanged() }
    /**
     * Compared with each Item.id in getView; changing it redraws the rows so the gold name moves
     * to the new channel.
     */
    var playingId = 0
        set(v) { field = v; notifyDataSetChanged() }
    // favorite channel ids, as strings
    var favorites: Set<String> = emptySet()

    override fun getCount() = items.size
    override fun getItem(p: Int) = items[p]
    override fun getItemId(p: Int) = items[p].id.toLong()

    /**
     * Built once per row and kept in row.tag, so rebinding never has to look the child views up
     * again.
     */
    private class ChannelRowHolder(
        val num: TextView,
        val logo: ImageView,
        val name: TextView,
        val badge: TextView,
    )

    override fun getView(p: Int, convert: View?, parent: ViewGroup): View {
        // A reused row must be one this adapter built, because its tag is cast to ChannelRowHolder
        // further down.
        val v = convert ?: run {
            val row = LinearLayout(c).apply {
                gravity = Gravity.CENTER_VERTICAL
                Ui.card(this, 10)
                setPadding(Ui.dp(c, 12), Ui.dp(c, 4), Ui.dp(c, 12), Ui.dp(c, 4))
                // The row is a direct child of the list, so it takes AbsListView layout params
                // rather than the params of a plain ViewGroup.
                layoutParams = AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT,
                )
                minimumHeight = Ui.dp(c, 52)
            }
            val num = Ui.text(c, "", 16f, Ui.GOLD, true)
            // A fixed 50dp number column keeps the logos and names lined up from row to row.
            row.addView(num, LinearLayout.LayoutParams(Ui.dp(c, 50),
                ViewGroup.LayoutParams.WRAP_CONTENT))
            val logo = ImageView(c).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                background = Ui.shape(c, Color.parseColor("#F2F2F2"), 0, 0, 6)
                setPadding(Ui.dp(c, 3), Ui.dp(c, 3), Ui.dp(c, 3), Ui.dp(c, 3))
            }
            row.addView(logo, LinearLayout.LayoutParams(Ui.dp(c, 64), Ui.dp(c, 36)).apply {
                rightMargin = Ui.dp(c, 14)
            })
            val name = Ui.text(c, "", if (Screen.compact(c)) 14f else 17f, Ui.TEXT, true).apply {
                // up to two lines
                isSingleLine = false; maxLines = 2
            }
            // Zero width with weight 1 gives the name all the width left over, which pushes the
            // badge to the right edge.
            row.addView(name, LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val badge = Ui.text(c, "", 12f, Ui.TEXT, true).apply {
                setPadding(Ui.dp(c, 9), Ui.dp(c, 2), Ui.dp(c, 9), Ui.dp(c, 2))
            }
            row.addView(badge)
            row.tag = ChannelRowHolder(num, logo, name, badge)
            row
        }
        val h = v.tag as ChannelRowHolder
        val it = items[p]
        // A number of 7 shows as "007"; a number of 0 or less falls back to position + 1, so
        // position 4 shows "005".
        h.num.text = "%03d".format(if (it.num > 0) it.num else p + 1)
        // Prepend a star to favorites.
        val fav = if (favorites.contains(it.id.toString())) "★ " else ""
        h.name.text = fav + NameModel.clean(it.name)
        // The colour is set on every bind because a recycled row still has the colour of its last
        // channel.
        h.name.setTextColor(if (it.id == playingId) Ui.GOLD else Ui.TEXT)

        Images.load(h.logo, it.icon, Ui.dp(c, 64))

        // Quality badge, hidden when the name has none.
        val q = Ui.qualityBadge(it.name)
        // Visibility is set in both cases because a recycled row may still have a badge from
        // another channel.
        h.badge.visibility = if (q == null) View.GONE else View.VISIBLE
        h.badge.text = q ?: ""
        // "FHD" and "4K" badges get a gold background with black text, and all other badges get
        // dark grey with normal text.
        h.badge.background = Ui.shape(c,
            if (q == "FHD" || q == "4K") Ui.GOLD else Color.parseColor("#2A2A2A"),
            0, 0, 12)
        h.badge.setTextColor(
            if (q == "FHD" || q == "4K") Color.BLACK else Ui.TEXT)

        return v
    }
}
