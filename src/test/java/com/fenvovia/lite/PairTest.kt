package com.fenvovia.lite

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PairTest {
    companion object { @BeforeClass @JvmStatic fun server() { Stub.server } }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun pairScreen(): PairActivity {
        Stub.reset(app)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(PairActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(PairActivity::class.java, next).setup().get()
    }

    private fun pairedToHome(pair: PairActivity) {
        Stub.waitFor("pairing") { Session.load(app) != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(pair).nextStartedActivity.component!!.className)
    }

    @Test fun pairsByCodeThenRefreshesAllCatalogues() {
        val pair = pairScreen()
        var code = ""
        Stub.waitFor("a code") { code = Stub.texts(pair.window.decorView).firstOrNull { it.matches(Regex("\\d{6}")) } ?: ""; code.isNotEmpty() }
        // The confirm URL, opened as a browser would.
        URL(Stub.server.base() + "/tv?code=$code&user=demo").readText()
        pairedToHome(pair)
        assertEquals("demo", Session.load(app)!!.user)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Stub.click(home, "Refresh")
        Stub.waitFor("the refresh") { ShadowToast.getTextOfLatestToast() != "Refreshing channels, movies and series…" }
        assertEquals("Up to date", ShadowToast.getTextOfLatestToast())
    }

    private fun type(text: String) {
        val kb = ShadowDialog.getLatestDialog() as RemoteKeyboard
        kb.editor.setText(text)
        kb.editor.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    @Test fun signsInWithUsernameAndPassword() {
        val pair = pairScreen()
        Stub.click(pair, "Sign in with username and password instead")
        type("demo"); type("wrong")
        Stub.waitFor("the refusal") { Stub.shows(pair, "Wrong username or password") }
        assertNull(Session.load(app))

        Stub.click(pair, "Sign in with username and password instead")
        type("demo"); type("demo123")
        pairedToHome(pair)
        assertEquals("2027-06-30T00:00:00Z", Session.load(app)!!.expiresAt)
    }

    @Test fun refusedSessionSendsHomeBackToPairing() {
        Stub.reset(app)
        Stub.signIn(app)
        Session.save(app, Session.load(app)!!.copy(token = "0".repeat(40)))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Stub.waitFor("the unpairing") { Session.load(app) == null }
        assertEquals(PairActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
