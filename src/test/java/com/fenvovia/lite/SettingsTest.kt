package com.fenvovia.lite

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object { @BeforeClass @JvmStatic fun server() { Stub.server } }

    @Test fun showsTheAccountAndUnpairs() {
        val app = RuntimeEnvironment.getApplication()
        Stub.reset(app); Stub.signIn(app)
        CatalogStore.refresh(app, "live")
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(Stub.shows(s, "Account: demo"))
        assertTrue(Stub.shows(s, "Subscription active"))
        assertTrue(Stub.shows(s, DeviceId.get(app)))

        Stub.click(s, "Unpair this device")
        assertNull(Session.load(app))
        assertNull(CatalogStore.cached(app, "live"))
        assertEquals(PairActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        assertTrue(s.isFinishing)
    }

    @Test fun checksForUpdatesAndOpensTheVerifiedDownload() {
        val app = RuntimeEnvironment.getApplication()
        Stub.reset(app); Stub.signIn(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Stub.click(s, "Check for updates")
        Stub.waitFor("the offer") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Update available: 0.6.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        Stub.waitFor("the installer") { install = shadowOf(s).nextStartedActivity; install != null }
        assertEquals("content://com.fenvovia.lite.updates/updates/lite.apk", install!!.data.toString())
        val apk = File(app.cacheDir, "updates/lite.apk").readBytes()
        assertArrayEquals(URL(Stub.server.base() + "/update/lite.apk").readBytes(), apk)
    }
}
