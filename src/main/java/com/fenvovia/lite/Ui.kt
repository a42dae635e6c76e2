/*
 * Builds the app's views in code from colored GradientDrawable shapes rather than layout files,
 * and maps channel and category names to short labels. The dp helper converts sizes, and shape,
 * text, pill and icon each build on it. Card and header combine those pieces, so they share the
 * fixed palette declared at the top. The name helpers only read the string they are given and keep
 * no state.
 */
package com.fenvovia.lite

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView

/**
 * Shared UI helpers built from drawn shapes.
 * Branded header (logo + LITE pill + optional title + right-side live clock).
 */
object Ui {
    val GOLD = Color.parseColor("#F5B400")
    val TEXT = Color.parseColor("#F5F5F4")
    val MUTED = Color.parseColor("#9A9A9A")
    val CARD = Color.parseColor("#141414")
    val EDGE = Color.parseColor("#2C2C2C")
    val BG = Color.BLACK

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()

    fun shape(c: Context, fill: Int, stroke: Int, strokeDp: Int, r: Int = 10): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = dp(c, r).toFloat()
            setStroke(dp(c, strokeDp), stroke)
        }

    /** Card background: focus → gold ring, selected → gold edge, activated → dim gold edge. */
    fun card(v: View, r: Int = 10) {
        val c = v.context
        // A StateListDrawable uses the first state that matches, so a view that is both focused
        // and selected gets the 3 dp ring. The empty state matches every view, so it must stay
        // last.
        v.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(c, Color.parseColor("#1F1806"), GOLD, 3, r))
            addState(intArrayOf(android.R.attr.state_selected), shape(c, Color.parseColor("#1F1806"), GOLD, 2, r))
            addState(intArrayOf(android.R.attr.state_activated), shape(c, Color.parseColor("#1A1A1A"), Color.parseColor("#8A6A00"), 2, r))
            addState(intArrayOf(), shape(c, CARD, EDGE, 1, r))
        }
    }

    fun text(c: Context, s: String, sp: Float, color: Int = TEXT, bold: Boolean = false): TextView =
        TextView(c).apply {
            text = s; textSize = sp; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            // Long labels are cut to one line ending in an ellipsis.
            isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.END
        }

    fun pill(c: Context, s: String, color: Int = GOLD): TextView =
        text(c, s, 12f, color, true).apply {
            background = shape(c, Color.TRANSPARENT, color, 2, 14)
            setPadding(dp(c, 10), dp(c, 2), dp(c, 10), dp(c, 2))
        }

    fun icon(c: Context, res: Int, sizeDp: Int, tint: Int = TEXT): ImageView =
        ImageView(c).apply {
            setImageResource(res); setColorFilter(tint)
            layoutParams = LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp))
        }

    /** Branded header: [back] [logo] [LITE pill] ... [icon + title] ... [live clock] */
    fun header(c: Activity, title: String? = null, iconRes: Int = 0, back: Boolean = false): LinearLayout {
        return LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(c, 24), dp(c, 14), dp(c, 24), dp(c, 10))

            // The cast works because icon() has already set LinearLayout.LayoutParams on the view.
            if (back) addView(icon(c, R.drawable.ic_back, 26).apply {
                (layoutParams as LinearLayout.LayoutParams).rightMargin = dp(c, 14) })
            addView(text(c, "X", 20f, GOLD, true).apply {
                gravity = Gravity.CENTER
                background = shape(c, Color.TRANSPARENT, GOLD, 2, 6)
                layoutParams = LinearLayout.LayoutParams(dp(c, 34), dp(c, 34)).apply { rightMargin = dp(c, 10) }
            })
            addView(text(c, "", 20f, TEXT, true).apply {
                val sp = SpannableStringBuilder("FENVOVIA")
                // The last three letters are drawn in gold and the rest in TEXT.
                sp.setSpan(ForegroundColorSpan(GOLD), sp.length - 3, sp.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = sp
            })
            addView(pill(c, "LITE").apply {
                // -2 is WRAP_CONTENT for both width and height.
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(c, 10) }
            })
            // Zero width with weight 1 makes this block take all the leftover row width. That
            // centers the title and pushes the clock to the right edge.
            addView(LinearLayout(c).apply { // center: optional title
                gravity = Gravity.CENTER
                if (iconRes != 0) addView(icon(c, iconRes, 24).apply {
                    (layoutParams as LinearLayout.LayoutParams).rightMargin = dp(c, 8) })
                if (title != null) addView(text(c, title, 20f, TEXT, true))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextClock(c).apply {
                // Both patterns are the same, so the clock always shows 24-hour time whatever the
                // system setting is.
                format12Hour = "HH:mm"; format24Hour = "HH:mm"; textSize = 22f; setTextColor(TEXT)
                typeface = Typeface.DEFAULT_BOLD
            })
        }
    }

    /** Derives a quality badge (4K/FHD/HD/SD) from a channel name, or null. */
    fun qualityBadge(name: String): String? {
        val n = name.uppercase()
        // The first match wins. "UHD" is caught as 4K before the HD rule, and "FHD" before it too.
        return when {
            "4K" in n || "UHD" in n -> "4K"
            "FHD" in n || "1080" in n -> "FHD"
            // The word boundaries mean "SPORTS HD" gives HD, but "HDTV" does not.
            Regex("\\bHD\\b").containsMatchIn(n) -> "HD"
            // SD counts only as a whole token split on space, '|' or '-'. "NEWS SD" matches, while
            // "SD)" does not.
            n.split(' ', '|', '-').contains("SD") -> "SD"
            else -> null
        }
    }

    /** Glyph for a category name (no assets). */
    fun categoryGlyph(name: String): String {
        val n = name.lowercase()
        // The lists are checked in order and substrings count. "sport documentary" gives the sport
        // glyph, and any name containing "doc" gives the documentary glyph.
        return when {
            listOf("sport", "bein", "foot", "ssc", "match").any { it in n } -> "⚽"
            listOf("news", "info", "akhbar").any { it in n } -> "📰"
            listOf("kid", "enfant", "cartoon", "atfal").any { it in n } -> "🧸"
            listOf("movie", "film", "cinema", "aflam").any { it in n } -> "🎬"
            listOf("music", "musique").any { it in n } -> "🎵"
            listOf("doc").any { it in n } -> "📚"
            listOf("islam", "quran", "relig", "coran").any { it in n } -> "🕌"
            listOf("favorite").any { it in n } -> "⭐"
            listOf("recent").any { it in n } -> "🕘"
            else -> "📺"
        }
    }

}
