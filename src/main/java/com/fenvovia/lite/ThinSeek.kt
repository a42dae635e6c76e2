/*
 * Gives the player's SeekBar its thin look: a 4 dp dim track (Ui.EDGE) filled in Ui.GOLD up to the
 * position, and a small round gold thumb.
 */
package com.fenvovia.lite

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.Gravity
import android.widget.SeekBar

object ThinSeek {
    fun style(seek: SeekBar) {
        val c = seek.context
        val track = Ui.shape(c, Ui.EDGE, 0, 0, 2)
        val fill = ClipDrawable(Ui.shape(c, Ui.GOLD, 0, 0, 2), Gravity.START, ClipDrawable.HORIZONTAL)
        seek.progressDrawable = LayerDrawable(arrayOf(track, fill)).apply {
            setId(0, android.R.id.background); setId(1, android.R.id.progress)
        }
        seek.thumb = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(Ui.GOLD)
            val d = Ui.dp(c, 14); setSize(d, d)
        }
        if (Build.VERSION.SDK_INT >= 29) { seek.minHeight = Ui.dp(c, 4); seek.maxHeight = Ui.dp(c, 4) }
    }
}
