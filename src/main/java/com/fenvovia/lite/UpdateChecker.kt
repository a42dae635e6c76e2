/*
 * Runs the update query on a worker thread, parses the reply with UpdateModel.parse and returns to
 * the UI thread to offer the update. Accepting it calls download, which streams the APK into the
 * cache while hashing it, and then install. The showing flag keeps only one check or prompt
 * pending at a time.
 */
package com.fenvovia.lite

import android.app.Activity
import android.os.Build

// Asks the server whether a newer build exists, downloads the APK, checks its
// SHA-256 when one is given and opens it in the system package installer.
class UpdateChecker(private val a: Activity) {
    /**
     * Set before the worker starts. It is cleared only when no update is offered or when the
     * prompt is dismissed, so calls to check in between do nothing.
     */
    private var showing = false

    fun check() {
        if (showing) return
        showing = true
        Thread {
            val info = runCatching {
                val v = a.packageManager.getPackageInfo(a.packageName, 0).versionName ?: "0.0.0"
                val uid = DeviceId.get(a)
                val c = java.net.URL("$BASE/api/public/tv/update?platform=android_lite" +
                    "&appVersion=${android.net.Uri.encode(v)}" +
                    "&deviceUid=${android.net.Uri.encode(uid)}")
                    .openConnection() as java.net.HttpURLConnection
                // HttpURLConnection throws on timeout and on error statuses when inputStream is
                // read. runCatching turns any such failure into null.
                c.setConnectTimeout(8000); c.setReadTimeout(8000)
                UpdateModel.parse(c.inputStream.bufferedReader().use { it.readText() })
            }.getOrNull()
            a.runOnUiThread {
                // A closing activity gets no dialog. Resetting the flag here lets a later check
                // run again.
                if (info == null || a.isFinishing) { showing = false; return@runOnUiThread }
                ask(info)
            }
        }.start()
    }

    private fun ask(info: UpdateInfo) {
        val b = android.app.AlertDialog.Builder(a)
            .setTitle("Update available: ${info.version}")
            .setMessage(if (info.mandatory) "This update is required to keep watching." else "A new version of Vista TV Mini is ready.")
            .setPositiveButton("Update now") { _, _ -> download(info) }
            .setCancelable(!info.mandatory)
        // A mandatory update is not cancelable and has no Later button, so Update now is the only
        // way to close the prompt.
        if (!info.mandatory) b.setNegativeButton("Later", null)
        b.setOnDismissListener { showing = false }
        b.show()
    }

    private fun download(info: UpdateInfo) {
        val d = android.app.AlertDialog.Builder(a)
            .setMessage("Downloading update…").setCancelable(false).show()
        Thread {
            val apk = runCatching {
                val dir = java.io.File(a.cacheDir, "updates")
                dir.mkdirs()
                val out = java.io.File(dir, "lite.apk")
                val md = java.security.MessageDigest.getInstance("SHA-256")
                val c = java.net.URL(info.url).openConnection() as java.net.HttpURLConnection
                c.inputStream.use { ins -> out.outputStream().use { fos ->
                    val buf = ByteArray(65536); var n: Int
                    // read returns -1 at end of stream. Each chunk is hashed and written in the
                    // same pass, so the digest covers exactly the bytes saved.
                    while (ins.read(buf).also { n = it } >= 0) { md.update(buf, 0, n); fos.write(buf, 0, n) }
                } }
                // "%02x" gives two lowercase digits per byte; for example, 0x0A becomes "0a". The
                // comparison below ignores case.
                val got = md.digest().joinToString("") { "%02x".format(it) }
                // When no hash was supplied, this check is skipped. A mismatch throws, and the
                // user gets the retry dialog.
                if (info.sha256 != null && !got.equals(info.sha256, true)) error("checksum")
                out
            }.getOrNull()
            a.runOnUiThread {
                d.dismiss()
                if (apk == null) {
                    android.app.AlertDialog.Builder(a)
                        .setMessage("The update could not be downloaded. Try again.")
                        .setPositiveButton("Retry") { _, _ -> download(info) }
                        .setCancelable(!info.mandatory).show()
                } else install(apk)
            }
        }.start()
    }

    private fun install(apk: java.io.File) {
        // On API 26 and later, this only opens the settings screen and returns. The APK stays in
        // the cache.
        if (Build.VERSION.SDK_INT >= 26 && !a.packageManager.canRequestPackageInstalls()) {
            a.startActivity(android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                android.net.Uri.parse("package:${a.packageName}")))
            return
        }
        val uri = if (Build.VERSION.SDK_INT >= 24) androidx.core.content.FileProvider
            .getUriForFile(a, "${a.packageName}.updates", apk)
            else android.net.Uri.fromFile(apk)
        a.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    companion object { var BASE = "https://vistatv.example" }
}
