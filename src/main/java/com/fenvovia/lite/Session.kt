package com.fenvovia.lite

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.util.UUID
import org.json.JSONObject

/**
 * TV session persisted in SharedPreferences.
 */
object Session {
    private var mem: Line? = null

    var appVersion: String = "0.5.0"

    private fun p(c: Context) = c.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun load(c: Context): Line? {
        mem?.let { return it }
        val pr = p(c)
        val token = pr.getString("token", "") ?: ""
        if (token.isEmpty()) return null
        val l = Line(
            token, pr.getString("server", "") ?: "",
            pr.getString("user", "") ?: "", pr.getString("pass", "") ?: "",
            pr.getString("status", "active") ?: "active", pr.getString("expires", null),
            (pr.getString("play", "") ?: "").ifEmpty { pr.getString("server", "") ?: "" },
        )
        mem = l
        return l
    }

    fun save(
        c: Context,
        l: Line,
    ) {
        p(c)
            .edit()
            .putString("token", l.token)
            .putString("server", l.server)
            .putString("user", l.user)
            .putString("pass", l.pass)
            .putString("status", l.status)
            .putString("expires", l.expiresAt)
            .putString("play", l.play)
            .commit()
        mem = l
    }

    fun updateToken(
        c: Context,
        token: String,
    ) {
        load(c)?.let { save(c, it.copy(token = token)) }
    }

    fun clear(c: Context) {
        p(c).edit().clear().commit()
        mem = null
    }

    fun forgetMemory() = run { mem = null }

    fun deviceUid(c: Context): String {
        val pr = p(c)
        pr.getString("uid", null)?.let { return it }
        var uid = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
        if (uid.isNullOrEmpty()) uid = UUID.randomUUID().toString()
        uid = "lite-$uid"
        pr.edit().putString("uid", uid).commit()
        return uid
    }

    /** Refresh the cached config; returns false only when no line is saved or the server answers 401. */
    fun refresh(c: Context): Boolean {
        val saved = load(c) ?: return false
        val res = runCatching { Api.tv(c, "/config") }.getOrNull() ?: return true
        when (res.code) {
            401 -> return false
            200 -> {
                val current = load(c) ?: saved
                runCatching { SessionModel.fromConfig(current.token, JSONObject(res.body)) }.getOrNull()
                    ?.let { save(c, it) }
            }
        }
        return true
    }

    fun deviceJson(c: Context): JSONObject =
        JSONObject()
            .put("deviceUid", DeviceId.get(c))
            .put("platform", "android_tv")
            .put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".take(120))
            .put("appVersion", appVersion)
            .put("appVariant", "lite")
}
