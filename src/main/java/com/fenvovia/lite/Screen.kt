/*
 * Decides the device form factor from the UI mode, the touchscreen feature and the current screen
 * configuration in dp.
 */
package com.fenvovia.lite

import android.app.UiModeManager
import android.content.Context

/**
 * Form-factor decisions:
 *  - isTv: UI-mode TYPE_TELEVISION or no touchscreen feature
 *  - compact: not a TV and smallest width < 600dp → compact keyboard/layout.
 */
object Screen {
    fun isTv(c: Context): Boolean {
        val modeType = (c.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType
        // If the UI mode service is missing, `modeType` is null and only the touchscreen check
        // decides.
        return modeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
            !c.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN)
    }

    /** Phone/split-screen: smallest width < 600dp → compact controls. */
    fun compact(c: Context): Boolean =
        !isTv(c) && c.resources.configuration.smallestScreenWidthDp < 600

    /** Current screen height in dp. */
    fun heightDp(c: Context): Int = c.resources.configuration.screenHeightDp
}
