package com.fenvovia.lite

import android.app.Application

class LiteApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Digits.apply()
        DeviceId.get(this)
        // One setting points the TV, update and pairing services at another base URL.
        System.getProperty("fenvovia.server")?.takeIf { it.isNotEmpty() }?.let { Api.BASE = it; UpdateChecker.BASE = it }
    }

    override fun onConfigurationChanged(c: android.content.res.Configuration) {
        super.onConfigurationChanged(c)
        Digits.apply()
    }
}
