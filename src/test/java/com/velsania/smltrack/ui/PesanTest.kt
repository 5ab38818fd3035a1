/*
 * The Pesan jobs against the stub server, through MainActivity's Pesan tab (PesanFragment) and
 * PesanActivity: a staff user sends a text and a PNG to the director and sees them; the director
 * sees the message and the unread count on the tab and replies, and the reply reaches the staff
 * user's director thread; back from a conversation while the server is down shows the stored
 * people list; an empty message and a file over 2.5 MB are not sent.
 */
package com.velsania.smltrack.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.material.tabs.TabLayout
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.R
import com.velsania.stubs.StubServer
import com.velsania.stubs.selectTab
import com.velsania.stubs.texts
import com.velsania.stubs.views
import com.velsania.stubs.waitUntil
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PesanTest {
    @get:Rule val server = StubServer()

    private val app = RuntimeEnvironment.getApplication()
    private val api = VpsApi(app)

    /** FileProvider keeps each authority's folders in a static map; each test has its own cache folder. */
    @Before fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun signIn(email: String, password: String) = runBlocking {
        val store = VpsSessionStore(app)
        val body = JSONObject().put("email", email).put("password", password)
        store.saveSession(api.post("/v1/login", body, authenticated = false).getJSONObject("data"))
        store.selectOrganization(api.get("/v1/me").getJSONObject("data").getJSONArray("organizations").getJSONObject(0))
    }

    private fun serverMessages() = runBlocking { api.get("/v1/pesan") }.getJSONObject("data").getJSONArray("messages")

    private fun waitFor(what: String, check: () -> Boolean) = waitUntil(what = what, condition = check)

    private fun find(view: View, match: (View) -> Boolean): View? = views(view).firstOrNull(match)

    private fun Activity.list(id: Int) = texts(findViewById(id))

    /** Opens the main screen on the Pesan tab and taps the row named [person]. */
    private fun openChat(person: String): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.selectTab("Pesan")
        waitFor("the people list") { person in main.list(R.id.daftarOrang) }
        var row: View = find(main.findViewById(R.id.daftarOrang)) { it is TextView && it.text == person }!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        return main
    }

    private fun send(screen: Activity, text: String) {
        screen.findViewById<EditText>(R.id.messageInput).setText(text)
        screen.findViewById<View>(R.id.sendButton).performClick()
    }

    /** Picks [file] in the document picker the attach button opens. */
    private fun attach(screen: Activity, file: File) {
        screen.findViewById<View>(R.id.attachButton).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun pesanFile(name: String) = File(app.cacheDir, "pesan/$name").apply { parentFile!!.mkdirs() }

    @Test
    fun staffSendsTextAndPngToTheDirectorAndSeesThem() {
        signIn("rina@sml.example", "rina-staf-2024")
        val screen = openChat("Hadi Pranoto")
        waitFor("the director thread") { "Selamat pagi, jangan lupa laporan harian." in screen.list(R.id.daftarPesan) }
        send(screen, "Laporan gudang sudah saya kirim.")
        waitFor("the text in the thread") { "Laporan gudang sudah saya kirim." in screen.list(R.id.daftarPesan) }
        val png = pesanFile("denah.png")
        // Noise, so the file is larger than VpsApi's default 32 KB request limit.
        val pixels = BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB).apply { for (i in 0 until 160 * 160) setRGB(i % 160, i / 160, Random(i).nextInt()) }
        ImageIO.write(pixels, "png", png)
        attach(screen, png)
        waitFor("the image in the thread") {
            find(screen.findViewById(R.id.daftarPesan)) { it is ImageView && it.drawable != null } != null
        }
        val sent = serverMessages().getJSONObject(serverMessages().length() - 1)
        assertEquals("image/png" to "denah.png", sent.getString("fileMime") to sent.getString("fileName"))
    }

    @Test
    fun directorSeesTheMessageAndUnreadCountAndTheReplyReachesTheStaffThread() {
        signIn("rina@sml.example", "rina-staf-2024")
        runBlocking { api.post("/v1/pesan", JSONObject().put("text", "Pak, pagar gudang rusak."), "kunci-pesan-rina-0001") }
        signIn("hadi@sml.example", "hadi-direktur-2024")
        val screen = openChat("Rina Wulandari")
        val tabs = find(screen.window.decorView) { it is TabLayout } as TabLayout
        assertEquals("Pesan (1)", tabs.getTabAt(3)!!.text)
        waitFor("the staff message") { "Pak, pagar gudang rusak." in screen.list(R.id.daftarPesan) }
        send(screen, "Segera diperbaiki hari ini.")
        waitFor("the reply sent") { "Segera diperbaiki hari ini." in screen.list(R.id.daftarPesan) }

        signIn("rina@sml.example", "rina-staf-2024")
        val thread = Robolectric.buildActivity(PesanActivity::class.java).setup().get()
        waitFor("the reply in the staff thread") { "Segera diperbaiki hari ini." in thread.list(R.id.daftarPesan) }
        assertEquals("Hadi Pranoto", thread.findViewById<TextView>(R.id.titleText).text.toString())
    }

    @Test
    fun backFromAConversationWhileOfflineShowsTheStoredPeopleList() {
        signIn("rina@sml.example", "rina-staf-2024")
        val screen = openChat("Hadi Pranoto")
        waitFor("the director thread") { "Selamat pagi, jangan lupa laporan harian." in screen.list(R.id.daftarPesan) }
        StubServer.hook("outage", """{"on":true}""")
        screen.findViewById<View>(R.id.backButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.findViewById<View>(R.id.peoplePanel).isShown)
        assertTrue(!screen.findViewById<View>(R.id.messageScroll).isShown)
        assertTrue("Hadi Pranoto" in screen.list(R.id.daftarOrang))
    }

    @Test
    fun emptyMessageAndFileOverTheLimitAreNotSent() {
        signIn("rina@sml.example", "rina-staf-2024")
        val screen = openChat("Hadi Pranoto")
        waitFor("the director thread") { "Selamat pagi, jangan lupa laporan harian." in screen.list(R.id.daftarPesan) }
        val before = serverMessages().length()
        send(screen, "   ")
        // A send in flight would make the upload below return at once, without its message.
        val big = pesanFile("besar.pdf").apply { writeBytes(ByteArray(2_600_000)) }
        attach(screen, big)
        // Refused on the spot; read at once, as the thread's next load clears the status line.
        assertEquals("Berkas maksimal 2,5 MB.", screen.findViewById<TextView>(R.id.statusText).text.toString())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, serverMessages().length())
        assertTrue(screen.findViewById<EditText>(R.id.messageInput).text.isBlank())
    }
}
