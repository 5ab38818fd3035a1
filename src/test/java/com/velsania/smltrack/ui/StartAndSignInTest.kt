/*
 * The start and the VPS account screen against the stub server, as a new user meets them: the
 * launcher sends a signed-out user to the account screen; typing and tapping signs in (one
 * organisation goes straight on, looking up the push token, two are offered in a list); a wrong
 * password and empty fields show their texts; signing out (which records a running Clock In's
 * Clock Out) and a revoked token lead back to the account screen.
 */
package com.velsania.smltrack.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.vps.VpsSessionHelper
import com.velsania.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import com.velsania.stubs.waitUntil
import com.velsania.stubs.views

@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    @get:Rule val server = StubServer()

    private val app = RuntimeEnvironment.getApplication()
    private val store = VpsSessionStore(app)

    private inline fun <reified T : TextView> Activity.find(label: String): T =
        views(window.decorView).filterIsInstance<T>().first { it.text.toString() == label || it.hint?.toString() == label }

    private fun signInThroughScreen(email: String, password: String): TrackerAccountActivity {
        val screen = Robolectric.buildActivity(TrackerAccountActivity::class.java).setup().get()
        screen.find<EditText>("Email").setText(email)
        screen.find<EditText>("Kata sandi").setText(password)
        screen.find<TextView>("Masuk").performClick()
        return screen
    }

    private fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun launcherSendsASignedOutUserToTheAccountScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(TrackerAccountActivity::class.java.name, nextActivity()?.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun staffSignsInAndReachesTheMainScreenWithItsTabs() {
        signInThroughScreen("rina@sml.example", "rina-staf-2024")
        waitUntil { store.orgId != null }
        assertEquals(MainActivity::class.java.name, nextActivity()?.component?.className)
        // The push token lookup ran: Firebase made this device's installation id, its first step
        // (no Firebase server gives a token here).
        waitUntil { app.filesDir.list()!!.any { it.startsWith("PersistedInstallation") } }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each title shows whole on one line (measured with the real fonts).
        for (tab in listOf("Beranda", "Absensi", "Laporan", "Pesan", "Area", "Akun")) main.find<TextView>(tab).let {
            assertEquals(tab, 1, it.lineCount); assertEquals(tab, 0, it.layout.getEllipsisCount(0))
        }
    }

    @Test
    fun wrongPasswordAndEmptyFieldsShowTheirTexts() {
        val empty = signInThroughScreen("rina@sml.example", "")
        assertTrue(views(empty.window.decorView).any { it is TextView && it.text == "Isi email dan kata sandi." })
        val wrong = signInThroughScreen("rina@sml.example", "bukan-sandinya")
        val expected = VpsException("INVALID_LOGIN").userMessage()
        waitUntil { views(wrong.window.decorView).any { it is TextView && it.text == expected } }
        assertNull(store.accessToken)
    }

    @Test
    fun adminPicksOneOfTwoOrganisations() {
        signInThroughScreen("agus@sml.example", "agus-admin-2024")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, dialog.listView.adapter.count)
        shadowOf(dialog.listView).performItemClick(1)
        waitUntil { store.orgId != null }
        assertEquals("org-kbr", store.orgId)
        assertEquals(MainActivity::class.java.name, nextActivity()?.component?.className)
    }

    @Test
    fun signOutAndARevokedTokenLeadBackToTheAccountScreen() {
        signInThroughScreen("rina@sml.example", "rina-staf-2024")
        waitUntil { store.orgId != null }
        nextActivity()
        runBlocking { VpsApi(app).post("/v1/attendance", JSONObject().put("action", "in").put("note", "Rumah")) }
        runBlocking { VpsSessionHelper.logout(app) }
        assertNull(store.accessToken)
        assertEquals(TrackerAccountActivity::class.java.name, nextActivity()?.component?.className)

        signInThroughScreen("rina@sml.example", "rina-staf-2024")
        waitUntil { store.orgId != null }
        nextActivity()
        // Signing out while clocked in recorded the Clock Out: no session is left open.
        val out = try { runBlocking { VpsApi(app).post("/v1/attendance", JSONObject().put("action", "out")) }; "" } catch (e: VpsException) { e.code }
        assertEquals("NO_OPEN_SESSION", out)
        // The token is revoked on the server behind the app's back; the stored session stays.
        runBlocking { VpsApi(app).post("/v1/logout", JSONObject()) }
        val code = try { runBlocking { VpsApi(app).get("/v1/sites") }; "" } catch (e: VpsException) { e.code }
        assertEquals("UNAUTHENTICATED", code)
        assertEquals(TrackerAccountActivity::class.java.name, nextActivity()?.component?.className)
    }
}
