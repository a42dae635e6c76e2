package com.fenvovia.lite

import android.view.View

internal class Aspect16x9View(activity: LiveActivity) : View(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, w * 9 / 16)
    }
}
