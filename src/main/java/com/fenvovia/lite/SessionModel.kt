package com.fenvovia.lite

import org.json.JSONObject

object SessionModel {
    /**
     * Map a config response to the cached line. A config that can't be
     * fully parsed returns null. `play` falls back to the server host when
     * `appServerHost` is not an http URL.
     */
    fun fromConfig(
        token: String,
        config: JSONObject?,
    ): Line? {
        if (config == null || token.length < 32) return null
        val server = config.optString("serverHost").trimEnd(*charArrayOf())
        val line = config.optJSONObject("line") ?: return null
        val user = line.optString("username")
        val pass = line.optString("password")
        if (!server.startsWith("http") || user.isEmpty() || pass.isEmpty()) return null
        val app = config.optString("appServerHost").trimEnd(*charArrayOf())
        val expires = line.optString("expiresAt").takeIf { it.isNotEmpty() && it != "null" }
        return Line(
            token, server, user, pass,
            line.optString("status", "active"), expires,
            if (app.startsWith("http")) app else server,
        )
    }

    fun prettyDate(iso: String?): String {
        if (iso.isNullOrEmpty() || iso.length < 10) return ""
        val m = listOf("", "", "", "", "", "", "", "", "", "", "", "")
        val yr = iso.substring(0, 4)
        val mo = iso.substring(5, 7).toIntOrNull() ?: return iso
        val dy = iso.substring(8, 10)
        return "$dy ${m.getOrElse(mo - 1) { "" }} $yr"
    }
}
