/*
 * Lets a TV sign in either by showing a short code and QR image that a phone approves, or by
 * typing a username and password. onCreate builds the screen and calls start, which fetches a code
 * on a background thread. On success it schedules poll on the main-thread handler, which keeps
 * rescheduling itself until the server reports paired, expired or an error; expiry and errors lead
 * back to start. Both the polling and login paths end in finishPaired, which saves the session and
 * opens HomeActivity. The stopped flag and the current pairCode are checked on the UI thread so
 * that late replies for a closed screen or a replaced code are ignored.
 */
package com.fenvovia.lite

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.concurrent.thread
import org.json.JSONObject

class PairActivity : Activity() {
    private lateinit var code: TextView
    /**
     * Wall-clock deadline in milliseconds for the current code; poll calls start once it passes.
     */
    private var expiresAt = 0L
    private lateinit var qr: ImageView
    private lateinit var status: TextView
    /**
     * Set by finishPaired and onDestroy; start's reply handler and poll check it before touching
     * the UI or rescheduling.
     */
    private var stopped = false
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The code currently shown; poll compares its captured copy against this to drop replies for a
     * replaced code.
     */
    private var pairCode = ""
    private var secret = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If versionName is null, the existing Session.appVersion is kept.
        Session.appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: Session.appVersion

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BG)
        }
        root.addView(Ui.header(this, "Pair this device"))

        val body = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(context, 40), 0, Ui.dp(context, 40), 0)
        }

        val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        left.addView(Ui.text(this, "1. On your phone open activate.tvpair.example/tv", 18f).apply { isSingleLine = false })
        left.addView(Ui.text(this, "   or scan the code, or open My account → Pair a TV", 16f, Ui.MUTED).apply { isSingleLine = false })
        left.addView(Ui.text(this, "2. Enter this code:", 18f).apply { setPadding(0, Ui.dp(context, 18), 0, Ui.dp(context, 6)) })
        // Dots stay until the server sends a code; compact screens get a smaller font.
        code = Ui.text(this, "······", if (Screen.compact(this)) 38f else 54f, Ui.GOLD, true).apply {
            letterSpacing = 0.25f
        }
        left.addView(code)
        status = Ui.text(this, "Getting a code…", 15f, Ui.MUTED).apply {
            isSingleLine = false
            setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 18))
        }
        left.addView(status)
        val credentials = Button(this).apply {
            text = "Sign in with username and password instead"
            isAllCaps = false
            setTextColor(Ui.TEXT)
            Ui.card(this)
            setPadding(Ui.dp(context, 18), Ui.dp(context, 10), Ui.dp(context, 18), Ui.dp(context, 10))
            setOnClickListener { askCredentials() }
        }
        left.addView(credentials, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        body.addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        qr = ImageView(this).apply {
            setBackgroundColor(Color.WHITE)
            setPadding(Ui.dp(context, 10), Ui.dp(context, 10), Ui.dp(context, 10), Ui.dp(context, 10))
        }
        // The view is 160 or 240 dp square, while the bitmap is drawn at 220 dp and scaled to fit.
        body.addView(qr, LinearLayout.LayoutParams(Ui.dp(this, if (Screen.compact(this)) 160 else 240), Ui.dp(this, if (Screen.compact(this)) 160 else 240)))

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(body)
        }
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Gives remote-control navigation an initial focus target.
        credentials.requestFocus()
        start()
    }

    private fun start() {
        status.text = "Getting a code…"
        thread {
            // Network failures become null here and are handled like a bad reply.
            val resp = runCatching {
                Api.request(Api.BASE + "/api/public/tv/pair/start", "POST", Session.deviceJson(this).toString())
            }.getOrNull()
            val json = resp?.let { runCatching { JSONObject(it.body) }.getOrNull() }
            runOnUiThread {
                // The screen may have closed while the request was running.
                if (stopped) return@runOnUiThread
                if (json == null || !json.optBoolean("ok")) {
                    status.text = json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "No connection. Retrying…"
                    // Retries every 5 seconds for as long as the screen is open, showing the
                    // server's error text when it sent one.
                    ui.postDelayed({ start() }, 5000)
                    return@runOnUiThread
                }
                pairCode = json.optString("code")
                secret = json.optString("deviceSecret")
                // expiresInS defaults to 600, so a reply without it gets a ten-minute deadline;
                // 300 would give now + 300000 ms.
                expiresAt = System.currentTimeMillis() + json.optLong("expiresInS", 600L) * 1000
                code.text = pairCode
                val qrUrl = json.optString("qrUrl").ifEmpty { "https://activate.tvpair.example/tv?code=$pairCode" }
                qr.setImageBitmap(qrBitmap(qrUrl, Ui.dp(this, 220)))
                status.text = "Waiting for approval…"
                // The first poll runs 3 seconds after the code appears.
                ui.postDelayed(poll, 3000)
            }
        }
    }

    private fun askCredentials() {
        // A blank username cancels the prompt; the username is trimmed, but the password is passed
        // on unchanged.
        RemoteKeyboard(this, "Username", "", false) { user ->
            if (user.isBlank()) return@RemoteKeyboard
            RemoteKeyboard(this, "Password", "", true) { pass ->
                login(user.trim(), pass)
            }.show()
        }.show()
    }

    /**
     * Makes one attempt with no retry; on failure only the status text changes, and pairing keeps
     * running alongside.
     */
    private fun login(user: String, pass: String) {
        status.text = "Signing in…"
        thread {
            val body = Session.deviceJson(this).put("username", user).put("password", pass).toString()
            val json = runCatching {
                JSONObject(Api.request(Api.BASE + "/api/public/tv/login", "POST", body).body)
            }.getOrNull()
            runOnUiThread {
                // The screen may have closed, or pairing finished, while the request was running.
                if (stopped) return@runOnUiThread
                if (json == null || !json.optBoolean("ok")) {
                    status.text = json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "Could not sign in. Check the connection."
                    return@runOnUiThread
                }
                finishPaired(json.optString("deviceToken"), json.optJSONObject("config"))
            }
        }
    }

    // Polls the server until the current code is approved, expires or is rejected.
    private val poll: Runnable = object : Runnable {
        override fun run() {
            if (stopped) return
            // Once past the deadline, a new code is requested instead of polling the stale one.
            if (System.currentTimeMillis() > expiresAt) {
                start()
                return
            }
            // The code and secret are captured before the thread starts so the reply can be
            // matched to the code it was sent for.
            val c = pairCode
            val sec = secret
            thread {
                val body = JSONObject().put("code", c).put("deviceSecret", sec).toString()
                val json = runCatching {
                    JSONObject(Api.request(Api.BASE + "/api/public/tv/pair/poll", "POST", body).body)
                }.getOrNull()
                runOnUiThread {
                    // If start has replaced the code meanwhile, this reply is dropped and its poll
                    // chain ends; the new code schedules its own poll.
                    if (stopped || c != pairCode) return@runOnUiThread
                    // A null reply retries after 4 s, "paired" finishes, "expired" restarts, any
                    // other ok reply polls again after 3 s, and anything else shows the error and
                    // restarts after 4 s.
                    when {
                        json == null -> ui.postDelayed(poll, 4000)
                        json.optString("status") == "paired" -> finishPaired(json.optString("deviceToken"), json.optJSONObject("config"))
                        json.optString("status") == "expired" -> start()
                        json.optBoolean("ok") -> ui.postDelayed(poll, 3000)
                        else -> {
                            status.text = json.optString("error", "Pairing failed")
                            ui.postDelayed({ start() }, 4000)
                        }
                    }
                }
            }
        }
    }

    private fun finishPaired(token: String, config: JSONObject?) {
        // A null model means the reply lacked usable config, so pairing starts over after 3
        // seconds.
        val model = SessionModel.fromConfig(token, config)
        if (model == null) {
            status.text = "Paired, but the line details are missing. Retrying…"
            ui.postDelayed({ start() }, 3000)
            return
        }
        Session.save(this, model)
        CatalogStore.clear(this)
        // Set before HomeActivity launches, so poll callbacks still in flight are ignored.
        stopped = true
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to pairing.
        startActivity(Intent(this, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    override fun onDestroy() {
        stopped = true
        // Drops pending start and poll posts; threads already running still post back, but their
        // handlers check stopped.
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun qrBitmap(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size)
        for (i in pixels.indices) {
            // Pixels are row-major: i % size is the column and i / size is the row, so with size
            // 220, i = 441 is x = 1, y = 2.
            pixels[i] = if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE
        }
        // RGB_565 is enough because only black and white are written.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
    }
}
