package com.fenvovia.lite

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths
import java.time.Duration

/** The stub server of stubs/, shared by the tests, and the app's setting pointed at it. */
object Stub {
    val server: stub.StubServer by lazy {
        stub.StubServer.start(0, Paths.get("stubs/data.tsv")).also { System.setProperty("fenvovia.server", it.base()) }
    }

    /** Starts from an unpaired device with nothing cached. */
    fun reset(c: Context) { Session.clear(c); CatalogStore.clear(c) }

    /** Signs in through the login endpoint and stores the session the way PairActivity does. */
    fun signIn(c: Context, user: String = "demo", pass: String = "demo123") {
        val body = Session.deviceJson(c).put("username", user).put("password", pass).toString()
        val json = JSONObject(Api.request(Api.BASE + "/api/public/tv/login", "POST", body).body)
        Session.save(c, SessionModel.fromConfig(json.getString("deviceToken"), json.getJSONObject("config"))!!)
    }

    /** Runs the main looper, moving its clock on, until [done] holds or ten seconds pass. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(a: Activity, text: String) = texts(a.window.decorView).any { it.contains(text) }

    fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the view showing [text], or its nearest clickable parent. */
    fun click(a: Activity, text: String) {
        var v: View? = find(a.window.decorView, text) ?: throw AssertionError("no \"$text\" on screen")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }
}
