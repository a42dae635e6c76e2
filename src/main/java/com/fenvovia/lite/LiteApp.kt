package com.fenvovia.lite

import android.app.Application

class LiteApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Digits.apply()
        DeviceId.get(this)
    }

    override fun onConfigurationChanged(c: android.content.res.Configuration) {
        super.onConfigurationChanged(c)
        Digits.apply()
    }
}
