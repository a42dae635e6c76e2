/*
 * Keeps one channel catalogue per kind, serving the last good copy from a memory map backed by a
 * JSON file in filesDir, with each kind's ETag in shared preferences. refresh() sends a
 * conditional, bearer-authenticated GET and streams the possibly gzipped body into a .part file in
 * cacheDir. It then checks and parses that file and swaps the file, ETag and memory entry together
 * under the object's lock, the same lock cached() holds. Failures are kept in lastError, and
 * failures and accepted downloads are posted as telemetry events. refreshUntilOk() repeats
 * refresh() on a daemon thread with waits between attempts until a catalog arrives or the caller's
 * alive() turns false.
 */
package com.fenvovia.lite

import android.content.Context
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipException
import org.json.JSONArray
import org.json.JSONObject

// The channel list is streamed straight to disk and parsed from there. The last good list is served
// from memory or disk; conditional GETs (If-None-Match -> 304) avoid re-downloading an unchanged list.
object CatalogStore {
    /**
     * Parsed catalogs keyed by kind; filled by cached() and refresh(), emptied by clear().
     */
    private val mem = HashMap<String, Catalog>()
    private val lastError = ConcurrentHashMap<String, String>() // kind -> last failure reason, if the last refresh failed

    /**
     * Final cache file per kind, e.g. kind "live" maps to catalog_live.json.
     */
    private fun file(ctx: Context, kind: String) = File(ctx.filesDir, "catalog_$kind.json")
    /**
     * Holds one "etag_<kind>" entry per kind; going through applicationContext returns the same
     * prefs whichever context is passed.
     */
    private fun tagPrefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("catalog", Context.MODE_PRIVATE)

    // Last good list: memory first, then the on-disk cache. Never touches the network.
    @Synchronized
    fun cached(ctx: Context, kind: String): Catalog? {
        // A memory hit returns at once, without re-checking the file on disk.
        mem[kind]?.let { return it }
        val cat = runCatching {
            val f = file(ctx, kind)
            // A missing or zero-length file counts as no cache; return@runCatching yields null
            // without throwing.
            if (!f.exists() || f.length() <= 0) return@runCatching null
            // A cached file that isn't JSON is dropped along with its etag, so a server 304 can't
            // keep serving it.
            if (!CatalogModel.looksLikeJson(f)) {
                f.delete()
                tagPrefs(ctx).edit().remove("etag_$kind").apply()
                return@runCatching null
            }
            // Any exception from reading or parsing is swallowed by runCatching and yields null,
            // leaving the file in place.
            f.bufferedReader(Charsets.UTF_8).use { CatalogModel.parse(kind, it) }
        }.getOrNull()
        // Only a successful parse fills memory, so later calls skip the disk.
        if (cat != null) mem[kind] = cat
        return cat
    }

    // Why the most recent refresh failed (CatalogModel.reasonOf codes), or null after a success.
    fun error(kind: String): String? = lastError[kind]

    // Fetch fresh over the network. Returns the parsed catalog, or null on failure. Blocking — call off
    // the main thread.
    fun refresh(ctx: Context, kind: String, force: Boolean = false): Catalog? {
        // Loads the disk cache into memory first, so the 304 path and the empty-list guard have
        // something to keep.
        cached(ctx, kind)
        // With force or no cache file, no If-None-Match is sent, so the server answers with a full
        // body rather than a 304 that has nothing to fall back on.
        val etag = if (force || !file(ctx, kind).exists()) null
                   else tagPrefs(ctx).getString("etag_$kind", null)
        val tmp = File(ctx.cacheDir, "catalog_$kind.part")
        // Stays 0 if the failure comes before a response code arrives; reasonOf gets it alongside
        // the exception.
        var status = 0              // last HTTP status seen, 0 = none
        var bytes = 0L              // wire bytes pulled before a failure, for the diagnostic
        val start = System.currentTimeMillis()
        try {
            // Without the paired line there is no token to authenticate with.
            val line = Session.load(ctx) ?: run {
                lastError[kind] = "unpaired"
                return null
            }
            // Setting Accept-Encoding explicitly disables HttpURLConnection's transparent gzip;
            // CatalogModel.unwrap() decodes the body.
            val conn = (URL(Api.BASE + "/api/public/tv/catalogue?kind=$kind").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 60000
                setRequestProperty("Accept-Encoding", "gzip")
                setRequestProperty("User-Agent", "StreamLite/${Session.appVersion}")
                // The catalogue endpoint needs the paired-line bearer.
                setRequestProperty("Authorization", "Bearer ${line.token}")
                if (etag != null) setRequestProperty("If-None-Match", etag)
            }
            try {
                // Reading responseCode performs the request, so connection failures throw here and
                // land in the outer catch.
                val code = conn.responseCode
                status = code
                // Adopt a server-rotated bearer whatever the status.
                conn.getHeaderField("X-Rotated-Token")?.let { if (it.length >= 32) Session.updateToken(ctx, it) }

                when (code) {
                    // A 304 with no usable cache retries once with force = true, which sends no
                    // etag, so the server must return the full list.
                    304 -> { lastError.remove(kind); return cached(ctx, kind) ?: refresh(ctx, kind, force = true) } // unchanged — keep what we have
                    200 -> {
                        // Counts raw bytes read from the connection, before unwrap() decodes them,
                        // so the diagnostic reports wire size rather than decoded size.
                        val counted = object : FilterInputStream(conn.inputStream) {
                            override fun read(): Int { val c = super.read(); if (c >= 0) bytes++; return c }
                            override fun read(b: ByteArray, off: Int, len: Int): Int {
                                val n = super.read(b, off, len); if (n > 0) bytes += n; return n
                            }
                        }
                        // Failures are wrapped in StageError with a stage code so reasonOf can
                        // report where the download broke.
                        val out = try { BufferedOutputStream(FileOutputStream(tmp), 65536) }
                                  catch (e: Throwable) { throw CatalogModel.StageError("io_write", e) }
                        out.use { o ->
                            CatalogModel.unwrap(counted).use { ins ->
                                val buf = ByteArray(32768); var n: Int
                                while (true) {
                                    // Corrupt or truncated gzip surfaces as ZipException or
                                    // EOFException and is tagged "gzip"; other read errors reach
                                    // the outer catch unwrapped.
                                    n = try { ins.read(buf) }
                                    catch (e: ZipException) { throw CatalogModel.StageError("gzip", e) }
                                    catch (e: EOFException) { throw CatalogModel.StageError("gzip", e) }
                                    if (n < 0) break
                                    try { o.write(buf, 0, n) }
                                    catch (e: IOException) { throw CatalogModel.StageError("io_write", e) }
                                }
                            }
                        }
                        // May be null; storing null through putString removes the entry, so the
                        // next refresh sends no If-None-Match.
                        val newEtag = conn.getHeaderField("ETag")
                        // Reject anything that isn't a JSON catalog.
                        if (!CatalogModel.looksLikeJson(tmp)) {
                            fail(ctx, kind, "parse", start, bytes)
                            tmp.delete(); return null
                        }
                        // Parse from disk; an OutOfMemoryError during parse is reported as "oom".
                        val parsed = try {
                            tmp.bufferedReader(Charsets.UTF_8).use { CatalogModel.parse(kind, it) }
                        } catch (e: Throwable) {
                            throw CatalogModel.StageError(
                                if (e is OutOfMemoryError) "oom" else "parse", e)
                        }
                        // parse can return null for a body that looked like JSON but is not a
                        // catalog, which counts as a parse failure.
                        val c = parsed
                            ?: run {
                                fail(ctx, kind, "parse", start, bytes)
                                tmp.delete()
                                return null
                            }
                        // The rename, the etag commit and the memory swap happen under one lock, so a
                        // concurrent cached() never serves a torn (new catalog + old etag) state.
                        synchronized(this) {
                            // An empty list never replaces a good one already in memory.
                            if (c.items.isEmpty() && mem[kind] != null) {
                                tmp.delete()
                                // The discarded empty list is not reported, and lastError is left
                                // as it was.
                                return mem[kind]
                            }
                            // renameTo can fail when cacheDir and filesDir sit on different
                            // filesystems, so a copy and delete follows.
                            if (!tmp.renameTo(file(ctx, kind))) { tmp.copyTo(file(ctx, kind), overwrite = true); tmp.delete() }
                            // apply() writes in the background but updates the in-memory
                            // preferences at once, so a later getString sees the new tag.
                            tagPrefs(ctx).edit().putString("etag_$kind", newEtag).apply()
                            mem[kind] = c
                        }
                        lastError.remove(kind)
                        // fileSize reads the final catalog file, so "unpacked" is the decoded size
                        // on disk.
                        report(ctx, kind, "ok", null, start, bytes, c.items.size, fileSize(ctx, kind))
                        return c
                    }
                    else -> { fail(ctx, kind, CatalogModel.reasonOf(null, code), start, 0L); return null }
                }
            } finally {
                // Runs on every exit from the inner try, after any returned value, including a
                // nested 304 refresh, has been computed.
                conn.disconnect()
            }
        } catch (e: Throwable) {
            tmp.delete()    // no orphaned .part on any failure path
            fail(ctx, kind, CatalogModel.reasonOf(e, status), start, bytes)
            return null
        }
    }

    // Record a failed refresh for the diagnostic and report it with the attempt's wall-clock and wire bytes.
    private fun fail(ctx: Context, kind: String, reason: String, start: Long, bytes: Long) {
        // Keeps only the latest reason per kind, overwriting any earlier one.
        lastError[kind] = reason
        report(ctx, kind, "error", reason, start, bytes, 0, 0)
    }

    // Per-attempt outcome telemetry. Never throws, never affects the caller.
    private fun report(ctx: Context, kind: String, outcome: String, reason: String?,
                       start: Long, bytes: Long, items: Int, unpacked: Long) {
        runCatching {
            val ev = JSONObject()
                .put("eventType", "playlist_reload").put("outcome", outcome).put("kind", kind)
                .put("reason", (reason ?: "items=$items unpacked=$unpacked").take(200))
                .put("durationMs", (System.currentTimeMillis() - start).coerceIn(0L, 86_400_000L))
                .put("bytes", bytes.coerceIn(0L, 10_000_000_000L))
            val body = JSONObject().put("appVersion", Session.appVersion)
                .put("events", JSONArray().put(ev))
            // Any exception thrown here is swallowed by the surrounding runCatching.
            Api.tv(ctx.applicationContext, "/event", "POST", body.toString())
        }
    }

    private fun fileSize(ctx: Context, kind: String): Long = file(ctx, kind).length()

    // Retries refresh() with a bounded backoff (CatalogModel.retryDelayMs) while alive() holds. Runs
    // off-thread; onTry gets each failed attempt and its reason, onDone the first catalog fetched.
    fun refreshUntilOk(ctx: Context, kind: String, alive: () -> Boolean,
                       onTry: (Int, String?) -> Unit, onDone: (Catalog) -> Unit) {
        Thread {
            // Counts consecutive failures; retryDelayMs maps it to the wait before the next try.
            var attempt = 0
            while (alive()) {
                val cat = refresh(ctx.applicationContext, kind)
                // onDone runs on this background thread, not the main thread.
                if (cat != null) { onDone(cat); return@Thread }
                // Passes the reason recorded by the refresh that just failed.
                onTry(attempt, error(kind))
                val deadline = System.currentTimeMillis() + CatalogModel.retryDelayMs(attempt)
                // Sleeping in 250 ms slices lets alive() turning false end the wait within about a
                // quarter second.
                while (alive() && System.currentTimeMillis() < deadline) Thread.sleep(250)
                attempt++
            }
        }.apply { isDaemon = true; start() }
    }

    // Drop every cached list and its etag.
    fun clear(ctx: Context) {
        // Memory is cleared under the lock; files and etags are removed after it.
        synchronized(this) { mem.clear() }
        for (k in listOf("live", "movie", "series")) file(ctx, k).delete()
        // Removes every etag_ entry, whatever kind it belongs to.
        tagPrefs(ctx).edit().clear().apply()
    }
}
