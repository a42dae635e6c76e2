package com.fenvovia.lite

import android.app.Activity
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    companion object { @BeforeClass @JvmStatic fun server() { Stub.server } }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun paired() {
        Stub.reset(app); Stub.signIn(app)
        CatalogStore.refresh(app, "movie"); CatalogStore.refresh(app, "series")
    }

    private fun detail(kind: String, id: Int): DetailActivity =
        Robolectric.buildActivity(DetailActivity::class.java,
            Intent(app, DetailActivity::class.java).putExtra("kind", kind).putExtra("id", id)).setup().get()

    private fun surfaceOf(v: View): SurfaceView? = when (v) {
        is SurfaceView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { surfaceOf(v.getChildAt(it)) }
        else -> null
    }

    private fun player(from: Activity): VodPlayerActivity {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(VodPlayerActivity::class.java.name, next.component!!.className)
        val p = Robolectric.buildActivity(VodPlayerActivity::class.java, next).setup().get()
        val surface = surfaceOf(p.window.decorView)!!
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        return p
    }

    @Test fun favouriteToggleAndRecentOrder() {
        val d = detail("movie", 201)
        Stub.waitFor("the movie info") { Stub.shows(d, "A courier races the tide.") }
        Stub.click(d, "+ Favorite")
        assertTrue(Stub.shows(d, "★ Favorite"))
        assertEquals(listOf("201"), Store.favorites(app, "movie"))
        Stub.click(d, "★ Favorite")
        assertEquals(emptyList<String>(), Store.favorites(app, "movie"))

        for (id in listOf(201, 202, 203, 202)) Store.addRecent(app, "movie", id)
        assertEquals(listOf("202", "203", "201"), Store.recent(app, "movie"))
    }

    @Test fun playedMovieSavesItsPositionAndOffersToResume() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_400_000, 10) }
        val d = detail("movie", 201)
        Stub.waitFor("the movie info") { Stub.shows(d, "A courier races the tide.") }
        Stub.click(d, "▶  Play")
        assertEquals(Stub.server.base() + "/movie/demo/demo123/201.mp4", PlayQueue.entries.single().url)
        val controller = Robolectric.buildActivity(VodPlayerActivity::class.java, shadowOf(d).nextStartedActivity)
        val p = controller.setup().get()
        val surface = surfaceOf(p.window.decorView)!!
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        Stub.waitFor("playback") { Store.position(app, "mv_201") >= 0 && p.player.isPlaying }
        repeat(5) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)) }
        controller.pause()
        assertTrue(Store.position(app, "mv_201") > 30_000)
        assertEquals(listOf("201"), Store.recent(app, "movie"))

        val again = detail("movie", 201)
        assertTrue(Stub.texts(again.window.decorView).any { it.startsWith("▶  Resume ") })
        Stub.click(again, Stub.texts(again.window.decorView).first { it.startsWith("▶  Resume ") })
        player(again)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun seriesPlaysTheSeasonFromItsFirstEpisode() {
        val d = detail("series", 301)
        Stub.waitFor("the episodes") { Stub.shows(d, "E02") }
        Stub.click(d, "▶  Play")
        assertEquals(listOf(3011, 3012), PlayQueue.entries.map { it.url.substringAfterLast('/').substringBefore('.').toInt() })
        assertEquals(0, PlayQueue.index)
    }
}
