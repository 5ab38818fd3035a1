/*
 * What the screen tests share: every view under a root and its texts, letting the main looper run
 * until a condition holds while the app's requests reach the stub server on IO threads, signing in
 * on the account screen and picking a tab of the main screen.
 */
package com.velsania.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.ui.TrackerAccountActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.texts(): List<String> = texts(window.decorView)

/** Runs the main looper until [condition] holds; a timeout names [what] and the last toast. */
fun waitUntil(timeoutMs: Long = 10_000, what: String = "the condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what: " + (ShadowToast.getTextOfLatestToast() ?: "") }
        Thread.sleep(20)
    }
}

/**
 * Signs in on the account screen, taking the first organisation where several are offered; the
 * main screen the account screen then starts is taken off the list of started activities.
 */
fun signInOnAccountScreen(email: String, password: String) {
    val app = RuntimeEnvironment.getApplication()
    val store = VpsSessionStore(app)
    val screen = Robolectric.buildActivity(TrackerAccountActivity::class.java).setup().get()
    views(screen.window.decorView).filterIsInstance<EditText>().let { (mail, pass) -> mail.setText(email); pass.setText(password) }
    views(screen.window.decorView).first { it is TextView && it.text.toString() == "Masuk" }.performClick()
    waitUntil(30_000, "the session") { store.orgId != null || ShadowDialog.getLatestDialog()?.isShowing == true }
    if (store.orgId == null) shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
    waitUntil(30_000, "the organisation") { store.orgId != null }
    shadowOf(app).clearNextStartedActivities()
}

/** Selects the main screen's tab named [name]. */
fun Activity.selectTab(name: String) {
    val tabs = views(window.decorView).filterIsInstance<TabLayout>().single()
    (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == name }.select()
}
