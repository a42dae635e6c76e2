/*
 * Gives a view a state-dependent background and sets white text on TextViews. The drawable's look
 * changes between focused, selected and default states.
 */
package com.fenvovia.lite

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.TextView

/**
 * Remote-friendly focus decoration: opaque dark base, amber ring when
 * focused, warm tint when selected, no ring by default.
 */
object RemoteUi {
    /**
     * Corner radius and stroke width are raw pixels. A ring colour of 0 draws no visible ring.
     */
    private fun shape(fill: Int, ring: Int): GradientDrawable =
        GradientDrawable().apply { setColor(fill); cornerRadius = 8f; setStroke(3, ring) }

    fun decorate(v: View) {
        // StateListDrawable uses the first state that matches, so focused wins over selected. The
        // empty state is the fallback and must stay last.
        val d = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused),
                shape(0xFF594019.toInt(), 0xFFF59E0B.toInt()))   // dark amber fill + amber ring
            addState(intArrayOf(android.R.attr.state_selected),
                shape(0xFF352A1B.toInt(), 0xFFF59E0B.toInt()))   // selected: warm tint
            addState(intArrayOf(), shape(0xFF1E1E1E.toInt(), 0)) // base
        }
        v.background = d
        if (v is TextView) v.setTextColor(Color.WHITE)
        // This padding is in raw pixels; callers that set padding afterwards replace it.
        v.setPadding(14, 8, 14, 8)
    }
}
