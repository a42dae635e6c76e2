package com.fenvovia.lite

import android.widget.Toast

internal class LiveActivityGuide(
    private val line: Line,
    private val item: Item,
    private val activity: LiveActivity,
) : Function0<Unit> {
    override fun invoke() {
        loadGuide()
    }

    internal fun loadGuide() {
        val eps = EpgCache.get(line, item.id, 24)
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            if (eps == null || eps.length() == 0) {
                Toast.makeText(activity, "No guide for this channel", Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }
            val fmt = java.text.SimpleDateFormat("", java.util.Locale.getDefault())
            val nowSec = System.currentTimeMillis() / 1000
            val rows = (0 until eps.length()).mapNotNull { eps.optJSONObject(it) }
                .map { e ->
                    val s = e.optLong("start_timestamp"); val x = e.optLong("stop_timestamp")
                    val mark = if (s <= nowSec && nowSec < x) "" else ""
                    "$mark${fmt.format(java.util.Date(s * 1000))}  ${EpgCache.title(e)}"
                }
            val base = QualityModel.base(item.name)
            android.app.AlertDialog.Builder(activity)
                .setTitle("Guide · " + NameModel.clean(if (base.isEmpty()) item.name else base))
                .setItems(rows.toTypedArray(), null)
                .setNegativeButton("Close", null).show()
        }
    }
}
