/*
 * Plays the current PlayQueue entry by giving LitePlayer a local VodProxy URL on a full-screen
 * SurfaceView, with a subtitle line, a status line, a top bar and a transport bar laid over it,
 * all built in code. onCreate builds the views and wires the player callbacks, then start() opens
 * the entry, offering to resume when the saved position is past 30 s. A one-second tick keeps the
 * seek row current, saves the position and prewarms the next entry. Health counters are reset in
 * start(), filled by the buffering, retry and first-picture callbacks, joined with
 * VodProxy.statsFor(localUrl), and posted by report() as JSON on a background thread. Key, touch
 * and seek-bar input all lead into seekBy, togglePause, next and showBar/hideBar, and menuOpen and
 * dragging keep the bar from hiding.
 */
package com.fenvovia.lite

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Movies/Series player: plays the PlayQueue through the local VodProxy,
 * with a top bar, a transport bar, track menus and playback health reports.
 *
 * Keys: play/pause/space toggle pause, media next/previous change episode,
 * rewind/fast-forward seek, the audio-track key and the captions key open
 * their menus, MENU and INFO show the bar. With the bar hidden, left/right
 * seek and OK/up/down show the bar; with the bar shown, Back hides it.
 */
class VodPlayerActivity : Activity() {
    internal lateinit var player: LitePlayer
    private lateinit var root: FrameLayout
    private lateinit var surface: SurfaceView
    internal lateinit var subs: TextView
    private lateinit var status: TextView
    private lateinit var top: LinearLayout
    private lateinit var title: TextView
    private lateinit var bar: LinearLayout
    private lateinit var seek: SeekBar
    private lateinit var posText: TextView
    private lateinit var durText: TextView
    private lateinit var playBtn: ImageView
    private lateinit var prevBtn: ImageView
    private lateinit var nextBtn: ImageView

    /**
     * Every delayed job (tick, hide, commitSeek, holdCheck, status timeouts) is posted to this
     * main-thread handler, so onDestroy can drop all of them with one
     * removeCallbacksAndMessages(null).
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Index into Fit.NAMES for the picture size. It is stored as "aspect" in the "player" prefs
     * and passed to Fit.size by place().
     */
    private var aspect = Fit.FIT
    /**
     * True while the resume prompt or a choose() dialog is up; the hide runnable passes it to
     * PlayerModel.autoHide.
     */
    private var menuOpen = false
    /**
     * Set between onStartTrackingTouch and onStopTrackingTouch. While it is set, progress changes
     * only move the label and the tick leaves the seek row alone.
     */
    private var dragging = false
    /**
     * Counts tick runs; every tenth run saves the position while playing.
     */
    private var ticks = 0

    // -- playback health counters --
    private var openedAt = 0L
    /**
     * elapsedRealtime of the current file's first picture, 0 until it shows. onBuffering passes it
     * to ProxyModel.holdAllowed.
     */
    private var pictureAt = 0L
    /**
     * Ended stalls and their total held time for the current file; stallAt is the start of the
     * stall in progress, 0 when none.
     */
    private var stalls = 0
    private var stallMs = 0L
    private var stallAt = 0L
    /**
     * Counts the player's retry callbacks for this file, so the first-picture report is labelled
     * "retry" rather than "open".
     */
    private var retries = 0
    /**
     * Open-to-prepared time in ms, -1 until afterPrepared records it; startDetail reports it as
     * prep=.
     */
    private var preparedMs = -1L
    /**
     * Keeps the next entry from being prewarmed more than once per file.
     */
    private var nextWarmed = false
    /**
     * Reason from the last quiet "start" report, appended to later "start" reports.
     */
    private var lastAudioNote: String? = null
    /**
     * Proxy URL of the current file, used as the key for every VodProxy.statsFor lookup.
     */
    private var localUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // With an empty queue the activity ends before any view or the player exists, which is why
        // onDestroy checks ::player.isInitialized.
        if (PlayQueue.entries.isEmpty()) { finish(); return }
        aspect = prefs().getInt("aspect", Fit.FIT)

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        surface = SurfaceView(this)
        root.addView(surface, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        // Gestures: single tap toggles the bar; double tap on the left/right
        // third seeks, in the middle toggles pause.
        val gest = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector receive the rest of the gesture, so
            // single and double taps are recognised.
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { toggleBar(); return true }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // coerceAtLeast(1) keeps the thirds defined before layout. At width 1920, x below
                // 640 rewinds, x above 1280 goes forward and anything between toggles pause.
                val w = root.width.coerceAtLeast(1)
                when {
                    e.x < w / 3f -> seekBy(-SeekModel.back(0))
                    e.x > 2 * w / 3f -> seekBy(SeekModel.forward(0))
                    else -> togglePause()
                }
                return true
            }
        })
        // The detector's return value decides whether the root consumes the touch.
        root.setOnTouchListener { _, ev -> gest.onTouchEvent(ev) }

        // Subtitles
        subs = Ui.text(this, "", 24f, Color.WHITE).apply {
            // Multi-line, centred text with a black shadow keeps subtitles readable over bright
            // video.
            setSingleLine(false); gravity = Gravity.CENTER
            setShadowLayer(5f, 0f, 0f, Color.BLACK)
        }
        root.addView(subs, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            // Subtitles sit 40 dp above the bottom edge, inside the area the bottom bar covers
            // when it is shown.
            bottomMargin = dp(40); leftMargin = dp(24); rightMargin = dp(24)
        })

        // Status line (loading / reconnecting / errors)
        status = Ui.text(this, "Loading…", 18f, Ui.MUTED).apply {
            gravity = Gravity.CENTER; setSingleLine(false)
        }
        root.addView(status, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Top bar: back + title
        top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0x99000000.toInt())
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }
        top.addView(iconButton(R.drawable.ic_back, "Back") { finish() })
        // Compact screens get a smaller title.
        title = Ui.text(this, "", if (Screen.compact(this)) 15f else 19f, Ui.TEXT, true).apply {
            setPadding(dp(14), 0, 0, 0)
        }
        // Zero width with weight 1 lets the title take all the room to the right of the back
        // button.
        top.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(top, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        // Bottom bar: seek row above the button row
        bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xB0000000.toInt())
            setPadding(dp(12), dp(4), dp(12), dp(8))
        }
        // Seek row
        val seekRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        posText = Ui.text(this, "0:00", 14f)
        durText = Ui.text(this, "0:00", 14f)
        // With max 1000, progress is per-mille of the duration. At a duration of 3,600,000 ms,
        // progress 250 means 900,000 ms.
        seek = SeekBar(this).apply { max = 1000; isFocusable = true }
        ThinSeek.style(seek)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Converting to Long before multiplying prevents Int overflow: 7,200,000 ms ×
                    // 1000 is 7.2 billion, above the Int limit.
                    val ms = player.duration.toLong() * progress / 1000
                    posText.text = VodModel.clock((ms / 1000).toInt())
                    // During a touch drag only the label moves; the single seek happens on
                    // release. A user change outside a drag seeks at once.
                    if (!dragging) player.seekTo(ms.toInt())
                    showBar()
                }
            }
            override fun onStartTrackingTouch(sb: SeekBar) { dragging = true; showBar() }
            override fun onStopTrackingTouch(sb: SeekBar) {
                dragging = false
                // Release commits the final thumb position as a seek.
                player.seekTo((player.duration.toLong() * sb.progress / 1000).toInt())
                showBar()
            }
        })
        // The seek bar takes the remaining width between the position and duration labels.
        seekRow.addView(posText); seekRow.addView(seek, LinearLayout.LayoutParams(0, dp(32), 1f))
        seekRow.addView(durText)
        bar.addView(seekRow)
        // Button row — transport centered, settings on the right
        val buttons = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        prevBtn = iconButton(R.drawable.ic_prev, "Previous episode") { next(-1) }
        playBtn = iconButton(R.drawable.ic_pause, "Pause") { togglePause() }
        nextBtn = iconButton(R.drawable.ic_next, "Next episode") { next(1) }
        // This spacer and the one after the transport group have equal weights, so the transport
        // buttons sit centred between the left edge and the settings group.
        buttons.addView(Space(this), LinearLayout.LayoutParams(0, 1, 1f)) // left flex
        // Center: transport
        val center = listOf(prevBtn,
            iconButton(R.drawable.ic_rew, "Back 10 seconds") { seekBy(-SeekModel.back(0)) },
            playBtn,
            iconButton(R.drawable.ic_fwd, "Forward 30 seconds") { seekBy(SeekModel.forward(0)) },
            nextBtn)
        center.forEach { buttons.addView(it) }
        buttons.addView(Space(this), LinearLayout.LayoutParams(0, 1, 1f)) // right flex
        // Right: settings
        val settings = listOf(
            iconButton(R.drawable.ic_audio, "Audio") { audioMenu() },
            iconButton(R.drawable.ic_cc, "Subtitles") { subsMenu() },
            iconButton(R.drawable.ic_aspect, "Picture size") { pictureMenu() },
            iconButton(R.drawable.ic_speed, "Speed") { speedMenu() })
        settings.forEach { buttons.addView(it) }
        bar.addView(buttons)
        root.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)

        // The player exists only from here on; the callbacks below refer to it and to the views
        // built above.
        player = LitePlayer(surface, false).apply {
            // Stores the reported video size and refits the surface to it.
            onVideoSize = { w, h -> vw = w; vh = h; place() }
            // First picture: marks pictureAt, hides the status line and sends a "start" report
            // tagged "retry" if any retry happened, else "open", plus the proxy timings.
            onFirstPicture = { ms ->
                pictureAt = SystemClock.elapsedRealtime()
                status.visibility = View.GONE
                report("start", "ok", "${if (retries > 0) "retry" else "open"}${startDetail()}", ms)
            }
            // On prepare: hook up subtitles, reapply the chosen speed, restore remembered tracks,
            // then run afterPrepared. Because checkAudio runs after applyRemembered, it checks the
            // remembered audio track and may replace it.
            onPrepared = {
                // Subtitle text is set through runOnUiThread so the TextView is only touched on
                // the main thread. A null event clears the line through orEmpty().
                player.setOnTimedText(SubsTextCallback(this@VodPlayerActivity))
                setSpeed(speed)
                applyRemembered()
                updateButtons()
                afterPrepared()
            }
            // Buffering changes are also moved to the main thread before onBuffering reads the
            // shared hold state.
            onBuffering = { on -> runOnUiThread { onBuffering(on) } }
            // Each retry bumps the counter, shows the code on the status line and sends a
            // "recover" report.
            onRetry = { code ->
                retries++
                runOnUiThread { status.visibility = View.VISIBLE; status.text = "Reconnecting… ($code)" }
                report("recover", "ok", "retry_$code", 0L)
            }
            // Failures are only reported here; the user-visible message comes from setOnError.
            onFailed = { what, extra -> report("video_error", "error", "mp_${what}_$extra", 0L) }
            onError = {
                status.visibility = View.VISIBLE
                status.text = "This video could not be played.\nPress Back, or try again in a moment."
                showBar()
            }
            // At completion the saved position is set to 0 so the finished entry starts from the
            // beginning next time. next(1) then advances, or closes the player at the end of the
            // queue.
            onCompleted = {
                cur()?.let { Store.savePosition(this@VodPlayerActivity, it.key, 0) }
                next(1)
            }
        }
        // Every layout change, such as rotation or a window resize, refits the surface.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place() }
        start(resume = true)
        ui.post(tick)
    }

    /**
     * Last reported video size, 0 until known; Fit.size receives both.
     */
    private var vw = 0
    private var vh = 0

    private fun dp(v: Int) = Ui.dp(this, v)
    internal fun prefs() = getSharedPreferences("player", MODE_PRIVATE)
    /**
     * Null when the index is outside the queue.
     */
    private fun cur(): PlayQueue.Entry? = PlayQueue.entries.getOrNull(PlayQueue.index)
    /**
     * Only "series" is kept; any other recentKind, or no entry at all, is reported as "movie".
     */
    private fun kind() = if (cur()?.recentKind == "series") "series" else "movie"

    /**
     * Builds a focusable, clickable transport icon. Every click also restarts the bar's hide
     * timer.
     */
    private fun iconButton(res: Int, label: String, f: () -> Unit) =
        ImageView(this).apply {
            setImageResource(res); setColorFilter(Ui.TEXT); contentDescription = label
            isFocusable = true; isClickable = true
            background = StateListDrawable().apply {
                // A StateListDrawable uses the first state that matches, so focused wins over
                // pressed and the empty state set, added last, is the default.
                addState(intArrayOf(android.R.attr.state_focused),
                    Ui.shape(context, 0x33F5B400, Ui.GOLD, 2, 20))
                addState(intArrayOf(android.R.attr.state_pressed),
                    Ui.shape(context, 0x33F5B400, 0, 0, 20))
                addState(intArrayOf(), Ui.shape(context, Color.TRANSPARENT, 0, 0, 20))
            }
            val s = dp(if (Screen.compact(context)) 38 else 42)
            setPadding(dp(9), dp(9), dp(9), dp(9))
            layoutParams = LinearLayout.LayoutParams(s, s).apply { setMargins(dp(3), 0, dp(3), 0) }
            // Focus tints the icon gold so the selected button is visible on a remote.
            setOnFocusChangeListener { _, f -> setColorFilter(if (f) Ui.GOLD else Ui.TEXT) }
            setOnClickListener { f(); showBar() }
        }

    /**
     * Opens the current entry: resets the per-file state, records it as recent, builds the proxy
     * URL and either asks about resuming or plays from 0.
     */
    private fun start(resume: Boolean) {
        val entry = cur() ?: return
        title.text = entry.title
        status.visibility = View.VISIBLE; status.text = "Loading…"
        subs.text = ""
        // Health counters reset per file.
        pictureAt = 0L; preparedMs = -1L; openedAt = SystemClock.elapsedRealtime()
        stalls = 0; stallMs = 0L; stallAt = 0L; retries = 0; nextWarmed = false; heavyWarned = false
        // A seek still pending from the previous file is dropped.
        bitrateKbps = 0; holding = false; pendingSeek = -1
        Store.addRecent(this, entry.recentKind, entry.recentId)
        // The !! makes a null proxy URL throw here instead of reaching the player.
        val u = VodProxy.url(entry.url).also { localUrl = it }!!
        val saved = Store.position(this, entry.key)
        // Saved positions of 30,000 ms or less start from 0 without asking. With resume = false
        // the prompt is always skipped.
        if (resume && saved > 30_000) {
            // menuOpen keeps the bar from auto-hiding while the prompt is up; the dismiss listener
            // clears it.
            menuOpen = true
            AlertDialog.Builder(this).setTitle(entry.title)
                .setItems(arrayOf("Resume from ${VodModel.clock(saved / 1000)}", "Start over")) { _, i ->
                    player.play(u, if (i == 0) saved else 0)
                }
                .setOnCancelListener { player.play(u, saved) }
                .setOnDismissListener { menuOpen = false; showBar() }
                .show()
        } else player.play(u, 0)
        // Shows the bar so the new title and buttons are visible while the file loads.
        updateButtons(); showBar()
    }

    /**
     * Moves through the queue by dir (±1). Before switching, it saves the position and sends an
     * "end" report for the file being left, because start() resets the counters. Going past the
     * last entry closes the player; going before the first does nothing.
     */
    private fun next(dir: Int) {
        val n = PlayQueue.index + dir
        if (n in PlayQueue.entries.indices) {
            savePos(); report("end", "ok", summary(), 0L)
            PlayQueue.index = n; start(resume = true)
        } else if (dir > 0) finish()
    }

    private fun updateButtons() {
        // Single play/pause toggle: show pause while playing or still preparing,
        // play while paused. Prev/Next hidden at the ends of the queue.
        prevBtn.visibility = if (PlayQueue.index > 0) View.VISIBLE else View.GONE
        // Next is hidden on the last entry; Prev on the first.
        nextBtn.visibility = if (PlayQueue.index < PlayQueue.entries.size - 1) View.VISIBLE else View.GONE
        // Before prepare, isPlaying is false but the file is about to play, so pause is shown
        // until the player is prepared.
        val showPause = player.isPlaying || !player.prepared
        playBtn.setImageResource(if (showPause) R.drawable.ic_pause else R.drawable.ic_play)
        playBtn.contentDescription = if (showPause) "Pause" else "Play"
    }

    /**
     * The toggle runs first so updateButtons reads the new playing state.
     */
    private fun togglePause() { player.pauseToggle(); updateButtons(); showBar() }

    // Debounced seek: each press updates the bar at once, the player seeks
    // once 350 ms after the last press.
    private var pendingSeek = -1
    /**
     * -1 means no seek is pending. The commit resets it so the tick takes over the seek row again.
     */
    private val commitSeek = Runnable {
        if (pendingSeek >= 0) { player.seekTo(pendingSeek); pendingSeek = -1 }
    }
    /**
     * Repeated presses build on pendingSeek rather than the live position, so three quick presses
     * move three steps. Before the duration is known (0 or less) there is nothing to seek in.
     */
    private fun seekBy(deltaMs: Int) {
        val dur = player.duration
        if (dur <= 0) return
        val base = if (pendingSeek >= 0) pendingSeek else player.position
        pendingSeek = SeekModel.target(base, deltaMs, dur)
        // Setting progress in code reports fromUser = false, so the seek-bar listener does not
        // seek a second time.
        seek.progress = (pendingSeek.toLong() * 1000 / dur).toInt()
        posText.text = VodModel.clock(pendingSeek / 1000)
        // Removing and re-posting commitSeek restarts the 350 ms window on each press.
        showBar(); ui.removeCallbacks(commitSeek); ui.postDelayed(commitSeek, 350)
    }
    /**
     * Playback speed, kept across entries in this activity and reapplied on every prepare.
     */
    private var speed = 1f

    /**
     * Only positive positions are saved. Within the last 60 s, 0 is stored: for d = 2,700,000 and
     * p = 2,650,000, p exceeds 2,640,000, so the entry counts as finished.
     */
    private fun savePos() {
        val e = cur() ?: return; val p = player.position; val d = player.duration
        if (p > 0) Store.savePosition(this, e.key, if (d > 0 && p > d - 60_000) 0 else p)
    }

    // Once a second: refresh the seek row, save the position every 10 ticks
    // while playing, and prewarm the next queue entry in the last 90 seconds.
    private val tick = object : Runnable {
        override fun run() {
            val position = player.position
            val duration = player.duration
            // While dragging or while a seek is pending, the row keeps showing the target instead
            // of jumping back to the old position.
            if (duration > 0 && !dragging && pendingSeek < 0) {
                seek.progress = (position.toLong() * 1000 / duration).toInt()
                posText.text = VodModel.clock(position / 1000)
                durText.text = VodModel.clock(duration / 1000)
            }
            // The counter advances on every tick, so a save happens about every 10 s, but only on
            // ticks where playback is running.
            ticks++
            if (ticks % 10 == 0 && player.isPlaying) savePos()
            if (duration > 0) {
                val left = duration - position
                // For a duration of 3,000,000 ms and a position of 2,920,000 ms, 80,000 ms are
                // left, which is within 1..90,000, so the next entry is prewarmed. 0 ms left is
                // excluded.
                if (left in 1..90_000 && !nextWarmed) {
                    nextWarmed = true
                    PlayQueue.entries.getOrNull(PlayQueue.index + 1)?.let { VodProxy.prewarm(it.url) }
                }
            }
            // The tick re-posts itself and stops only when onDestroy clears the handler.
            ui.postDelayed(this, 1000)
        }
    }

    // -- measurement -------------------------------------------------------

    private fun startDetail(): String {
        // Empty when the proxy has no stats for this URL. Otherwise it adds first-byte time,
        // prepare time, request count and a 0/1 head flag.
        val c = VodProxy.statsFor(localUrl) ?: return ""
        return " fb=${c.firstByteMs} prep=$preparedMs req=${c.requests.get()} head=${if (c.fromHead) 1 else 0}"
    }

    // -- transport policy --------------------------------------------------

    private var bitrateKbps = 0
    /**
     * True while a buffering hold keeps playback paused; only holdCheck clears it once started.
     */
    private var holding = false
    /**
     * Limits the slow-connection warning to one per file.
     */
    private var heavyWarned = false

    /** Estimates the bitrate from the file size and duration, sizes the
     *  proxy read-ahead from it, then checks the audio track. */
    private fun afterPrepared() {
        // Recorded once per file: a later prepare after a retry keeps the first value because
        // preparedMs is no longer negative.
        if (preparedMs < 0) preparedMs = SystemClock.elapsedRealtime() - openedAt
        val c = VodProxy.statsFor(localUrl)
        // -1 marks an unknown size when the proxy has no stats.
        val total = c?.total ?: -1L
        bitrateKbps = ProxyModel.bitrateKbps(total, player.duration)
        // The read-ahead limit is set only when stats exist.
        c?.aheadLimit = ProxyModel.aheadBytes(bitrateKbps)
        checkAudio()
    }

    /** Notes the audio format; switches to a playable audio track when the
     *  chosen one can't be decoded, and says so plainly when none can. */
    private fun checkAudio() {
        // With no audio MIME types there is nothing to check, and lastAudioNote stays as it was.
        val mimes = player.audioMimes()
        if (mimes.isEmpty()) return
        val capsNote = AudioCaps.summary()
        val audios = player.tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
        // chosen is the position of the selected track in audios, or 0 if none matches. It is used
        // to index both mimes and audios.
        val chosen = audios.indexOfFirst { it.first == player.selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) }.coerceAtLeast(0)
        // Whether this box has a decoder for the audio MIME type.
        val pick = { mime: String ->
            when (mime) {
                "audio/eac3-joc" -> true
                "audio/eac3", "audio/ac3", "audio/eac3-jsc" -> try {
                    // Creating and releasing a decoder tests whether one exists; any exception
                    // counts as no decoder. eac3-joc and every other type are taken as playable
                    // without a test.
                    android.media.MediaCodec.createDecoderByType(mime).release(); true
                } catch (e: Exception) { false }
                else -> true
            }
        }
        // The result is chosen itself, another playable index, or a negative value when none is
        // playable.
        val playable = PlayerModel.firstPlayable(mimes, chosen, pick)
        val fmt = PlayerModel.formatName(mimes.getOrNull(chosen)) ?: "?"
        when {
            // A quiet report is not posted; its note rides along on the next "start" report.
            playable == chosen -> report("start", "ok", "audio_ok fmt=$fmt $capsNote", 0L, quiet = true)
            playable >= 0 -> {
                player.selectTrack(audios[playable].first)
                flash("This box can't play $fmt sound — switched to ${audios[playable].second}")
                report("audio_error", "ok", "unsupported fmt=$fmt switched $capsNote", 0L)
            }
            else -> {
                status.visibility = View.VISIBLE
                status.text = "This box can't play this movie's sound ($fmt).\nThe picture plays, but there is no audio decoder for it."
                // The message is hidden after 8 s only if playback is running at that moment;
                // otherwise it stays up.
                ui.postDelayed({ if (player.isPlaying) status.visibility = View.GONE }, 8000)
                report("audio_error", "error", "unsupported fmt=$fmt none_playable $capsNote", 0L)
            }
        }
    }

    /**
     * Shows a brief message and hides it after 4 s, but only if playback is running then.
     */
    private fun flash(t: String) {
        status.visibility = View.VISIBLE; status.text = t
        ui.postDelayed({ if (player.isPlaying) status.visibility = View.GONE }, 4000)
    }

    /**
     * Closes the open stall, if any, and adds it to the counters. Only stalls over 300 ms are
     * reported, though every one is counted.
     */
    private fun endStall() {
        if (stallAt == 0L) return
        val held = SystemClock.elapsedRealtime() - stallAt
        stallAt = 0; stalls++; stallMs += held
        status.visibility = View.GONE
        if (held > 300) report("stall", "ok", "buffering", held)
        val c = VodProxy.statsFor(localUrl)
        if (!heavyWarned && c != null &&
            ProxyModel.tooHeavy(c.throughputKbps, bitrateKbps)) {
            heavyWarned = true
            // Integer division rounds down: 4,800 kbps shows as 4 Mbit/s.
            flash("Your connection (${c.throughputKbps / 1000} Mbit/s) is slower than this version needs (${bitrateKbps / 1000} Mbit/s). Try the HD version if pauses continue.")
            report("slow", "ok", "too_heavy", 0L)
        }
    }

    /** Tracks stalls. Once a picture has shown and the bitrate is known,
     *  buffering starts a hold: playback stays paused until holdCheck finds
     *  enough buffered, the download finished, or 20 s passed. */
    private fun onBuffering(start: Boolean) {
        // A stall's start time is set only once, so repeated start events during one stall do not
        // reset it.
        if (start) {
            if (stallAt == 0L) stallAt = SystemClock.elapsedRealtime()
            status.visibility = View.VISIBLE; status.text = "Buffering…"
            // A hold needs a known bitrate and no hold already running; ProxyModel.holdAllowed
            // decides based on whether a picture has shown and how long ago.
            if (bitrateKbps > 0 && !holding &&
                ProxyModel.holdAllowed(pictureAt > 0,
                    SystemClock.elapsedRealtime() - pictureAt)) {
                holding = true
                ui.postDelayed(holdCheck, 250)
            }
        } else if (holding) {
            // When the player stops buffering during a hold, it is paused again so playback does
            // not resume on a thin buffer.
            player.pauseQuiet() // resumed by holdCheck
        } else endStall()
    }

    /**
     * Polls every 250 ms during a hold. It releases when stats are missing, the download has
     * finished, ProxyModel.resumeReady accepts the buffered bytes, or 20 s have passed since the
     * stall began.
     */
    private val holdCheck = object : Runnable {
        override fun run() {
            val c = VodProxy.statsFor(localUrl)
            val held = SystemClock.elapsedRealtime() - stallAt
            // hideBar or a new file may have cleared holding; a late run then does nothing.
            if (!holding) return // hold already released
            if (c == null || c.finished ||
                ProxyModel.resumeReady(c.buffered.get(), bitrateKbps) || held > 20_000) {
                holding = false
                player.resumeQuiet()
                // Resuming first and then closing the stall records the full held time, including
                // the hold.
                endStall()
            } else {
                status.text = "Buffering… ${c.throughputKbps / 1000} Mbit/s"
                ui.postDelayed(this, 250)
            }
        }
    }

    /**
     * Counters for the "end" report; proxy counts read as 0 when there are no stats.
     */
    private fun summary(): String {
        val c = VodProxy.statsFor(localUrl)
        return "stalls=$stalls stallMs=$stallMs retries=$retries " +
            "reconnects=${c?.reconnects?.get() ?: 0} upstreamFail=${c?.failures?.get() ?: 0}"
    }

    /** Posts a playback event on a background thread, with the bytes the
     *  proxy moved. A quiet "start" report is not posted: its reason is kept
     *  and added to the next "start" report. */
    private fun report(eventType: String, outcome: String, reason: String, ms: Long,
                       quiet: Boolean = false) {
        // Without a current entry nothing is reported, including quiet notes.
        val entry = cur() ?: return
        val kind = kind()
        if (quiet && eventType == "start") { lastAudioNote = reason; return }
        val c = VodProxy.statsFor(localUrl)
        val finalReason = if (eventType == "start")
            reason + (lastAudioNote?.let { " $it" } ?: "") else reason
        // Values are captured on the calling thread before the background thread builds the body,
        // so later changes to the fields do not leak into this event.
        val br = bitrateKbps
        val throughput = c?.throughputKbps ?: 0
        val bytes = c?.downloaded?.get() ?: 0L
        // runCatching swallows any failure in building or posting, so a failed report never
        // reaches the player.
        thread {
            runCatching {
                val body = JSONObject()
                    .put("eventType", eventType).put("outcome", outcome)
                    .put("reason", finalReason.take(200)).put("kind", kind)
                    .put("bytes", bytes.coerceIn(0, 10_000_000_000L))
                if (br > 0) body.put("bitrateKbps", br.coerceAtMost(200_000))
                // Stream id, name and durationMs are sent only when a throughput figure exists.
                if (throughput > 0) {
                    body.put("throughputKbps", throughput)
                        .put("streamId", entry.recentId.toString())
                        .put("streamName", entry.title.take(180))
                        .put("durationMs", ms.coerceIn(0, 86_400_000L))
                }
                if (eventType == "start") {
                    // For "start" events, ms is the time to first picture, capped at 120,000. The
                    // proxy's first-byte time is added only when it is 0 or more.
                    body.put("ttffMs", ms.coerceIn(0, 120_000))
                    c?.firstByteMs?.takeIf { it >= 0 }
                        ?.let { body.put("firstByteMs", it.coerceAtMost(120_000)) }
                }
                val data = JSONObject().put("appVersion", Session.appVersion)
                    .put("playerEngine", "android-mediaplayer")
                    .put("events", JSONArray().put(body))
                // Each post carries one event, wrapped with the app version and the engine name.
                Api.tv(applicationContext, "/event", "POST", data.toString())
            }
        }
    }

    // -- bar / menus -------------------------------------------------------

    private fun barVisible() = bar.visibility == View.VISIBLE
    /**
     * Every call restarts the 5 s auto-hide countdown and refreshes the buttons.
     */
    private fun showBar() {
        bar.visibility = View.VISIBLE; top.visibility = View.VISIBLE; updateButtons()
        ui.removeCallbacks(hide); ui.postDelayed(hide, PlayerModel.HIDE_AFTER_MS)
    }
    private fun hideBar() {
        bar.visibility = View.GONE; top.visibility = View.GONE
        // Moving focus to the root keeps a hidden button from holding focus.
        ui.removeCallbacks(hide); root.requestFocus()
    }
    private fun toggleBar() {
        // When the bar is shown by toggling, the play button takes focus so the remote can act on
        // it at once.
        if (PlayerModel.toggleBar(barVisible())) { showBar(); playBtn.requestFocus() } else hideBar()
    }

    /**
     * Hides the bar only when PlayerModel.autoHide allows it and no drag is active. Otherwise it
     * checks again every 5 s while the bar is shown.
     */
    private val hide = object : Runnable {
        override fun run() {
            if (PlayerModel.autoHide(player.isPlaying, menuOpen) && !dragging) hideBar()
            else if (barVisible()) ui.postDelayed(this, PlayerModel.HIDE_AFTER_MS)
        }
    }

    /**
     * Skipped before the first layout. New params are set only when the size changed, so the
     * layout listener that calls this does not loop.
     */
    private fun place() {
        if (root.width == 0) return
        val (w, h) = Fit.size(root.width, root.height, vw, vh, aspect)
        val lp = surface.layoutParams as FrameLayout.LayoutParams
        if (lp.width != w || lp.height != h)
            surface.layoutParams = FrameLayout.LayoutParams(w, h, Gravity.CENTER)
    }

    /**
     * Choosing an item applies it and closes the dialog. Any dismissal clears menuOpen and
     * restarts the bar timer.
     */
    private fun choose(t: String, items: List<String>, current: Int, f: (Int) -> Unit) {
        menuOpen = true
        AlertDialog.Builder(this).setTitle(t)
            .setSingleChoiceItems(items.toTypedArray(), current) { d, i -> f(i); d.dismiss() }
            .setOnDismissListener { menuOpen = false; showBar() }
            .show()
    }

    private fun audioMenu() {
        val a = player.tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
        // With no audio tracks, a 2 s notice replaces the menu.
        if (a.isEmpty()) {
            status.visibility = View.VISIBLE; status.text = "No other audio in this video"
            ui.postDelayed({ if (player.isPlaying) status.visibility = View.GONE }, 2000); return
        }
        val cur = player.selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
        // If no track matches the selected one, the index is -1 and no item is checked.
        choose("Audio", a.map { it.second }, a.indexOfFirst { it.first == cur }) { i ->
            player.selectTrack(a[i].first)
            prefs().edit().putString("audio", a[i].second).apply()
        }
    }

    private fun subsMenu() {
        val s = player.tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
        // Takes the larger of the two selected indexes, so either subtitle type can match the
        // list.
        val cur = maxOf(player.selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT),
            player.selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE))
        // The list is shifted by one for "Off": a match at s[2] checks item 3, and no match checks
        // "Off".
        val idx = s.indexOfFirst { it.first == cur }.let { if (it >= 0) it + 1 else 0 } // 0 = Off
        choose("Subtitles", listOf("Off") + s.map { it.second }, idx, SubsMenuChoice(s, this))
    }

    /**
     * The choice is saved and the surface refitted at once.
     */
    private fun pictureMenu() =
        choose("Picture size", Fit.NAMES, aspect) { aspect = it; prefs().edit().putInt("aspect", it).apply(); place() }

    private fun speedMenu() {
        val sp = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
        // indexOf gives -1 when the speed is not in the list, leaving nothing checked.
        choose("Speed", sp.map { "${it}x" }, sp.indexOf(speed)) { speed = sp[it]; player.setSpeed(speed) }
    }

    /**
     * Restores tracks by label: the first audio track, then the first timed-text track, whose
     * label equals the stored one. A stored "off" or a missing label changes nothing.
     */
    private fun applyRemembered() {
        prefs().getString("audio", null)?.let { lang ->
            player.tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO).firstOrNull { it.second == lang }?.let { player.selectTrack(it.first) }
        }
        prefs().getString("subs", null)?.takeIf { it != "off" }?.let { lang ->
            player.tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT).firstOrNull { it.second == lang }?.let { player.selectTrack(it.first) }
        }
    }

    // -- remote ------------------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both key-down and key-up pass through here; handled keys return true for both halves so
        // nothing else acts on them.
        val down = event.action == KeyEvent.ACTION_DOWN
        val code = event.keyCode
        fun types(vararg keys: Int) = code in keys
        when {
            // Media keys work whether or not the bar is showing.
            types(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                  KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_SPACE) -> {
                // repeatCount 0 means holding the key toggles only once.
                if (down && event.repeatCount == 0) togglePause()
                return true
            }
            types(KeyEvent.KEYCODE_MEDIA_NEXT) -> {
                if (down && event.repeatCount == 0) next(1)
                return true
            }
            types(KeyEvent.KEYCODE_MEDIA_PREVIOUS) -> {
                if (down && event.repeatCount == 0) next(-1)
                return true
            }
            types(KeyEvent.KEYCODE_MEDIA_REWIND) -> {
                // The repeat count goes to SeekModel so a held key can change the seek step.
                if (down) seekBy(-SeekModel.back(event.repeatCount))
                return true
            }
            types(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) -> {
                if (down) seekBy(SeekModel.forward(event.repeatCount))
                return true
            }
            types(KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) -> { if (down) audioMenu(); return true }
            types(KeyEvent.KEYCODE_CAPTIONS) -> { if (down) subsMenu(); return true }
            // MENU and INFO show the bar.
            types(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO) -> {
                if (down) { showBar(); playBtn.requestFocus() }
                return true
            }
        }
        // While the bar is hidden, every key returns in this block. Past it the bar is shown: Back
        // then hides it on key-up and is consumed, so the activity stays open.
        if (!barVisible()) when (event.keyCode) {
            // Left/Right seek; held keys scan faster with the repeat count.
            KeyEvent.KEYCODE_DPAD_LEFT -> { if (down) seekBy(-SeekModel.back(event.repeatCount)); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { if (down) seekBy(SeekModel.forward(event.repeatCount)); return true }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (down && event.repeatCount == 0) { showBar(); playBtn.requestFocus() }
                return true
            }
            else -> return super.dispatchKeyEvent(event)
        }
        // Bar visible: Back hides the bar.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) { if (!down) hideBar(); return true }
        // Seek bar focused: left/right step it directly.
        if (seek.hasFocus() && (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // Stepping through seekBy uses the same debounce and accumulated target as the other
            // seek keys.
            if (down) seekBy(if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) SeekModel.forward(event.repeatCount) else -SeekModel.back(event.repeatCount))
            return true
        }
        // Any other key-down while the bar is shown restarts its hide timer.
        if (down) showBar()
        if (down && (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER)) {
            // OK with nothing, the root or the seek bar focused hides the bar.
            val f = currentFocus
            // With a button focused, OK falls through to super so that button is clicked.
            if (f == null || f == root || seek.hasFocus()) { hideBar(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Saves the position whenever the activity leaves the foreground.
     */
    override fun onPause() { super.onPause(); savePos() }
    override fun onDestroy() {
        // Pending ticks, holds and timeouts are removed first so none of them run against the
        // released player.
        ui.removeCallbacksAndMessages(null)
        // False when onCreate finished early because the queue was empty.
        if (::player.isInitialized) {
            // End-of-session health record; ms = time since the file was opened.
            report("end", "ok", summary(), SystemClock.elapsedRealtime() - openedAt)
            player.release()
        }
        super.onDestroy()
    }
}
