/*
 * Loads remote images into ImageViews through an in-memory LRU cache of decoded bitmaps, an
 * on-disk cache of MD5-named files under cacheDir/img, and a two-thread pool that downloads and
 * decodes. init must run first; until it does, fetch returns null and views stay empty. The view's
 * tag holds the latest requested URL, and both the worker and the posted UI update check it before
 * acting.
 */
package com.fenvovia.lite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

object Images {
    private var dir: File? = null
    /**
     * Budget is one sixteenth of the max heap, counted in bitmap bytes via sizeOf.
     */
    private val mem = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 16).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val pool = Executors.newFixedThreadPool(2)

    fun init(c: Context) {
        if (dir != null) return
        dir = File(c.cacheDir, "img").apply { mkdirs() }
        // Trims the disk cache in the background against a 60 MiB limit.
        pool.execute { trim(dir!!, 60L shl 20) }
    }

    private fun trim(d: File, max: Long) {
        val fs = d.listFiles()?.sortedBy { it.lastModified() } ?: return
        var s = fs.sumOf { it.length() }
        for (f in fs) {
            // Deletes least recently modified files first until the total is at most max/2, e.g.
            // 40 MiB with max 60 MiB drops to 30 MiB or less.
            if (s <= max / 2) break
            s -= f.length()
            f.delete()
        }
    }

    private fun key(url: String): String =
        MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun load(iv: ImageView, url: String?, px: Int, alpha: Boolean = true) {
        iv.tag = url
        iv.setImageDrawable(null)
        if (url.isNullOrBlank() || !url.startsWith("http")) return
        // The size is part of the key because one URL decoded at different px gives different
        // bitmaps.
        val mk = "$px:$url"
        mem[mk]?.let { iv.setImageBitmap(it); return }
        pool.execute {
            if (iv.tag != url) return@execute
            // Any exception while downloading or decoding leaves the view empty.
            val bmp = runCatching { fetch(url, px, alpha) }.getOrNull() ?: return@execute
            mem.put(mk, bmp)
            iv.post { if (iv.tag == url) iv.setImageBitmap(bmp) }
        }
    }

    private fun fetch(url: String, px: Int, alpha: Boolean): Bitmap? {
        val d = dir ?: return null
        val f = File(d, key(url))
        // A zero-length file counts as not cached.
        if (!f.exists() || f.length() == 0L) {
            val con = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 8000; instanceFollowRedirects = true
            }
            try {
                if (con.responseCode != 200) return null
                if (con.contentLength > 3_000_000) return null
                // Downloads to a .part file and renames it, so an interrupted copy never sits
                // under the final name.
                val tmp = File(d, f.name + ".part")
                con.inputStream.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
                tmp.renameTo(f)
            } finally {
                con.disconnect()
            }
        } else {
            // Refreshing the timestamp keeps the file from being trimmed early.
            f.setLastModified(System.currentTimeMillis())
        }
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, opt)
        var s = 1
        // Doubles while the halved width stays at least px and the halved height at least px/2,
        // e.g. 1600x900 at px 400 gives s=4, about 400x225.
        while (opt.outWidth / (s * 2) >= px && opt.outHeight / (s * 2) >= px / 2) s *= 2
        return BitmapFactory.decodeFile(
            f.path, BitmapFactory.Options().apply {
                inSampleSize = s
                // RGB_565 uses half the bytes but drops transparency.
                inPreferredConfig = if (alpha) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            }
        )
    }
}
