/*
 * Returns one device id per install, checking in order the in-memory cache, the private "device"
 * prefs, and finally a new value built from ANDROID_ID or from a random UUID. A newly built value
 * is written back to prefs and cached for later calls.
 */
package com.fenvovia.lite

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * A stable device identifier, generated once and persisted in the app's
 * private prefs.
 *
 * Strategy: prefer the Android ID. If it's unavailable, too short or the
 * well-known default "9774d56d682e549c", fall back to a UUID we generate
 * ourselves.
 */
object DeviceId {
    /**
     * Volatile, so once one thread stores the id, every other thread sees it.
     */
    @Volatile private var id: String? = null

    /** The cached device id, or null if [get] has never been called. */
    fun cached(): String? = id

    /** Get (and persist-on-first-run) this device's id. */
    fun get(c: Context): String {
        id?.let { return it }
        val prefs = c.applicationContext.getSharedPreferences("device", Context.MODE_PRIVATE)
        val saved = prefs.getString("id", null)
        val v = saved ?: run {
            // Any failure while reading the secure setting gives null, which leads to the UUID
            // path.
            val hw = try {
                Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (_: Throwable) { null }
            // Values shorter than 8 characters, or equal to the excluded constant, count as
            // unusable.
            val good = hw?.takeIf { it.length >= 8 && it != "9774d56d682e549c" }
            // Both kinds get the "lite-" prefix; the UUID has its dashes removed, leaving 32 hex
            // characters.
            if (good != null) "lite-$good" else "lite-${UUID.randomUUID().toString().replace("-", "")}"
        }
        if (saved == null) prefs.edit().putString("id", v).commit()  // commit (sync): lock the id in before anything reads it
        // The value is cached whether it was loaded or built, so later calls skip the prefs
        // lookup.
        id = v
        return v
    }
}
