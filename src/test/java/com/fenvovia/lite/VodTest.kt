package com.fenvovia.lite

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VodTest {
    companion object { @BeforeClass @JvmStatic fun server() { Stub.server } }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun paired() { Stub.reset(app); Stub.signIn(app) }

    private fun <T : View> view(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { view(v.getChildAt(it), type) }
        else -> null
    }

    private fun open(kind: String): VodActivity {
        val a = Robolectric.buildActivity(VodActivity::class.java, Intent(app, VodActivity::class.java).putExtra("kind", kind)).setup().get()
        Stub.waitFor("the posters") { titles(a).isNotEmpty() }
        return a
    }

    private fun titles(a: VodActivity) = (view(a.window.decorView, GridView::class.java)!!.adapter as PosterAdapter).items.map { it.name }
    private fun rail(a: VodActivity) = (view(a.window.decorView, ListView::class.java)!!.adapter as CatAdapter).items.map { it.name }

    @Test fun searchNarrowsThePostersAndClearingRestoresTheCategories() {
        val a = open("movie")
        assertEquals(listOf("Harbour Run", "Night Convoy", "The Lost Umbrella"), titles(a))
        val rail = rail(a)
        view(a.window.decorView, EditText::class.java)!!.setText("umbrella")
        Stub.waitFor("the result") { titles(a) == listOf("The Lost Umbrella") }
        assertEquals("All results", rail(a)[0])
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(rail, rail(a))
        assertEquals(3, titles(a).size)
    }
}
