/*
 * The start (README 'Start'): Robolectric is the host that runs the app. This launcher does only the
 * host's part: with the stub server up, it creates the app from the manifest, launches the launcher
 * Activity (and, as the system would, each Activity the app starts from there), lets the main
 * looper run, then writes target/screen/screen.png and the visible texts (target/screen/texts.txt)
 * of the window on top. Not part of the test run: `mvn -B test -Dtest=StartApp` runs it; with
 * `-Dlegacy=true` it first chooses legacy mode (BackendModeStore.disableVps), as an install would.
 */
package com.velsania.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velsania.aplikasi.vps.BackendModeStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val server = StubServer()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("legacy").toBoolean()) BackendModeStore.disableVps(app)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var top: Activity? = null
        while (intent != null) {
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            if (!activity.isFinishing) top = activity
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        }
        val window = top ?: error("no Activity stayed open")
        val root = window.window.decorView
        val out = File("target/screen").apply { mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "texts.txt").writeText(window.javaClass.name + "\n" + visibleTexts(root).joinToString("\n") + "\n")
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull((view.text?.toString() ?: "").ifBlank { view.hint?.toString() })
        else -> emptyList()
    }
}
