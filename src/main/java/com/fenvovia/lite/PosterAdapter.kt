/*
 * Supplies a list view with poster cards, one per item: a vertical box with a cropped image above
 * a title of up to two lines. Assigning items refreshes the attached view. getView builds a card
 * only when no recycled view is offered and keeps its two children in a holder stored in the
 * card's tag. It then fills the cleaned name and loads the icon for the requested position.
 */
package com.fenvovia.lite

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class PosterAdapter(private val c: Context) : BaseAdapter() {
    var items: List<Item> = emptyList()
        set(v) {
            field = v
            // Notifying after the assignment makes the attached view re-read the count and redraw
            // its rows.
            notifyDataSetChanged()
        }

    override fun getCount(): Int = items.size
    override fun getItem(p: Int): Item = items[p]
    override fun getItemId(p: Int): Long = items.getOrNull(p)?.id?.toLong() ?: -1 // GridView.setSelection(0) asks even when empty

    override fun getView(p: Int, cv: View?, parent: ViewGroup): View {
        var view = cv
        if (view == null) {
            val card = LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                Ui.card(this, 10)
                val pad = Ui.dp(c, 4)
                setPadding(pad, pad, pad, pad)
            }
            val poster = ImageView(c).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.parseColor("#1C1C1C"))
            }
            card.addView(
                poster,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 170))
            )
            val label = Ui.text(c, "", 14f, Ui.TEXT, true).apply {
                gravity = Gravity.CENTER
                // Allowing two lines lets longer names wrap under the poster rather than stop
                // after one line.
                isSingleLine = false
                maxLines = 2
                setPadding(0, Ui.dp(c, 4), 0, Ui.dp(c, 2))
            }
            card.addView(label)
            card.tag = PosterViewHolder(poster, label)
            view = card
        }

        // Every view handed back must be a card built above; any other view would make this cast
        // throw.
        val holder = view.tag as PosterViewHolder
        val item = items[p]
        holder.name.text = NameModel.clean(item.name)
        Images.load(holder.img, item.icon, Ui.dp(c, 120), false)
        return view
    }

    /**
     * Caches the card's two children so a reused card is refilled without walking its view tree.
     */
    private class PosterViewHolder(val img: ImageView, val name: TextView)
}
