package com.fenvovia.lite

internal class LiveActivityLoadEpg(
    private val line: Line,
    private val item: Item,
    private val activity: LiveActivity,
) : Function0<Unit> {
    override fun invoke() {
        loadEpg()
    }

    internal fun loadEpg() {
        val eps = EpgCache.get(line, item.id, 2)
        activity.runOnUiThread {
            // Only touch the HUD if this stream is still the one playing.
            if (activity.playing?.id != item.id) return@runOnUiThread
            if (eps == null || eps.length() == 0) { activity.nowProg.text = "Live"; return@runOnUiThread }
            val fmt = java.text.SimpleDateFormat("", java.util.Locale.getDefault())
            fun title(i: Int) = eps.optJSONObject(i)?.let { EpgCache.title(it) } ?: ""
            val cur = eps.optJSONObject(0)
            val s = cur.optLong("start_timestamp"); val x = cur.optLong("stop_timestamp")
            activity.nowProg.text  = title(0)
            activity.nowTimes.text = if (s > 0) fmt.format(java.util.Date(s * 1000)) +
                "" + fmt.format(java.util.Date(x * 1000)) else ""
            val now = System.currentTimeMillis() / 1000
            activity.progress.progress =
                if (x > s) (((now - s) * 1000) / (x - s)).toInt().coerceIn(0, 1000) else 0
            activity.nextProg.text = if (eps.length() > 1) "Next: " + title(1) else ""
        }
    }
}
