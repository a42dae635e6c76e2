package com.fenvovia.lite

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    companion object { @BeforeClass @JvmStatic fun server() { Stub.server } }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun paired() { Stub.reset(app); Stub.signIn(app) }

    private fun <T : View> views(v: View, type: Class<T>): List<T> = when {
        type.isInstance(v) -> listOf(type.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it), type) }
        else -> emptyList()
    }

    private fun channels(a: Activity) = views(a.window.decorView, ListView::class.java).first { it.adapter is ChannelAdapter }

    private fun open(cat: Int? = null): LiveActivity {
        val i = Intent(app, LiveActivity::class.java).apply { if (cat != null) putExtra("cat", cat) }
        val a = Robolectric.buildActivity(LiveActivity::class.java, i).setup().get()
        Stub.waitFor("the channels") { channels(a).adapter.count > 0 }
        return a
    }

    private fun names(a: Activity) = (channels(a).adapter as ChannelAdapter).items.map { it.name }

    @Test fun playsAChannelWithNowAndNextAndReportsTheFirstPicture() {
        val a = open()
        // Channel One HD and FHD are one row, shown in its best quality.
        assertEquals(listOf("Channel One FHD", "World News", "Sport Arena HD", "Racing Live"), names(a))
        val url = Stub.server.base() + "/live/demo/demo123/102.ts"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
            ShadowMediaPlayer.MediaInfo(60_000, 10).apply { scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0) })
        val surface = views(a.window.decorView, SurfaceView::class.java).first()
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }

        channels(a).performItemClick(null, 0, 102)
        assertTrue(Stub.shows(a, "Channel One FHD"))
        Stub.waitFor("now/next") { a.nowProg.text == "Morning Headlines" }
        assertEquals("Next: Weather Hour", a.nextProg.text)
        assertTrue(Stub.find(a.window.decorView, "Quality")!!.visibility == View.VISIBLE)
        assertEquals(listOf("102"), Store.recent(app, "live"))
        Stub.waitFor("the start event") { Stub.server.events().any { it.contains("\"eventType\":\"start\"") && it.contains("\"streamId\":\"102\"") } }
    }

    @Test fun favouritesCategoryShowsOnlyFavourites() {
        val a = open()
        channels(a).performItemClick(null, 2, 104)
        Stub.click(a, "★ Favorite")
        assertEquals(listOf("104"), Store.favorites(app, "live"))
        assertEquals(listOf("Sport Arena HD"), names(open(-1)))
    }

    @Test fun channelUpAndDownWrapAround() {
        val a = open()
        channels(a).performItemClick(null, 0, 102)
        a.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_CHANNEL_DOWN))
        assertEquals(105, a.playing!!.id)
        a.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals(102, a.playing!!.id)
    }

    @Test fun guideOfOneLineIsNotShownForAnother() {
        val line = Session.load(app)!!
        assertEquals(2, EpgCache.get(line, 104, 3)!!.length())
        // Another line whose server can't be reached has no guide, not this line's.
        assertNull(EpgCache.get(line.copy(server = "http://127.0.0.1:1"), 104, 3))
    }
}
