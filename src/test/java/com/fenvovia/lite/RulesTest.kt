package com.fenvovia.lite

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/** The rules the screens rest on: catalogue parsing and caching, grouping, session, update and playback maths. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    companion object { @BeforeClass @JvmStatic fun server() { Stub.server } }

    @Test fun catalogueParsing() {
        assertNull(CatalogModel.parse("live", """{"ok":false,"items":[[1,"A",1]]}"""))
        val c = CatalogModel.parse("live", """{"ok":true,"categories":[[1,"News"],[2,"Empty"]],
            "items":[[7,"A",1,3,"","http://x/7.ts"],[0,"dropped",1],"junk",["8","B","1"]]}""")!!
        assertEquals(listOf(Cat(1, "News", 2, "")), c.cats)
        assertEquals(listOf(7, 8), c.items.map { it.id })
        assertEquals("", c.items[0].extra)
        assertEquals("mkv", CatalogModel.parse("movie", """{"ok":true,"items":[[9,"M",1,1,"","mkv"]]}""")!!.items[0].extra)
        // Up to two gzip layers come off.
        fun gz(b: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()
        assertEquals("{}", CatalogModel.unwrap(gz(gz("{}".toByteArray())).inputStream()).readBytes().decodeToString())
    }

    @Test fun catalogueRefreshRevalidatesAndNeedsAPairedLine() {
        val app = RuntimeEnvironment.getApplication()
        Stub.reset(app)
        assertNull(CatalogStore.refresh(app, "series"))
        assertEquals("unpaired", CatalogStore.error("series"))
        Stub.signIn(app)
        val first = CatalogStore.refresh(app, "series")!!
        assertEquals(listOf("Lighthouse Keepers", "City Clinic"), first.items.map { it.name })
        // Same ETag: the server answers 304 and the cached catalogue stays.
        assertSame(first, CatalogStore.refresh(app, "series"))
        assertNull(CatalogStore.error("series"))
    }

    @Test fun channelGroupingAndBrowsing() {
        val items = listOf(Item(1, "Alpha HD", 1, 5, "", ""), Item(2, "Beta", 1, 6, "", ""),
            Item(3, "Alpha FHD", 1, 9, "", ""), Item(4, "Alpha SD", 2, 10, "", ""))
        assertEquals(listOf(Item(3, "Alpha FHD", 1, 5, "", ""), items[1]), ChannelGroups.group(items.take(3)))
        assertEquals(listOf(3, 1), QualityModel.variants(items, items[0]).map { it.id })
        assertEquals(0, BrowseModel.nextIndex(3, 4, 1))
        assertEquals(3, BrowseModel.nextIndex(0, 4, -1))
        assertEquals(0, BrowseModel.nextIndex(2, 0, 1))
    }

    @Test fun sessionFromConfig() {
        val cfg = JSONObject("""{"serverHost":"http://line","appServerHost":"ftp://x","line":{"username":"u","password":"p","expiresAt":"null"}}""")
        val token = "t".repeat(32)
        val line = SessionModel.fromConfig(token, cfg)!!
        assertEquals("http://line", line.play)
        assertEquals("active", line.status)
        assertNull(line.expiresAt)
        assertNull(SessionModel.fromConfig("short", cfg))
        assertNull(SessionModel.fromConfig(token, JSONObject(cfg.toString()).put("serverHost", "line")))
    }

    @Test fun updateNeedsHttpsOrAChecksum() {
        val sha = "a".repeat(64)
        assertNull(UpdateModel.parse("""{"updateAvailable":false,"url":"https://u/a.apk"}"""))
        assertNull(UpdateModel.parse("""{"updateAvailable":true,"url":"http://u/a.apk"}"""))
        assertNotNull(UpdateModel.parse("""{"updateAvailable":true,"url":"http://u/a.apk","sha256":"$sha"}"""))
        assertEquals(UpdateInfo("0.6.0", "https://u/a.apk", null, true),
            UpdateModel.parse("""{"updateAvailable":true,"latest":"0.6.0","url":"https://u/a.apk","mandatory":true}"""))
    }

    @Test fun seekFitRangeAndTrackPicking() {
        assertEquals(0, SeekModel.target(5_000, -10_000, 60_000))
        assertEquals(59_000, SeekModel.target(55_000, 30_000, 60_000))
        assertEquals(1440 to 1080, Fit.size(1920, 1080, 640, 480, Fit.FIT))
        assertEquals(1920 to 1440, Fit.size(1920, 1080, 640, 480, Fit.ZOOM))
        assertEquals(500L to null, ProxyModel.range("bytes=500-"))
        assertEquals(1500L, ProxyModel.total(null, 1000, 500))
        assertEquals(5000L, ProxyModel.total("bytes 0-99/5000", 100, 0))
        assertEquals(2, PlayerModel.firstPlayable(listOf("audio/ac3", null, "audio/mp4a-latm"), 0) { it != "audio/ac3" })
        assertEquals(-1, PlayerModel.firstPlayable(listOf("audio/ac3"), -1) { false })
    }
}
