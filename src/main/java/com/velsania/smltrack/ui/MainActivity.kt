/*
 * The launcher. In VPS mode a signed-out user goes to the account screen (in legacy mode to
 * LoginActivity, and to LicenseExpiredActivity while the licence lock holds); a signed-in one gets the
 * main screen: one fragment at a time above a bottom bar of tabs (Beranda, Absensi, Laporan, Pesan,
 * Area, Akun; in legacy mode Beranda and Area, with Laporan and Jadwal opening the legacy lists).
 */
package com.velsania.smltrack.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.util.SessionManager
import com.velsania.smltrack.vps.ViewFactory
import com.velsania.smltrack.vps.VpsSessionHelper
import org.json.JSONArray
import res.ColorRes
import security.EmulatorSecurityChecker

class MainActivity : AppCompatActivity() {
    private lateinit var tabs: TabLayout
    private val containerId = View.generateViewId()

    /** The tabs in bar order: title and the screen it shows (a Fragment, or the Activity it opens). */
    private val screens: List<Pair<String, () -> Any>> by lazy { if (BackendModeStore.isVpsEnabled(this)) listOf(
        "Beranda" to { com.velsania.smltrack.ui.fragment.MainFragment() },
        "Absensi" to { com.velsania.smltrack.vps.AttendanceFragment() },
        "Laporan" to { com.velsania.smltrack.vps.ReportFormFragment() },
        "Pesan" to { PesanFragment() },
        "Area" to { com.velsania.smltrack.ui.fragment.LocationRequestFragment() },
        "Akun" to { AccountScreen() }
    ) else listOf(
        "Beranda" to { com.velsania.smltrack.ui.fragment.MainFragment() },
        "Area" to { com.velsania.smltrack.ui.fragment.LocationRequestFragment() },
        "Laporan" to { LaporanListActivity::class.java },
        "Jadwal" to { ScheduleListActivity::class.java }
    ) }

    /** The tab whose fragment is shown; a tab that opens an Activity hands the bar back to it. */
    private var shown = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (BackendModeStore.isVpsEnabled(this) && !VpsSessionHelper.isLoggedIn(this)) {
            VpsSessionHelper.openAccountActivity(this)
            finish()
            return
        }
        if (!BackendModeStore.isVpsEnabled(this)) {
            val gate = when {
                EmulatorSecurityChecker.isSupported(this) -> LicenseExpiredActivity::class.java
                !SessionManager(this).isLoggedIn() -> LoginActivity::class.java
                else -> null
            }
            if (gate != null) {
                startActivity(Intent(this, gate))
                finish()
                return
            }
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(FrameLayout(this).apply { id = containerId }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        tabs = TabLayout(this).apply {
            tabMode = TabLayout.MODE_SCROLLABLE
            setBackgroundColor(ViewFactory.resolveColor(context, ColorRes.white))
            screens.forEach { (title, _) -> addTab(newTab().setText(title)) }
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }
        root.addView(tabs, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        if (savedInstanceState == null) show(0)
    }

    private fun show(index: Int) {
        val screen = screens[index].second()
        if (screen is Class<*>) return startActivity(Intent(this, screen)).also { tabs.getTabAt(shown)?.select() }
        shown = index
        supportFragmentManager.beginTransaction()
            .replace(containerId, screen as Fragment)
            .commit()
    }

    /** Shows the number of unread director messages in the Pesan tab's title (none when zero). */
    fun updateMessageBadge(messages: JSONArray?) {
        val unread = PesanActivity.countUnread(this, messages)
        tabs.getTabAt(screens.indexOfFirst { it.first == "Pesan" })?.text = if (unread > 0) "Pesan ($unread)" else "Pesan"
    }

    /** The Akun tab: the settings page with its profile-photo flow (registered before the tab starts). */
    class AccountScreen : Fragment() {
        private val photoFlow = com.velsania.smltrack.vps.PhotoCaptureHelper(this)
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            com.velsania.smltrack.vps.VpsSettingsScreen.createSettingsView(this, photoFlow)
    }
}
