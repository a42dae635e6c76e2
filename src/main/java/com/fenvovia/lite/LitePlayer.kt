/*
 * Plays one URL at a time through the framework MediaPlayer on a SurfaceView, holding any open
 * until the surface exists. play() records the URL and either queues it in pending or calls
 * open(), which wires the listeners, sets the data source and prepares asynchronously; the
 * prepared listener then seeks and starts. Errors lead to one live reconnect or to budgeted VOD
 * retries, and otherwise to onFailed and onError. Destroying the surface stops the player and
 * saves the URL and position, so that surfaceCreated can reopen them. Delayed retries run only
 * while url still equals the URL they were scheduled for.
 */
package com.fenvovia.lite

import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Fast player using the framework MediaPlayer. Sources are switched by
 * reset (VOD) or by a fresh instance (live zapping).
 */
class LitePlayer(private val surface: SurfaceView, private val live: Boolean) : SurfaceHolder.Callback {
    /**
     * The one active instance: null before the first open, after release(), and briefly during a
     * live zap.
     */
    private var mp: MediaPlayer? = null
    /**
     * True between surfaceCreated and surfaceDestroyed; while it is false, play() only queues into
     * pending.
     */
    private var ready = false
    /**
     * URL and seek to open once the surface appears; a later play() overwrites it, so only the
     * newest request is kept.
     */
    private var pending: Pair<String, Int>? = null

    /**
     * Last nonzero position, seeded with the open seek so that getPosition has a value before
     * prepare.
     */
    private var lastPos = 0
    var url: String? = null
        private set
    var prepared = false
        private set

    // Start time for the open → first picture timing, and the single
    // automatic reconnect flag for live streams.
    private var startedAt = 0L
    private var retried = false
    var onFirstPicture: (Long) -> Unit = {}
    var onVideoSize: (Int, Int) -> Unit = { _, _ -> }
    var onError: () -> Unit = {}
    var onCompleted: () -> Unit = {}
    var onPrepared: () -> Unit = {}
    var onBuffering: (Boolean) -> Unit = {}
    // Final failure, carrying the player's what/extra codes.
    var onFailed: (Int, Int) -> Unit = { _, _ -> }
    // VOD auto-retry notification with the attempt number.
    var onRetry: (Int) -> Unit = {}
    /**
     * VOD retries in this session; play() resets it, and so does a minute of playback (see
     * getPosition).
     */
    private var vodRetries = 0
    /**
     * Seek point of the current open, the baseline for refilling the retry budget.
     */
    private var openedAtPos = 0

    init {
        surface.holder.addCallback(this)
    }

    fun play(u: String, seekMs: Int = 0) {
        // Resetting both retry markers makes each play() call a fresh session.
        url = u; retried = false; vodRetries = 0
        if (!ready) {
            pending = u to seekMs
            return
        }
        open(u, seekMs)
    }

    // Open a URL on the MediaPlayer. Live errors get one reconnect per
    // play() session; VOD errors are retried near the failure point as
    // long as PlayerModel allows it.
    private fun open(u: String, seekMs: Int) {
        // play() sets url before calling open, so a live player that already has an instance drops
        // it, e.g. zapping from channel A to B.
        if (live && mp != null && url == u) {
            // Live zapping: release the old instance off the UI thread,
            // since reset+release can block.
            val old = mp!!
            mp = null
            runCatching { old.setDisplay(null) }
            Thread({ runCatching { old.reset(); old.release() } }, "lite-zap-release")
                .apply { isDaemon = true }.start()
        }
        // VOD keeps reusing the same instance and resets it below; live reaches this line with mp
        // null and so gets a new one.
        val p = mp ?: MediaPlayer().also { mp = it }
        prepared = false
        startedAt = SystemClock.elapsedRealtime()
        // Both start at the open seek, so a failure before any position is read retries from that
        // same point.
        lastPos = seekMs; openedAtPos = seekMs
        // An exception anywhere in this setup goes to onError alone, without onFailed.
        runCatching {
            if (!live) p.reset()
            p.setDisplay(surface.holder)
            p.setScreenOnWhilePlaying(true)
            p.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START ->
                        onFirstPicture(SystemClock.elapsedRealtime() - startedAt)
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> onBuffering(true)
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> onBuffering(false)
                }
                // Returning false leaves the info events unhandled; they are only observed here.
                false
            }
            p.setOnVideoSizeChangedListener { _, w, h -> if (w > 0 && h > 0) onVideoSize(w, h) }
            p.setOnErrorListener { _, what, extra ->
                if (live && !retried && url == u) {
                    retried = true
                    surface.postDelayed({
                        if (url == u) open(u, 0) // live: reconnect fresh
                    }, 800)
                } else if (!live && url == u && PlayerModel.shouldRetryVod(vodRetries)) {
                    // Example: opened at 30000 and last read at 95000, the retry seeks to 95000;
                    // the max also covers a backward seek that lowered lastPos.
                    val seek = maxOf(lastPos, seekMs)
                    vodRetries++
                    onRetry(vodRetries)
                    surface.postDelayed({
                        if (url == u) open(u, seek) // VOD: reconnect near failure
                    }, PlayerModel.vodRetryDelayMs(vodRetries))
                    // swallow the blip, no error UI
                } else {
                    onFailed(what, extra)
                    onError()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            p.setOnCompletionListener { if (!live) onCompleted() }
            p.setOnPreparedListener {
                prepared = true
                // Seeking before start() makes playback begin at the resume point.
                if (seekMs > 0) it.seekTo(seekMs)
                it.start()
                onPrepared()
            }
            // Remote http(s) URLs, except the loopback address, go through the context overload to
            // carry the device id header; loopback and local sources use the plain string form.
            if (u.startsWith("http") && !u.startsWith("http://127.0.0.1")) {
                p.setDataSource(surface.context, Uri.parse(u), mapOf("X-Device-Id" to DeviceId.get(surface.context)))
            } else {
                p.setDataSource(u)
            }
            p.prepareAsync()
        }.onFailure { onError() }
    }

    fun stop() {
        // Clearing url cancels any scheduled retry, because those callbacks check url == u.
        url = null; pending = null
        runCatching { mp?.reset() }
        prepared = false
    }

    fun pauseToggle(): Boolean {
        val p = mp ?: return false
        if (!prepared) return false
        // Returns the new playing state, and false when nothing is prepared.
        return if (p.isPlaying) { p.pause(); false } else { p.start(); true }
    }

    val isPlaying: Boolean get() = prepared && runCatching { mp?.isPlaying == true }.getOrDefault(false)

    // Position that survives states where the player throws (IllegalState
    // between url set and prepared): keep the last known.
    val position: Int get() = if (!prepared) lastPos else {
        val cur = runCatching { mp?.currentPosition ?: 0 }.getOrDefault(0)
        // Zero readings are ignored so that a brief zero does not wipe the resume point.
        if (cur > 0) lastPos = cur
        // A minute of playback past the open point refills the VOD retry budget.
        if (cur - openedAtPos > 60_000) vodRetries = 0
        cur
    }

    /**
     * Example: with a duration of 120000, a request for 130000 lands at 119000; with a duration
     * under 1000 every seek lands at 0.
     */
    fun seekTo(ms: Int) {
        val p = mp ?: return
        if (!prepared) return
        // Clamp to the range, keeping a second before the end.
        p.seekTo(ms.coerceIn(0, maxOf(0, p.duration - 1000)))
    }

    val duration: Int get() = if (!prepared) 0 else runCatching { mp?.duration ?: 0 }.getOrDefault(0)

    // Relative jump reading currentPosition straight from the player, so
    // repeated taps don't start from a stale position.
    fun seekBy(ms: Int) {
        val p = mp ?: return
        if (!prepared) return
        // Unlike getPosition, this does not update lastPos.
        p.seekTo((p.currentPosition + ms).coerceIn(0, maxOf(0, p.duration - 1000)))
    }

    // (index, label) per track type for the track selectors.
    // Labels come from the container's language tag; untagged tracks fall
    // back to the ordinal. Audio labels also carry the codec and whether
    // AudioCaps reports it as supported.
    fun tracks(type: Int): List<Pair<Int, String>> = runCatching {
        // The text selector spans both timed-text and subtitle tracks;
        // the index is the global ordinal in the info array, which is the
        // selectTrack() target.
        val kinds = if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
            setOf(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
                  MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
        else setOf(type)
        // With no player this throws, and the runCatching turns that into an empty list.
        val mm = mp!!
        var n = 0; var idx = 0
        mm.trackInfo.mapNotNull { t ->
            val i = idx++          // global ordinal index
            if (t.trackType in kinds) {
                // n counts only the matching tracks while i counts all of them; for info [video,
                // audio, audio] the audio entries are index 1 labelled #1 and index 2 labelled #2.
                val base = PlayerModel.trackName(t.language, ++n)
                if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    val mime = audioMime(t)
                    i to PlayerModel.audioLabel(base, mime, mime?.let { AudioCaps.supported(it) })
                } else i to base
            } else null
        }
    }.getOrElse { emptyList() }

    fun audioMime(t: MediaPlayer.TrackInfo): String? =
        runCatching { t.format?.getString(MediaFormat.KEY_MIME) }.getOrNull()

    // Mimes of the audio tracks, in track order; tracks without a known
    // mime are skipped.
    fun audioMimes(): List<String> = runCatching {
        mp!!.trackInfo.filter { it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO }
            .mapNotNull { audioMime(it) }
    }.getOrElse { emptyList() }

    // Pause/resume that ignore player state errors.
    fun pauseQuiet() { runCatching { if (prepared && mp?.isPlaying == true) mp?.pause() } }
    fun resumeQuiet() { runCatching { if (prepared) mp?.start() } }

    /**
     * Returns -1 when there is no player or the call fails.
     */
    fun selectedTrack(type: Int): Int = runCatching { mp?.getSelectedTrack(type) ?: -1 }.getOrDefault(-1)
    fun selectTrack(i: Int) { runCatching { mp?.selectTrack(i) } }
    fun deselectTrack(i: Int) { runCatching { mp?.deselectTrack(i) } }

    // Embedded captions arrive through the platform text listeners.
    // MediaPlayer delivers them on its own callback thread, so the caller
    // must post to main before touching views.
    fun setOnTimedText(f: (String) -> Unit) {
        // The listeners attach to the current instance only; a live zap creates a new instance, so
        // they must be set again after that open.
        mp?.setOnTimedTextListener { _, t -> f(t?.text ?: "") }
        // API 28+: subtitle cues arrive as raw bytes, decoded as UTF-8.
        if (Build.VERSION.SDK_INT >= 28) runCatching {
            mp?.setOnSubtitleDataListener { _, d ->
                f(runCatching { String(d.data, Charsets.UTF_8) }.getOrDefault(""))
            }
        }
    }

    // Speed rides the platform PlaybackParams (API 23+); it throws in
    // idle/error states, hence the guard.
    fun setSpeed(s: Float) {
        if (Build.VERSION.SDK_INT >= 23) runCatching {
            mp?.let { it.playbackParams = it.playbackParams.setSpeed(s) }
        }
    }

    override fun surfaceCreated(h: SurfaceHolder) {
        // A live holder now exists, so an existing instance gets the display and any queued open
        // runs.
        ready = true
        mp?.setDisplay(h)
        // pending is cleared before open so that the same request cannot be opened twice.
        pending?.let { (u, s) -> pending = null; open(u, s) }
    }
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
    override fun surfaceDestroyed(h: SurfaceHolder) {
        ready = false
        // The position is read before stop() resets the player and clears prepared.
        val u = url; val pos = position; stop()
        // Reopen the same URL when the surface comes back (VOD at the last position).
        if (u != null) pending = u to (if (live) 0 else pos)
        // stop() nulled url; restoring it keeps the source reported while the surface is gone.
        url = u
    }

    /**
     * Afterwards mp is null, so the other methods fall through their null checks until a later
     * play() lets open create a new instance.
     */
    fun release() { url = null; pending = null; runCatching { mp?.release() }; mp = null }
}
