/*
 * Streams a JSON list payload into a Catalog, reading every array by position and turning wrong
 * types into defaults or skipped values instead of failing. Top-level keys are gathered in any
 * order and combined only after the closing brace. When a live list carries a non-empty layout
 * block, LayoutModel.apply builds the categories and items; otherwise categories without items are
 * dropped. The remaining helpers serve the download path and the list screens: stripping up to two
 * gzip layers, checking that a decompressed file starts like JSON, mapping failures and HTTP codes
 * to reason codes and English text, and a retry backoff schedule.
 */
package com.fenvovia.lite

import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.io.Reader
import java.io.StringReader
import java.net.SocketTimeoutException
import java.util.zip.GZIPInputStream

object CatalogModel {

    /**
     * Negative ids mark the pinned pseudo-categories that withSpecial puts before the real ones.
     */
    const val FAVORITES = -1
    const val RECENT = -2
    /**
     * Zero matches Catalog.inCat, which returns every item for id 0.
     */
    const val ALL = 0

    /**
     * Any exception from the streaming parse, including malformed JSON, becomes null, the same
     * result as a false or missing ok flag.
     */
    fun parse(kind: String, json: String): Catalog? =
        runCatching { parse(kind, StringReader(json)) }.getOrNull()

    // positional parse straight off the stream, element by element
    fun parse(kind: String, input: Reader): Catalog? {
        val r = JsonReader(input)
        // The list is accepted only if an "ok" key holds boolean true; a non-boolean value is
        // skipped and counts as false.
        var ok = false
        // The capacity is a starting size only; the list grows past 4096 items as needed.
        val items = ArrayList<Item>(4096)
        val names = ArrayList<Pair<Int, String>>()
        var lay: RawLayout? = null
        val logos = HashMap<Int, String>() // cat id → logo url, from categoryMeta
        r.beginObject()
        // Unknown keys are skipped whole. A repeated key is read again, so the last "layout" wins
        // and "items" rows accumulate.
        while (r.hasNext()) when (r.nextName()) {
            "ok" -> ok = if (r.peek() == JsonToken.BOOLEAN) r.nextBoolean() else { r.skipValue(); false }
            "items" -> { r.beginArray(); while (r.hasNext()) readTuple(r, kind)?.let(items::add);r.endArray() }
            "categories" -> { r.beginArray(); while (r.hasNext()) { if (r.peek() == JsonToken.BEGIN_ARRAY) { r.beginArray(); val id = readInt(r); val nm = readStr(r); while (r.hasNext()) r.skipValue(); r.endArray(); names.add(id to nm) } else r.skipValue() }; r.endArray() }
            // categoryMeta rows: [catId, _, [url, …]] — the first url of the nested array is the category logo
            "categoryMeta" -> { r.beginArray(); while (r.hasNext()) { if (r.peek() == JsonToken.BEGIN_ARRAY) { r.beginArray(); val id = readInt(r); if (r.hasNext()) r.skipValue(); if (r.hasNext() && r.peek() == JsonToken.BEGIN_ARRAY) { r.beginArray(); if (r.hasNext()) { val u = readStr(r); if (u.startsWith("http")) logos[id] = u }; while (r.hasNext()) r.skipValue(); r.endArray() }; while (r.hasNext()) r.skipValue(); r.endArray() } else r.skipValue() }; r.endArray() }
            "layout" -> { // live-only layout: categories with sub-ids, and groups of (channel id, display name)
                // A layout is honoured only for the live kind and only as an object; otherwise it
                // is skipped and any earlier layout is cleared.
                if (kind == "live" && r.peek() == JsonToken.BEGIN_OBJECT) {
                    // Each entry is (category id, name, sub-ids), and each group is (group name,
                    // group id, channel list).
                    var cats = ArrayList<Triple<Int, String, List<Int>>>()
                    var groups = ArrayList<Triple<String, Int, List<Pair<Int, String>>>>()
                    r.beginObject(); while (r.hasNext()) when (r.nextName()) {
                        "categories" -> { r.beginArray(); while (r.hasNext()) {
                            if (r.peek() == JsonToken.BEGIN_ARRAY) {
                                r.beginArray(); val id = readInt(r); val nm = readStr(r)
                                // Sub-ids are optional, and a non-array value there gives an empty
                                // list.
                                val subs = if (r.hasNext()) readInts(r) else emptyList()
                                while (r.hasNext()) r.skipValue(); r.endArray()
                                cats.add(Triple(id, nm, subs)) } else r.skipValue() }; r.endArray() }
                        "groups" -> { r.beginArray(); while (r.hasNext()) {
                            if (r.peek() == JsonToken.BEGIN_ARRAY) {
                                r.beginArray(); val nm = readStr(r); val gid = readInt(r)
                                val chs = mutableListOf<Pair<Int, String>>()
                                if (r.hasNext() && r.peek() == JsonToken.BEGIN_ARRAY) {
                                    r.beginArray(); while (r.hasNext()) {
                                        if (r.peek() == JsonToken.BEGIN_ARRAY) { r.beginArray()
                                            // The display name may be missing, in which case it
                                            // becomes an empty string.
                                            val cid = readInt(r); val dn = if (r.hasNext()) readStr(r) else ""
                                            while (r.hasNext()) r.skipValue(); r.endArray()
                                            // Only channel ids above zero are kept.
                                            if (cid > 0) chs.add(cid to dn) } else r.skipValue() }; r.endArray() }
                                while (r.hasNext()) r.skipValue(); r.endArray()
                                // Groups left with no valid channels are dropped.
                                if (chs.isNotEmpty()) groups.add(Triple(nm, gid, chs)) } else r.skipValue() }; r.endArray() }
                        else -> r.skipValue()
                    }; r.endObject()
                    lay = RawLayout(cats, groups)
                } else { r.skipValue(); lay = null }
            }
            else -> r.skipValue()
        }
        r.endObject()
        // The whole stream is consumed first, so a false ok discards everything already parsed.
        if (!ok) return null
        // A layout with neither groups nor categories falls back to the plain list below.
        if (lay != null && (lay.groups.isNotEmpty() || lay.cats.isNotEmpty())) {
            // Counts are passed as 0 here; the categories actually returned come from
            // LayoutModel.apply.
            val cs = names.map { (id, nm) -> Cat(id, nm, 0, logos[id] ?: "") }
            val l = LayoutModel.apply(cs, items, lay)
            return Catalog(kind, l.cats, l.items, l.sources)
        }
        // plain portal list: drop categories that hold no items
        val counts = items.groupingBy { it.cat }.eachCount()
        // For example, names [(3,News),(4,Kids)] with two items in category 3 give only
        // Cat(3,"News",2,logo). Items whose category has no name stay in items but get no
        // category.
        val plain = names.mapNotNull { (id, nm) -> counts[id]?.takeIf { it > 0 }?.let { Cat(id, nm, it, logos[id] ?: "") } }
        return Catalog(kind, plain, items)
    }

    // read one [a,b,…] int array positionally — for layout.categories subs
    private fun readInts(r: JsonReader): List<Int> {
        val out = mutableListOf<Int>()
        // A non-array value is skipped, which gives an empty list.
        if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return out }
        r.beginArray()
        while (r.hasNext()) out.add(readInt(r))
        r.endArray()
        return out
    }

    private fun readTuple(r: JsonReader, kind: String): Item? {
        // Elements that are not arrays are skipped rather than failing the parse.
        if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return null }
        r.beginArray()
        // Missing trailing fields default to 0 or "", so [7,"A"] becomes Item(7,"A",0,0,"","").
        val id = if (r.hasNext()) readInt(r) else 0
        val name = if (r.hasNext()) readStr(r) else ""
        val cat = if (r.hasNext()) readInt(r) else 0
        val num = if (r.hasNext()) readInt(r) else 0
        val image = if (r.hasNext()) readStr(r) else ""
        val url = if (r.hasNext()) readStr(r) else ""
        while (r.hasNext()) r.skipValue()
        r.endArray()
        // Rows with an id of 0 or below are discarded, and live items keep no url.
        return if (id > 0) Item(id, name, cat, num, image, if (kind == "live") "" else url) else null
    }

    private fun readInt(r: JsonReader): Int = when (r.peek()) {
        // A non-integral number such as 3.7 makes nextLong fail, so its text is read instead and
        // truncated to 3.
        JsonToken.NUMBER -> runCatching { r.nextLong().toInt() }.getOrElse { r.nextString().toDoubleOrNull()?.toInt() ?: 0 }
        // Numeric strings are accepted; any other string gives 0.
        JsonToken.STRING -> r.nextString().toIntOrNull() ?: 0
        else -> { r.skipValue(); 0 }
    }

    private fun readStr(r: JsonReader): String = when (r.peek()) {
        // Numbers are kept as their literal text.
        JsonToken.STRING, JsonToken.NUMBER -> r.nextString()
        JsonToken.BOOLEAN -> r.nextBoolean().toString()
        else -> { r.skipValue(); "" }
    }

    // special groups (pinned) + ALL + the real cats
    fun withSpecial(c: Catalog, favorites: Int, recent: Int, allLabel: String): List<Cat> =
        listOf(
            Cat(RECENT, "Recent", recent, ""),
            Cat(FAVORITES, "Favorites", favorites, ""),
            Cat(ALL, allLabel, c.items.size, ""),
        ) + c.cats

    /**
     * The match is a case-insensitive substring test; queries shorter than two characters after
     * trimming return nothing, and only the first limit matches in list order are returned.
     */
    fun search(items: List<Item>, q: String, limit: Int = 150): List<Item> {
        val n = q.trim().lowercase()
        if (n.length < 2) return emptyList()
        return items.asSequence().filter { it.name.lowercase().contains(n) }.take(limit).toList()
    }

    /**
     * Stage 0 of parsing: unwrap up to two GZIP layers off the stream.
     * A stream that does not start with the gzip magic is handed back as is
     * (JSON, or something the parser will reject with a parse error).
     */
    fun unwrap(input: InputStream): InputStream {
        var cur = input
        repeat(2) {
            // A fresh pushback buffer is made each round, so the two peeked bytes can be returned
            // to whichever stream reads next.
            val pb = PushbackInputStream(cur, 2)
            val magic = ByteArray(2)
            var n = 0
            // The loop retries short reads until both bytes arrive or the stream ends.
            while (n < 2) {
                val read = pb.read(magic, n, 2 - n)
                if (read < 0) break
                n += read
            }
            // The peeked bytes go back so that neither the decompressor nor the parser loses the
            // first two bytes.
            if (n > 0) pb.unread(magic, 0, n)
            val isGz = n == 2 && magic[0] == 0x1f.toByte() && magic[1] == 0x8b.toByte()
            // A non-gzip stream returns at once; a gzip stream becomes the input for the next
            // round.
            cur = if (isGz) GZIPInputStream(pb, 32768) else return pb
        }
        // After two gzip layers the result is returned without checking for a third.
        return cur
    }

    /** After decompression: does the payload actually BEGIN like JSON?
     *  Leading whitespace and BOM bytes are skipped. */
    fun looksLikeJson(f: File): Boolean = runCatching {
        FileInputStream(f).use { stream ->
            var c = stream.read()
            // The bytes of a UTF-8 byte order mark are skipped in any order, just like whitespace.
            // An empty file reads -1 and gives false, and read errors also give false.
            while (c == 0x20 || c == 0x0a || c == 0x0d || c == 0x09 || c == 0xef || c == 0xbb || c == 0xbf) c = stream.read()
            c == '{'.code || c == '['.code
        }
    }.getOrDefault(false)

    /** A failure tagged with the pipeline stage it happened in; the stage doubles as its reason code. */
    class StageError(val stage: String, cause: Throwable) : IOException(stage, cause)

    fun reasonOf(t: Throwable?, code: Int): String = when {
        // An out-of-memory cause reports "oom" instead of the stage name.
        t is StageError -> if (t.cause is OutOfMemoryError) "oom" else t.stage
        t is OutOfMemoryError -> "oom"
        t is SocketTimeoutException -> "timeout"
        // Timeouts are checked first because SocketTimeoutException is also an IOException. With
        // no throwable the HTTP code decides: 401 gives "unpaired", 200 or 304 gives "parse", and
        // 500 gives "http_500".
        t == null || t is IOException -> if (t != null) "network"
                                         else if (code == 401) "unpaired"
                                         else if (code == 200 || code == 304) "parse"
                                         else "http_$code"
        else -> "parse"
    }

    /** Plain-language English sentence for a reason code. */
    fun reasonText(code: String): String = when (code) {
        "unpaired"  -> "box not paired"
        "network"   -> "no connection"
        "io_write"  -> "box storage full"
        "gzip"      -> "could not unpack list"
        "oom"       -> "list too big for this box"
        "timeout"   -> "connection too slow"
        "parse"     -> "unreadable list"
        else        -> code.removePrefix("http_").let { "server error $it" }
    }

    /** Backoff before a retry: 2 s, 5 s, 15 s, then 60 s. */
    fun retryDelayMs(attempt: Int): Long = when (attempt) {
        // The first retry is attempt 0. Attempt 3 and beyond, and also any negative attempt, wait
        // 60 s.
        0 -> 2_000L
        1 -> 5_000L
        2 -> 15_000L
        else -> 60_000L
    }
}
