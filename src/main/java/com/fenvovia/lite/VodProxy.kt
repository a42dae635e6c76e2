package com.fenvovia.lite

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.min

internal object VodProxy {
    class Stats {
        val buffered = AtomicLong()
        val downloaded = AtomicLong()
        val requests = AtomicInteger()
        val reconnects = AtomicInteger()
        val failures = AtomicInteger()
        val createdAt = android.os.SystemClock.elapsedRealtime()
        @Volatile var firstByteMs = -1L
        @Volatile var total = -1L
        @Volatile var finished = false
        @Volatile var fromHead = false
        @Volatile var throughputKbps = 0
        @Volatile var lastError: String? = null
        @Volatile var aheadLimit = 25_165_824L
        private var winStart = 0L
        private var winBytes = 0L

        fun firstByte() {
            if (firstByteMs < 0) firstByteMs = android.os.SystemClock.elapsedRealtime() - createdAt
        }

        @Synchronized fun count(n: Int) {
            downloaded.addAndGet(n.toLong())
            val now = android.os.SystemClock.elapsedRealtime()
            if (winStart == 0L) winStart = now
            winBytes += n
            val span = now - winStart
            if (span >= 10_000) {
                throughputKbps = (winBytes * 8 / span).toInt()
                winStart = now
                winBytes = 0
            }
        }

        @Synchronized fun idle() { winStart = 0; winBytes = 0 }
    }

    private var server: ServerSocket? = null
    // Залоги начала файлов по источнику: LRU на 3 записи.
    private val heads: MutableMap<String, Head> = Collections.synchronizedMap(
        object : LinkedHashMap<String, Head>(4, 0.75f, true) {
            override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Head>?) = size > 3
        }
    )
    private val targets = ConcurrentHashMap<String, String>()
    private val resolved = ConcurrentHashMap<String, String>()
    val stats = ConcurrentHashMap<String, Stats>()
    private val seq = AtomicInteger()

    // Размер залога начала файла, 4МБ.
    private const val HEAD_CAP = 4 shl 20

    // Начало файла, накопленное в памяти, вместе с общим размером и типом.
    class Head {
        val buf = ByteArray(HEAD_CAP)
        @Volatile var len = 0
        @Volatile var total = -1L
        @Volatile var type: String? = null
        @Synchronized fun append(at: Long, b: ByteArray, n: Int) {
            if (at != len.toLong()) return
            val c = min(n, buf.size - len); if (c <= 0) return
            System.arraycopy(b, 0, buf, len, c); len += c
        }
    }

    fun head(origin: String) = synchronized(heads) { heads.getOrPut(origin) { Head() } }

    @Synchronized fun url(origin: String): String {
        val sock = server ?: ServerSocket(0, 8, InetAddress.getByName("")).also { server = it }
            .also { ss -> thread(isDaemon = true, name = "vod-proxy") { while (true) {
                val c = runCatching { ss.accept() }.getOrNull() ?: return@thread
                thread(isDaemon = true) { serve(c) }
            } } }
        val id = seq.incrementAndGet().toString()
        targets[id] = origin; stats[id] = Stats()
        val ext = origin.substringAfterLast('.', "").substringBefore('?').take(5)
        return "http://127.0.0.1:${sock.localPort}$id.$ext"
    }

    // Заранее наполняет залог началом файла, чтобы serve мог отдать его из памяти.
    fun prewarm(origin: String) {
        thread(isDaemon = true) {
            runCatching {
                val h = head(origin); var pos = h.len.toLong(); if (pos >= 1 shl 20) return@thread
                val c = open(origin, pos, HEAD_CAP - 1L, fresh = true) ?: return@thread
                try {
                    if (h.total < 0) { val cr = c.getHeaderField("Content-Range"); val cl = c.contentLengthLong
                        val t = ProxyModel.total(cr, cl, pos)
                        h.total = if (c.responseCode == 206) t else -1
                    }
                    h.type = c.contentType
                    val ins = c.inputStream; val b = ByteArray(64 shl 10)
                    // Appends at this stream's own offset: append drops bytes not at the head's end.
                    while (h.len < HEAD_CAP) { val n = ins.read(b); if (n <= 0) break; h.append(pos, b, n); pos += n }
                } finally { c.disconnect() }
            }
        }
    }

    // Статистика по локальному адресу, выданному url().
    fun statsFor(local: String?): Stats? {
        if (local == null) return null
        val id = local.substringAfter("", "").substringBefore('.')
        return stats[id]
    }

    private fun serve(c: Socket) {
        c.use { serveOn(it) }
    }

    private fun serveOn(c: Socket) {
        val ins = BufferedInputStream(c.getInputStream())
        val first = line(ins) ?: return
        val h = HashMap<String, String>()
        while (true) { val l = line(ins) ?: break; if (l.isEmpty()) break
            val i = l.indexOf(':'); if (i > 0) h[l.substring(0, i).trim().lowercase()] = l.substring(i + 1).trim() }
        val parts = first.split(*charArrayOf())
        val id = parts.getOrNull(1)?.substringAfter("", "")?.substringBefore('.') ?: ""
        val src = targets[id]
        val out = c.getOutputStream()
        if (src == null) { respond(out, "404 Not Found", emptyMap()); return }
        val st = stats[id]!!; val isHead = parts[0] == "HEAD"
        val (rs, reqEnd) = ProxyModel.range(h["range"])
        // This request's number: a newer request for the same id owns the stats' finished and buffered.
        val req = st.requests.incrementAndGet()

        val head = head(src)
        val headLen = head.len
        // Начало запроса лежит в залоге: отдаём его из памяти, а источник открываем сразу с позиции headLen.
        val needed = (head.total > 0) &&
            (ProxyModel.headServe(rs, headLen) > 0) &&
            (reqEnd == null || reqEnd >= headLen)
        val upFrom = if (needed) headLen.toLong() else rs
        val opener = FutureTask(Callable { open(src, upFrom, reqEnd, false) ?: open(src, upFrom, reqEnd, true) })
        if (!isHead || !needed) thread(isDaemon = true) { opener.run() }
        val total: Long; val ctype: String
        if (needed) {
            total = head.total; ctype = head.type ?: "video/x-matroska"
        } else {
            val conn = opener.get()
                ?: run { st.failures.incrementAndGet(); respond(out, "502 Bad Gateway", emptyMap()); return }
            val cr = conn.getHeaderField("Content-Range"); val cl = conn.contentLengthLong
            total = ProxyModel.total(cr, cl, rs)
            ctype = conn.contentType ?: "video/x-matroska"
            // Размер и тип запоминаем только по запросу с начала файла.
            if (rs == 0L && total > 0) { head.total = total; head.type = ctype }
        }
        if (total > 0) st.total = total
        st.buffered.set(0); st.finished = false
        val end = reqEnd ?: (total - 1)

        val hd = linkedMapOf("Content-Type" to ctype, "Accept-Ranges" to "bytes", "Connection" to "close")
        val ranged = h.containsKey("range")
        if (total > 0) { hd["Content-Length"] = (end - rs + 1).toString()
            if (ranged) hd["Content-Range"] = "bytes $rs-$end/$total" }
        respond(out, if (ranged) "206 Partial Content" else "", hd)
        if (isHead) { if (opener.isDone) runCatching { opener.get()?.disconnect() }; return }

        if (needed) {
            st.fromHead = true
            st.firstByte()
            val count = headLen - rs.toInt()
            try { out.write(head.buf, rs.toInt(), count); out.flush() }
            catch (_: IOException) { runCatching { opener.get()?.disconnect() }; return }
            st.count(count)
            // ВЕСЬ файл уместился в залог: источник не нужен.
            if (total in 1..headLen) { st.finished = true; runCatching { opener.get()?.disconnect() }; return }
        }

        // Фоновый поток качает с источника в очередь, здесь очередь пишется в сокет.
        var upstream = opener.get() ?: run { st.failures.incrementAndGet(); return }
        val idle = 500L
        val q = ArrayBlockingQueue<ByteArray>(1536)
        val stop = AtomicBoolean(false)
        val eof = ByteArray(0)
        val writer = thread(isDaemon = true) {
            var pos = upFrom
            var ins = upstream.inputStream; var fail = 0
            try {
                while (!stop.get()) {
                    if (end >= 0 && pos > end) break
                    val buf = ByteArray(64 shl 10); val n = try { ins.read(buf) } catch (_: IOException) { -2 }
                    if (n > 0) {
                        st.firstByte(); head.append(pos, buf, n); val more = n.toLong(); pos += more; fail = 0
                        val payload = if (n == buf.size) buf else buf.copyOf(n)
                        st.count(n)
                        // Упёрлись в лимит опережения: ждём, пока плеер заберёт буфер.
                        if (st.buffered.get() >= st.aheadLimit) st.idle()
                        while (!stop.get() && st.buffered.get() >= st.aheadLimit) Thread.sleep(50)
                        while (!stop.get() && !q.offer(payload, idle, TimeUnit.MILLISECONDS)) { }
                        st.buffered.addAndGet(more)
                        continue
                    }
                    // Конец потока: размер неизвестен или файл отдан целиком.
                    if (n == -1 && (total < 0 || pos >= total)) break
                    // Обрыв или ошибка чтения: переподключаемся с текущей позиции.
                    runCatching { upstream.disconnect() }
                    val a = fail++; val wait = ProxyModel.retryDelay(a)
                    if (wait == null) { st.failures.incrementAndGet(); st.lastError = "gave_up"; break }
                    Thread.sleep(wait); if (stop.get()) break
                    st.reconnects.incrementAndGet()
                    val nc = open(src, pos, reqEnd, fresh = fail > 2) ?: continue
                    upstream = nc; ins = upstream.inputStream
                }
            } catch (_: Exception) {} finally {
                if (st.requests.get() == req) st.finished = true
                runCatching { upstream.disconnect() }
                try { q.put(eof) } catch (_: InterruptedException) {}
            }
        }
        try {
            while (true) {
                val b = q.take(); if (b === eof) break
                st.buffered.addAndGet(-b.size.toLong()); out.write(b)
            }
            out.flush()
        } catch (_: IOException) {
            stop.set(true); q.clear(); if (st.requests.get() == req) st.buffered.set(0)
            writer.interrupt()
            return
        } finally { stop.set(true); q.clear(); if (st.requests.get() == req) st.buffered.set(0); writer.interrupt() }
    }

    // Открывает источник с позиции from, сам проходит до 6 редиректов; конечный адрес кэшируется в resolved.
    // fresh=true начинает с исходного адреса, минуя кэш.
    fun open(origin: String, from: Long, end: Long?, fresh: Boolean): HttpURLConnection? {
        var url = if (fresh) origin else (resolved[origin] ?: origin)
        repeat(6) {
            val c = runCatching { (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false; connectTimeout = 8000; readTimeout = 15000
                setRequestProperty("User-Agent", "FenvoVia-Lite/${Session.appVersion}")
                DeviceId.cached()?.let { setRequestProperty("X-Device-Id", it) }
                setRequestProperty("Range", "bytes=$from-${end ?: ""}")
                setRequestProperty("Accept-Encoding", "identity")
            } }.getOrNull() ?: return null
            val code = runCatching { c.responseCode }.getOrDefault(-1)
            if (code in 300..399) { val loc = c.getHeaderField("Location"); c.disconnect()
                url = loc?.let { URL(URL(url), it).toString() } ?: return null; return@repeat }
            if (code != 200 && code != 206) {
                c.disconnect(); if (url != origin) resolved.remove(origin); return null }
            if (url != origin) resolved[origin] = url
            if (code == 200 && from > 0) { if (!runCatching { skipFully(c.inputStream, from) }.isSuccess)
                { c.disconnect(); return null } }
            return c
        }
        return null
    }
    private fun skipFully(ins: InputStream, n: Long) { var r = n; while (r > 0) {
        val s = ins.skip(r); if (s > 0) { r -= s; continue }; if (ins.read() < 0) throw IOException("eof"); r-- } }

    private fun respond(o: OutputStream, status: String, h: Map<String, String>) {
        val s = StringBuilder("HTTP/1.1 $status\r\n"); h.forEach { (k, v) -> s.append(k).append(": ").append(v).append("\r\n") }
        if (!h.containsKey("Content-Length") && !status.startsWith("2")) s.append("Content-Length: 0\r\n")
        s.append("\r\n")
        runCatching { o.write(s.toString().toByteArray()); o.flush() }
    }
    private fun line(i: InputStream): String? { val s = StringBuilder(); while (true)
        { val b = i.read(); if (b < 0) return if (s.isEmpty()) null else s.toString(); if (b == '\n'.code) return s.toString().trimEnd(*charArrayOf()); s.append(b.toChar()); if (s.length > 8192) return null } }
}
