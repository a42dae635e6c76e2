package com.fenvovia.lite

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
}
