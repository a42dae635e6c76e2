/*
 * Settings: the account of the stored session, a check for updates and unpairing this device.
 */
package com.fenvovia.lite

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout

class SettingsActivity : Activity() {
    private val updates by lazy { UpdateChecker(this) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
        root.addView(Ui.header(this, "Settings", R.drawable.ic_settings, true))
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 48), Ui.dp(context, 12), Ui.dp(context, 48), 0)
        }
        Session.load(this)?.let { line ->
            body.addView(Ui.text(this, "Account: ${line.user}", 20f, Ui.TEXT, true))
            body.addView(Ui.text(this, "Subscription ${line.status}   |   Expires: ${SessionModel.prettyDate(line.expiresAt)}", 16f))
        }
        body.addView(Ui.text(this, "v${Session.appVersion} Lite   |   Device: ${DeviceId.get(this)}", 14f, Ui.MUTED))
        fun button(label: String, fn: () -> Unit) = body.addView(Button(this).apply {
            text = label; isAllCaps = false; RemoteUi.decorate(this); setOnClickListener { fn() }
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = Ui.dp(this@SettingsActivity, 12) })
        button("Check for updates") { updates.check() }
        button("Unpair this device") {
            Session.clear(this); CatalogStore.clear(this)
            startActivity(Intent(this, PairActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
        root.addView(body)
        setContentView(root)
    }
}
