package com.caltabex.hint.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.caltabex.hint.splash.SplashScreen
import com.caltabex.hint.testing.AppTestSupport
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): starts the server replacement and launches the app's launcher
 * activity, doing the host's part only. Each activity that the app starts comes up in turn; each
 * screen reached is printed and saved as a PNG under target/screens. It stops at the first screen
 * that starts nothing by itself, i.e. waits for a person. Not a test: surefire runs it only when
 * asked by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        println("server replacement at " + AppTestSupport.server.baseUrl())
        AppTestSupport.startHost()
        val app = RuntimeEnvironment.getApplication()
        val outDir = File(System.getProperty("hint.screens", "target/screens")).apply { mkdirs() }
        var intent: Intent? = Intent(app, SplashScreen::class.java)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var count = 0
        while (intent != null && count < 10) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className)
                .asSubclass(Activity::class.java), intent).setup().get()
            count++
            println("screen $count: ${activity.javaClass.name}")
            intent = null
            val end = System.currentTimeMillis() + 15_000
            while (intent == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
                if (intent == null) Thread.sleep(20)
            }
            save(activity, File(outDir, "%02d-%s.png".format(count, activity.javaClass.simpleName)))
            if (intent == null) println("waits for a person: ${activity.javaClass.simpleName}")
        }
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}
