/*
 * Walks the user through the device settings GPS recording depends on, showing only the first one
 * that is still unmet, and builds its whole screen in code rather than from a layout. Each render
 * asks buildSteps for the live list of failing checks, then either draws that first step's card
 * or, when the list is empty, the finished cards. onResume starts a render, so returning from any
 * settings screen re-evaluates everything. Two flags survive recreation through the saved state
 * and change what the vendor and notification steps show. The caller gets RESULT_OK only from the
 * start button on the finished screen.
 */
package com.velsania.smltrack.ui

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.velsania.smltrack.util.ManufacturerSettingsHelper
import com.velsania.smltrack.util.SessionManager
import com.velsania.smltrack.vps.ConsentGate
import res.AppDrawables
import res.ColorRes

/**
 * Panduan menyiapkan GPS: menampilkan satu langkah pengaturan Android yang
 * belum selesai sekaligus.
 *
 * Urutan langkah:
 * 1. Lokasi di latar belakang.
 * 2. Baterai Tidak dibatasi.
 * 3. Izin merek HP untuk beberapa vendor.
 * 4. Notifikasi agar pengguna bisa melihat bahwa perekaman aktif.
 *
 * Pengaturan Samsung "Sleeping apps" bukan bagian prasyarat dan hanya
 * ditampilkan sebagai panduan opsional setelah semua langkah selesai.
 */
class TrackingReadinessActivity : AppCompatActivity() {

    /**
     * One pending setup step. key identifies the step to renderContent, and action is the click
     * handler for the primary button. buildSteps never passes completed, so every step in the list
     * is incomplete.
     */
    private data class ReadinessStep(
        val key: String,
        val title: String,
        val why: String,
        val instructions: List<String>,
        val actionLabel: String,
        val completed: Boolean = false,
        val action: () -> Unit
    )

    private lateinit var session: SessionManager
    private lateinit var content: LinearLayout

    /**
     * Set when the vendor step's action runs. Until then the manual confirmation button stays
     * hidden, because Android cannot check the vendor menu and the user must at least have opened
     * it.
     */
    private var vendorSettingsOpened = false
    /**
     * Set on the first runtime notification request, after which the notification step switches to
     * its open-app-settings variant.
     */
    private var notificationPermissionAsked = false

    /**
     * Registered as a property initializer so the launcher exists before the activity starts. The
     * callback ignores the granted flag and just re-renders, because buildSteps checks the
     * permission again anyway.
     */
    private val requestNotification = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { renderContent() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        // savedInstanceState is null on first launch, so both flags start false. The keys must
        // match the ones written in onSaveInstanceState.
        vendorSettingsOpened = savedInstanceState?.getBoolean("vendor_settings_opened") ?: false
        notificationPermissionAsked =
            savedInstanceState?.getBoolean("notification_permission_asked") ?: false
        // Root column that renderContent empties and refills; every card and heading is a direct
        // child of it.
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(28), dp(24), dp(32))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@TrackingReadinessActivity, ColorRes.screenBackground))
            addView(content)
        })
    }

    override fun onResume() {
        super.onResume()
        // Nothing is drawn in onCreate; the first render happens here, and later ones refresh
        // after the user comes back from system settings.
        renderContent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("vendor_settings_opened", vendorSettingsOpened)
        outState.putBoolean("notification_permission_asked", notificationPermissionAsked)
        super.onSaveInstanceState(outState)
    }

    /**
     * Rebuilds the whole screen from scratch. Removing all views first keeps repeated renders from
     * stacking duplicate cards.
     */
    private fun renderContent() {
        content.removeAllViews()
        val steps = buildSteps()
        // Example: location already granted, battery still optimized, notifications denied gives
        // steps = [battery, notification], so current is the battery step.
        val current = steps.firstOrNull { !it.completed }

        addContentText(
            text = "Siapkan GPS agar tidak putus",
            size = 25f,
            bold = true,
        )
        addContentText(
            text = "Hanya sekali saja. Ikuti satu langkah ini, lalu kembali ke aplikasi.",
            size = 15f,
            bold = false,
            topMargin = 8,
        )
        addContentText(
            text = "HP yang terdeteksi: ${ManufacturerSettingsHelper.phoneLabel()}",
            size = 13f,
            bold = false,
            topMargin = 10,
        )

        // Finished branch. The event is logged on every render that lands here, including each
        // resume while the screen stays complete.
        if (current == null) {
            session.noteTrackingEvent("tracking_readiness_complete")
            addCard {
                addText("✓ GPS siap dipakai", 21f, bold = true)
                addText(
                    "Pengaturan penting sudah lengkap. Saat bekerja, notifikasi SML harus tetap terlihat di atas layar.",
                    size = 15f,
                    bold = false,
                    topMargin = 8,
                )
                val startBtn = button("MULAI BEKERJA", true)
                startBtn.setOnClickListener {
                    // Only this button sets RESULT_OK; leaving the screen any other way keeps the
                    // activity's default result.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                addWithTopMargin(startBtn, 18)
            }
            addCard {
                // Read fresh on each render, so after the user returns from sound settings the
                // heading and the extra settings button update.
                val on = PesanActivity.isSoundEnabled(this@TrackingReadinessActivity)
                addText(
                    if (on) "Bunyi dan getar pesan sudah nyala"
                    else "Nyalakan bunyi dan getar pesan",
                    18f, bold = true,
                )
                addText(
                    "Pesan dari direktur berbunyi dan bergetar dengan pola sendiri, " +
                        "berbeda dari WhatsApp. Volume yang dipakai adalah volume " +
                        "pemberitahuan.",
                    14f, bold = false, topMargin = 8,
                )
                val cobaBtn = button("COBA SEKARANG", true)
                cobaBtn.setOnClickListener {
                    PesanActivity.playTest(this@TrackingReadinessActivity)
                }
                addWithTopMargin(cobaBtn, 16)
                if (!on) {
                    addText(
                        "Kalau tidak terasa, nyalakan bunyi dan getar untuk " +
                            "Pesan SML, lalu kembali ke sini.",
                        14f, bold = false, topMargin = 12,
                    )
                    val bukaBtn = button("BUKA PENGATURAN BUNYI", false)
                    bukaBtn.setOnClickListener {
                        PesanActivity.openSoundSettings(this@TrackingReadinessActivity)
                    }
                    addWithTopMargin(bukaBtn, 10)
                }
            }
            // Shown only on the finished screen and never added to buildSteps, so it can never
            // hold up the result.
            if (ManufacturerSettingsHelper.hasOptionalSamsungSleepingGuide()) {
                addCard {
                    addText("Tambahan untuk Samsung (opsional)", 18f, bold = true)
                    addText(
                        "Pada beberapa Samsung, termasuk tablet tertentu, daftar \u201cAplikasi yang tidak pernah tidur\u201d tidak menampilkan semua aplikasi. Bila SML tidak muncul setelah menekan tanda +, ini bukan kesalahan Anda dan tidak menghalangi perekaman GPS.",
                        size = 14f,
                        bold = false,
                        topMargin = 8,
                    )
                    addText(
                        "Yang wajib sudah diperiksa di langkah sebelumnya: Lokasi Izinkan setiap saat, Baterai Tidak dibatasi, dan Pemberitahuan diizinkan.",
                        size = 14f,
                        bold = false,
                        topMargin = 10,
                    )
                    addText(
                        "Jangan aktifkan Hemat daya. Bila SML terlihat di Aplikasi tidur atau Aplikasi tidur nyenyak, hapus dari daftar itu.",
                        size = 14f,
                        bold = false,
                        topMargin = 8,
                    )
                }
            }
            // Returning here keeps the step header, step card and warning below from being added
            // under the finished cards.
            return
        }

        // current is always the first element, so the label counts against the steps still
        // remaining. For example it reads 1 of 3, and after one step is done, 1 of 2.
        addContentText(
            text = "Langkah ${steps.indexOf(current) + 1} dari ${steps.size}",
            size = 15f,
            bold = true,
            topMargin = 24,
        )
        addCard {
            addText(current.title, 21f, bold = true)
            addText(current.why, 15f, bold = false, topMargin = 8)
            // Instructions are numbered from 1, with a wider gap above the first one to separate
            // the list from the explanation.
            current.instructions.forEachIndexed { index, instruction ->
                addText(
                    text = "${index + 1}. $instruction",
                    size = 16f,
                    bold = false,
                    topMargin = if (index == 0) 18 else 10,
                )
            }

            val primary = button(current.actionLabel, filled = true)
            // The handler belongs to a step built during this render, so its lambda sees the
            // current values of the two flags.
            primary.setOnClickListener { current.action() }
            addWithTopMargin(primary, 22)

            // The action sets vendorSettingsOpened without re-rendering. The confirmation button
            // therefore appears on the onResume render after the user comes back from the vendor
            // screen, or on a render after recreation restores the flag.
            if (current.key == "vendor" && vendorSettingsOpened) {
                addText(
                    "Android tidak dapat memeriksa menu khusus merek HP. Pastikan SML sudah ditambahkan, lalu tekan tombol di bawah.",
                    size = 13f,
                    bold = false,
                    topMargin = 16,
                )
                val confirm = button("SAYA SUDAH MENYELESAIKAN LANGKAH INI", false)
                confirm.setOnClickListener { confirmVendorSetup() }
                addWithTopMargin(confirm, 10)
            }
        }

        addContentText(
            text = "Jangan menekan Nanti. Perekaman GPS tetap dikunci sampai langkah ini selesai agar GPS tidak mudah berhenti saat layar mati.",
            size = 13f,
            bold = false,
            topMargin = 18,
        )
    }

    /**
     * Builds only the failing checks, always in the order location, battery, vendor, notification.
     * If every check passes the list is empty, which renderContent treats as finished.
     */
    private fun buildSteps(): List<ReadinessStep> {
        val steps = mutableListOf<ReadinessStep>()

        if (!ManufacturerSettingsHelper.hasBackgroundLocationPermission(this)) {
            // The action goes through ConsentGate with the background disclosure required, and the
            // location settings screen is opened only from the callback passed to it.
            steps += ReadinessStep(
                key = "location",
                title = "SML mengumpulkan lokasi di latar belakang",
                why = "SML mengumpulkan lokasi presisi Anda di latar belakang, termasuk saat aplikasi ditutup atau tidak digunakan, hanya selama Clock In, untuk peta tim. Perekaman berhenti setelah Clock Out.",
                instructions = listOf(
                    "Tekan Setuju pada penjelasan SML.",
                    "Pilih Izin.",
                    "Pilih Lokasi.",
                    "Pilih Izinkan setiap saat.",
                ),
                actionLabel = "SETUJU, BUKA IZIN LOKASI",
                action = {
                    ConsentGate.askLocationConsent(
                        activity = this,
                        requireBackgroundDisclosure = true,
                    ) { ManufacturerSettingsHelper.openLocationPermissionSettings(this) }
                },
            )
        }

        // Covered by this check alone; the vendor step below is a separate menu, as its text tells
        // the user.
        if (!ManufacturerSettingsHelper.isIgnoringBatteryOptimizations(this)) {
            steps += ReadinessStep(
                key = "battery",
                title = "Jadikan baterai Tidak dibatasi",
                why = "Ini mencegah Android menidurkan SML saat HP tidak dipakai.",
                instructions = listOf(
                    "Tekan tombol Buka pengaturan baterai.",
                    "Pilih Izinkan atau Tidak dibatasi jika muncul pilihan.",
                    "Kembali ke aplikasi ini.",
                ),
                actionLabel = "BUKA PENGATURAN BATERAI",
                action = { ManufacturerSettingsHelper.requestIgnoreBatteryOptimizations(this) },
            )
        }

        // The vendor step is needed only on devices the helper flags, and it stays until the
        // confirmation that confirmVendorSetup records is found again through the matching session
        // query.
        if (ManufacturerSettingsHelper.needsVendorAutostartConfirmation() &&
            !session.isVendorSetupConfirmedForCurrentVersion()
        ) {
            val guide = ManufacturerSettingsHelper.vendorGuide()
            // With no guide for this device the generic brand text and the generic three
            // instructions below are used.
            val brand = guide?.brand ?: "HP ini"
            // The label comes from the helper and is uppercased to match the other action buttons.
            steps += ReadinessStep(
                key = "vendor",
                title = "Izinkan SML tetap hidup",
                why = "$brand punya penghemat baterai tambahan. Menu ini berbeda dari pengaturan Tidak dibatasi.",
                instructions = guide?.steps
                    ?: listOf(
                        "Tekan tombol Buka pengaturan HP.",
                        "Cari Autostart atau pengelolaan daya aplikasi.",
                        "Izinkan SML berjalan di latar belakang.",
                    ),
                actionLabel = ManufacturerSettingsHelper.vendorSettingsStepLabel().uppercase(),
                action = {
                    vendorSettingsOpened = true
                    ManufacturerSettingsHelper.openManufacturerAutostartSettings(this)
                },
            )
        }

        if (!ManufacturerSettingsHelper.hasNotificationPermission(this)) {
            steps += ReadinessStep(
                key = "notification",
                title = "Izinkan pemberitahuan",
                why = "Notifikasi tetap adalah tanda bahwa SML sedang bekerja. Tanpanya, Anda sulit mengetahui bila GPS berhenti.",
                instructions = if (notificationPermissionAsked) {
                    // Variant shown once a runtime request has already been made; it points the
                    // user to the app's settings page.
                    listOf(
                        "Tekan tombol Buka pengaturan pemberitahuan.",
                        "Pilih Pemberitahuan.",
                        "Nyalakan Izinkan pemberitahuan.",
                    )
                } else {
                    // Variant for the first attempt, which uses the system permission dialog.
                    listOf(
                        "Tekan Izinkan pemberitahuan.",
                        "Pilih Izinkan pada pertanyaan Android.",
                    )
                },
                actionLabel = if (notificationPermissionAsked) {
                    "BUKA PENGATURAN PEMBERITAHUAN"
                } else {
                    "IZINKAN PEMBERITAHUAN"
                },
                action = {
                    if (notificationPermissionAsked) {
                        ManufacturerSettingsHelper.openApplicationSettings(this)
                    } else {
                        // The flag is set before launching so that, if the user denies, the
                        // re-render from the result callback already shows the settings variant.
                        notificationPermissionAsked = true
                        requestNotification.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
            )
        }

        return steps
    }

    /**
     * The user's word is the only completion signal for the vendor step. Storing it in the session
     * makes buildSteps drop the step, and the re-render moves on to the next step or to the
     * finished screen.
     */
    private fun confirmVendorSetup() {
        session.confirmVendorSetupForCurrentVersion()
        session.noteTrackingEvent("vendor_settings_confirmed")
        renderContent()
    }

    /**
     * Adds a padded card to the root column and runs build with the card as receiver, so addText
     * and addWithTopMargin calls inside it add to the card. Cards are spaced 10dp apart.
     */
    private fun addCard(build: LinearLayout.() -> Unit) {
        content.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(20), dp(20), dp(20))
                background = ContextCompat.getDrawable(context, AppDrawables.cardBackground)
                build()
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) },
        )
    }

    /**
     * Adds a full-width text line to the receiver, which is a card when called inside addCard.
     * topMargin is in dp, and the default 0 means no gap.
     */
    private fun LinearLayout.addText(
        text: String,
        size: Float,
        bold: Boolean,
        topMargin: Int = 0,
    ) {
        addView(
            TextView(context).apply {
                this.text = text
                textSize = size
                setTextColor(ContextCompat.getColor(context, ColorRes.textPrimary))
                if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { this.topMargin = dp(topMargin) },
        )
    }

    /**
     * Same styling as addText, but it always adds to the root column, for headings that sit
     * outside any card.
     */
    private fun addContentText(
        text: String,
        size: Float,
        bold: Boolean,
        topMargin: Int = 0,
    ) {
        content.addView(
            TextView(this).apply {
                this.text = text
                textSize = size
                setTextColor(ContextCompat.getColor(context, ColorRes.textPrimary))
                if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { this.topMargin = dp(topMargin) },
        )
    }

    /**
     * Adds a view at full width with a top gap given in dp.
     */
    private fun LinearLayout.addWithTopMargin(view: View, topMargin: Int) {
        addView(
            view,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { this.topMargin = dp(topMargin) },
        )
    }

    /**
     * filled gives the primary look, white text on the button drawable, 15sp and at least 56dp
     * tall. Otherwise the button keeps the platform background with secondary text color, 14sp and
     * at least 52dp.
     */
    private fun button(text: String, filled: Boolean): Button = Button(this).apply {
        this.text = text
        textSize = if (filled) 15f else 14f
        gravity = Gravity.CENTER
        if (filled) {
            setTextColor(ContextCompat.getColor(context, android.R.color.white))
            background = ContextCompat.getDrawable(context, AppDrawables.primaryButtonBackground)
            minHeight = dp(56)
        } else {
            setTextColor(ContextCompat.getColor(context, ColorRes.secondaryButtonText))
            minHeight = dp(52)
        }
    }

    /**
     * Converts dp to pixels and truncates the result. For example 24dp at density 2.75 gives 66.0,
     * so 66px, while 10dp at density 1.5 gives 15.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object
}
