/*
 * Sends HTTP requests through one function, `request`, which sets timeouts, gzip, the user agent,
 * an optional bearer token, an optional ETag check and an optional JSON body. It returns the
 * status code, the decoded body and the ETag in a `Resp`. `tv` adds the backend path prefix and
 * takes the token from the stored session. It also passes the context, so a rotated token sent
 * back in a header gets saved. `player` calls the line's own server with URL-encoded credentials
 * and returns only the body.
 */
package com.fenvovia.lite

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Backend access. Every call goes through here:
 *
 *  - Authenticated backend calls carry `Authorization: Bearer <token>`.
 *  - A token in the `X-Rotated-Token` RESPONSE header (at least 32 characters) is
 *    adopted immediately when a context is given.
 *  - Transport errors propagate as exceptions; HTTP status codes are returned in [Resp].
 */
object Api {
    // The TV service; LiteApp points it elsewhere when the "fenvovia.server" setting is given.
    var BASE = "https://tvservice.example"

    class Resp(val code: Int, val body: String, val etag: String?)

    /**
     * The single network primitive. [urlAbs] is a complete URL. The response body is
     * read from the error stream for status codes of 400 and above.
     */
    fun request(urlAbs: String, method: String = "GET", json: String? = null,
        authToken: String? = null, timeoutMs: Int = 15000,
        conditionalEtag: String? = null, ctxForRotation: Context? = null): Resp {
        val c = URL(urlAbs).openConnection() as HttpURLConnection
        c.connectTimeout = timeoutMs
        /**
         * The read timeout is twice the connect timeout, so the default 15000 ms gives 30000 ms
         * for reading.
         */
        c.readTimeout = timeoutMs * 2
        c.requestMethod = method
        // Explicit gzip; the body is decoded through CatalogModel.unwrap.
        c.setRequestProperty("Accept-Encoding", "gzip")
        c.setRequestProperty("User-Agent", "TvLite/" + Session.appVersion)
        if (authToken != null) c.setRequestProperty("Authorization", "Bearer $authToken")
        // Conditional revalidation (304).
        if (conditionalEtag != null) c.setRequestProperty("If-None-Match", conditionalEtag)
        return try {
            if (json != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // All request headers must be set before this write, because opening the output
                // stream starts the connection.
                c.outputStream.use { it.write(json.toByteArray()) }
            }
            val code = c.responseCode
            // The rotated token is adopted before the body is read. It is ignored when no context
            // was passed or the value is shorter than 32 characters.
            c.getHeaderField("X-Rotated-Token")?.let { rt ->
                if (ctxForRotation != null && rt.length >= 32) Session.updateToken(ctxForRotation, rt)
            }
            // HttpURLConnection throws from inputStream on 400 and above, so errorStream is used
            // there to return the error body inside Resp instead.
            val stream = if (code >= 400) c.errorStream else c.inputStream
            // No-body status (304): headers only.
            if (stream == null) return Resp(code, "", c.getHeaderField("ETag"))
            val body = CatalogModel.unwrap(stream).bufferedReader().use { it.readText() }
            Resp(code, body, c.getHeaderField("ETag"))
        } finally {
            // This runs on the early return for a missing stream and when writing or reading throws.
            c.disconnect()
        }
    }

    fun tv(ctx: Context, path: String, method: String = "GET", json: String? = null,
           conditionalEtag: String? = null): Resp {
        val line = Session.load(ctx)
        // With no stored session, or a session with a null token, the request goes out without an
        // Authorization header.
        return request(BASE + "/api/public/tv" + path, method, json, line?.token,
            conditionalEtag = conditionalEtag, ctxForRotation = ctx)
    }

    /** player_api.php straight to the line's server. The body is returned whatever the
     *  status code, and no token rotation happens here. */
    fun player(line: Line, query: String): String {
        // Only the username and password are encoded here; `query` is appended as given, so
        // callers must encode their own values.
        val r = request(line.server + "/player_api.php?username=" + enc(line.user) +
            "&password=" + enc(line.pass) + "&" + query, timeoutMs = 12000)
        return r.body
    }

    /**
     * This is form encoding, so a space becomes '+' and not '%20'.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
