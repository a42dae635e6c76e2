/*
 * Turns the server's JSON into UpdateInfo. It returns null for bad JSON, for no update, or for an
 * unusable URL.
 */
package com.fenvovia.lite

import org.json.JSONObject

object UpdateModel {
    fun parse(json: String): UpdateInfo? {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        if (!o.optBoolean("updateAvailable")) return null
        val sha256 = o.optString("sha256").takeIf { it.length == 64 }
        val url = o.optString("url").takeIf {
            // Plain http is accepted only when a 64-character hash came with it.
            it.startsWith("https://", true) || (sha256 != null && it.startsWith("http://", true))
        } ?: return null
        return UpdateInfo(
            version = o.optString("latest"),
            url = url,
            sha256 = sha256,
            mandatory = o.optBoolean("mandatory")
        )
    }
}
