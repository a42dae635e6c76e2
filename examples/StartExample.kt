/*
 * Start example: runs the app in its host, Robolectric, against a stub server that is already
 * running (see README). It opens the launcher activity named by the manifest, follows each screen
 * that the app starts itself, and saves what each screen shows under target/example/. On the
 * pairing screen it plays the user's part: it opens the confirm URL for the code shown, as a
 * phone scanning the QR code would.
 */
package com.fenvovia.lite

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        var intent: Intent? = launcher.setComponent(app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
            .let { android.content.ComponentName(it.packageName, it.name) })
        val out = File("target/example").apply { mkdirs() }
        var step = 0
        while (intent != null && step < 6) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val a = Robolectric.buildActivity(cls, intent).setup().get()
            repeat(10) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); Thread.sleep(50) }
            if (a is PairActivity) {
                val code = Stub.texts(a.window.decorView).first { it.matches(Regex("\\d{6}")) }
                URL(Api.BASE + "/tv?code=$code").readText()
                Stub.waitFor("pairing") { Session.load(app) != null }
            }
            File(out, "${++step}-${cls.simpleName}.txt").writeText(Stub.texts(a.window.decorView).filter { it.isNotBlank() }.joinToString("\n"))
            println("screen $step: ${cls.simpleName}")
            intent = shadowOf(a).nextStartedActivity
            if (a is HomeActivity && Session.load(app) != null) break
        }
    }
}
