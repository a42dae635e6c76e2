/*
 * Computes the on-screen video size for each mode constant; NAMES is indexed by the same
 * constants.
 */
package com.fenvovia.lite

/** Aspect / sizing modes for the video. */
object Fit {
    const val FIT = 0
    const val FILL = 1
    const val ZOOM = 2
    const val R169 = 3
    const val R43 = 4

    // 0 fit (letterbox/pillarbox); 1 stretch to the box; 2 zoom/fill (crop); 3 16:9; 4 4:3
    val NAMES = listOf("Fit to screen", "Stretch", "Zoom / fill", "16:9", "4:3")
    // returns the video size (w,h) inside a [boxW x boxH] box for a video of natural size [vw x vh]
    fun size(boxW: Int, boxH: Int, vw: Int, vh: Int, mode: Int): Pair<Int, Int> {
        // Stretch ignores both the video's ratio and any fixed ratio.
        if (mode == FILL) return boxW to boxH          // stretch to full box
        val (asw, ash) = when (mode) {
            R169 -> 16 to 9
            R43 -> 4 to 3
            else -> vw to vh                    // fit (0) / zoom (2) keep natural ratio
        }
        // An unknown or zero video size falls back to filling the whole box.
        if (asw <= 0 || ash <= 0) return boxW to boxH
        // For a 1920x1080 box and a 640x480 video, fit uses min(3, 2.25) to get 1440x1080, while
        // zoom uses max to get 1920x1440, which is cropped.
        val scale = if (mode == ZOOM)
            maxOf(boxW.toFloat() / asw, boxH.toFloat() / ash)   // fill both (crop)
        else
            minOf(boxW.toFloat() / asw, boxH.toFloat() / ash)   // fit inside the box
        // The results are truncated toward zero, so they can fall a pixel short of the box.
        return ((asw * scale).toInt() to (ash * scale).toInt())
    }
}
