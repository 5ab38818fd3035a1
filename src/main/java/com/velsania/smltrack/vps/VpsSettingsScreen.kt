/*
 * Builds two screens programmatically inside a fragment: a work-area list of sites fetched from
 * the server, and a settings page with a profile card, work and account menus, and a server-status
 * banner. Both screens return a scroll view whose contents are filled in later by coroutines in
 * the fragment's lifecycle scope, so network results arrive after the view is shown. Parts of each
 * screen depend on server data. Site rows are shown only when the sites request succeeds, and the
 * organization-switch and GPS items appear only when their requests succeed. Private helpers build
 * the site rows, the legend, the error and empty states, and the backup and delete-account
 * dialogs.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Outline
import android.net.Uri
import android.os.SystemClock
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velsania.aplikasi.vps.BrowserLauncher
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsPrivacyActivity
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.ui.AreaActivity
import com.velsania.smltrack.ui.MonitorWebActivity
import com.velsania.smltrack.ui.TrackingReadinessActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.concurrent.CancellationException
import org.json.JSONObject
import theme.AppColors
import theme.AppIcons
import com.velsania.smltrack.vps.Recency as SiteFreshness

/**
 * Screen builder untuk Pengaturan / Akun SML dan Area kerja.
 * Berisi profil user, menu, GPS, dan logout.
 */
object VpsSettingsScreen {

    /**
     * Returns the work-area scroll view immediately with a loading placeholder; the site list is
     * filled by loadSites and then refreshed quietly while the view stays attached to a window.
     * Admins additionally see an info card with a button that opens the monitor activity.
     */
    fun createWorkAreaView(fragment: Fragment): View {
        val context = fragment.requireContext()
        // Admin status is read once when the view is built, so a role change only shows after the
        // screen is rebuilt.
        val isAdmin = VpsSessionHelper.isAdmin(context)
        val (scroll, page) = ViewFactory.buildScrollScreen(context)
        page.addView(ViewFactory.createHeaderRow(context, "Area kerja"))
        val area = ViewFactory.createVerticalLayout(context)
        page.addView(area, ViewFactory.createMarginParams(context, top = 18))
        // The card and its text are always built, but the card is only added to the page for
        // admins, so non-admins never see it.
        val infoCard = ViewFactory.createPaddedCard(context)
        val infoRow = ViewFactory.createRow(context); infoRow.addView(ViewFactory.createIcon(context, AppIcons.info, AppColors.green, 22))
        val body = ViewFactory.createTextView(
            context,
            if (isAdmin) "Tambah atau ubah lokasi kerja melalui Monitor. Perubahan langsung terlihat di aplikasi staf."
            else "Perlu lokasi baru? Sampaikan ke Owner atau Admin. Mereka yang menambahkan lokasi dan menugaskan Anda.",
            14f, 500, AppColors.textMuted
        )
        infoRow.addView(body, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ViewFactory.dpToPx(context, 12) })
        infoCard.addView(infoRow)
        if (isAdmin) {
            val openMonitor = ViewFactory.createOutlinedButton(context, "Buka Monitor")
            openMonitor.setOnClickListener {
                fragment.startActivity(Intent(context, MonitorWebActivity::class.java))
            }
            infoCard.addView(openMonitor, ViewFactory.createMarginParams(context, top = 14))
        }
        if (isAdmin) {
            page.addView(infoCard, ViewFactory.createMarginParams(context, top = 16))
        }
        // Non-silent first load: clears the area and shows the loading text before the request
        // starts.
        loadSites(fragment, context, area)
        // Holds the polling coroutine between attach and detach callbacks so that at most one loop
        // runs per attachment.
        var refreshJob: Job? = null
        scroll.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // Cancels any earlier loop first, because a view can be attached again without a
                // detach callback having cancelled the job.
                refreshJob?.cancel()
                refreshJob = fragment.lifecycleScope.launch {
                    // Starting with active = true and lastRefresh = now prevents an immediate
                    // reload on attach, since the initial loadSites call has just run.
                    var active = true
                    var lastRefresh = SystemClock.elapsedRealtime()
                    // Muat ulang diam-diam tiap menit, atau saat tab kembali terlihat
                    while (true) {
                        val visible = fragment.isAdded && !fragment.isHidden
                        val now = SystemClock.elapsedRealtime()
                        // Reloads when the tab has just become visible again or a minute has
                        // passed. For example, if the tab is hidden at 10 s and shown at 30 s, the
                        // loop sees active = false on its next tick and reloads. If the tab stays
                        // visible, the reload happens when now - lastRefresh first reaches 60,000
                        // ms, checked every 2 s.
                        if (visible && (!active || now - lastRefresh >= 60_000)) {
                            loadSites(fragment, context, area, silent = true)
                            lastRefresh = now
                        }
                        // Remembers this tick's visibility so that the next tick can detect a
                        // hidden-to-visible transition.
                        active = visible
                        delay(2_000)
                    }
                }
            }

            override fun onViewDetachedFromWindow(view: View) {
                // Stops polling while detached; the job is recreated on the next attach.
                refreshJob?.cancel()
                refreshJob = null
            }
        })
        return scroll
    }

    /**
     * Builds the settings page synchronously, then launches one coroutine that fills in profile,
     * organization and tracking details from the server. photoFlow supplies the photo dialog and
     * reports new photo versions back through a callback.
     */
    fun createSettingsView(fragment: Fragment, photoFlow: PhotoCaptureHelper): View {
        val context = fragment.requireContext()
        val session = VpsSessionStore(context)
        val (scroll, page) = ViewFactory.buildScrollScreen(context)
        VpsSessionHelper.isAdmin(context)

        page.addView(ViewFactory.createHeaderRow(context, "Pengaturan"))

        // ── Kartu profil ─────────────────────────────────────────────────────
        val avatar = AvatarView(context, 56)
        // These locals are captured by the click listeners and coroutines below. A tap on the
        // avatar uses whatever name and photo have arrived by then, or null if the server has not
        // answered yet.
        var profilePhoto: Bitmap? = null
        var profileName: String? = null
        var photoVersion = ""
        // Shows the disk-cached avatar immediately when a user id is stored, before any network
        // fetch.
        session.userId?.let { uid ->
            AvatarCache.loadFromDisk(context, uid)?.let { bmp ->
                profilePhoto = bmp
                avatar.setPhoto(bmp)
            }
        }
        avatar.setOnClickListener {
            photoFlow.requestShowPhotoDialog(false, profileName, profilePhoto)
        }
        avatar.contentDescription = "Foto profil. Ketuk untuk mengubah."

        // Fetches the photo for the current photoVersion; a blank version means no known photo, so
        // nothing is fetched and the cached avatar stays.
        fun loadProfilePhoto() {
            if (photoVersion.isBlank()) return
            fragment.lifecycleScope.launch {
                val bitmap = AvatarCache.getAvatar(context, session.userId, photoVersion)
                profilePhoto = bitmap
                avatar.setPhoto(bitmap)
            }
        }
        // After the user changes the photo, the new version triggers a fresh fetch, so the avatar
        // updates without reloading the page.
        photoFlow.onSaved = { version ->
            photoVersion = version
            loadProfilePhoto()
        }

        val nameTv = ViewFactory.createTextView(context, "Akun SML", 18f, 800)
        val emailTv = ViewFactory.createTextView(context, "", 13f, 500, AppColors.textMuted).apply { visibility = View.GONE }
        // A missing or blank organization name falls back to a generic label.
        val orgName = session.orgName ?: ""
        val orgTv = ViewFactory.createTextView(
            context,
            if (orgName.isBlank()) "Perusahaan Anda" else orgName,
            14f,
            600
        )
        val profileCard = ViewFactory.createPaddedCard(context)
        val profileRow = ViewFactory.createRow(context)
        profileRow.addView(avatar, LinearLayout.LayoutParams(ViewFactory.dpToPx(context, 56), ViewFactory.dpToPx(context, 56)))
        val textCol = ViewFactory.createVerticalLayout(context)
        textCol.addView(nameTv)
        textCol.addView(emailTv, ViewFactory.createMarginParams(context, top = 2))
        profileRow.addView(textCol, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ViewFactory.dpToPx(context, 14) })
        profileCard.addView(profileRow)
        // Perusahaan dan peran di bawah
        profileCard.addView(ViewFactory.createDivider(context, 0), ViewFactory.createMarginParams(context, height = 1, top = 16))
        val orgRow = ViewFactory.createRow(context)
        orgRow.addView(ViewFactory.createIcon(context, AppIcons.building, AppColors.textMuted, 20))
        orgRow.addView(orgTv, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ViewFactory.dpToPx(context, 10) })
        // The role badge is built from the stored role, with an empty string when none is stored.
        orgRow.addView(ViewFactory.createBadge(context, VpsSessionHelper.roleLabel(session.role ?: ""), ViewFactory.BadgeTone.GREEN))
        profileCard.addView(orgRow, ViewFactory.createMarginParams(context, top = 14))
        profileCard.addView(ViewFactory.createTextView(context, "Data absensi Anda dapat dilihat Owner atau Admin perusahaan ini.", 12f, 500, AppColors.textMuted), ViewFactory.createMarginParams(context, top = 10))
        page.addView(profileCard, ViewFactory.createMarginParams(context, top = 18))

        // ── Banner sync ──────────────────────────────────────────────────────
        val offlineBadge = ViewFactory.createIcon(context, AppIcons.cloud, AppColors.green, 22)
        val offlineTitle = ViewFactory.createTextView(context, "Menghubungkan ke server SML…", 15f, 700)
        val offlineSubtitle = ViewFactory.createTextView(context, "Data absensi Anda disimpan di server SML, bukan hanya di HP ini.", 13f, 500, AppColors.textMuted)
        val offlineCard = ViewFactory.createPaddedCard(context)
        // The banner starts hidden and only becomes visible in the catch block below when the
        // monitor request fails.
        offlineCard.visibility = View.GONE
        val offlineRow = ViewFactory.createRow(context)
        val warningIcon = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            setBackgroundResource(AppIcons.greenCircle)
            addView(offlineBadge)
        }
        offlineRow.addView(warningIcon, LinearLayout.LayoutParams(ViewFactory.dpToPx(context, 44), ViewFactory.dpToPx(context, 44)))
        val offlineText = ViewFactory.createVerticalLayout(context)
        offlineText.addView(offlineTitle)
        offlineText.addView(offlineSubtitle, ViewFactory.createMarginParams(context, top = 2))
        offlineRow.addView(offlineText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ViewFactory.dpToPx(context, 14) })
        offlineCard.addView(offlineRow)
        page.addView(offlineCard, ViewFactory.createMarginParams(context, top = 12))

        // ── Menu aksi: Kerja ─────────────────────────────────────────────────
        val actionCard = ViewFactory.createPaddedCard(context, 8)
        // Area kerja
        if (CustomReportsFlag.isFieldReportsEnabled(context)) {
            actionCard.addView(ViewFactory.createMenuItem(context, AppIcons.map, "Area kerja", "Daftar lokasi dan batas petanya") {
                fragment.startActivity(Intent(context, AreaActivity::class.java))
            })
            actionCard.addView(ViewFactory.createDivider(context))
        }
        // Jadwal kerja
        actionCard.addView(ViewFactory.createMenuItem(context, AppIcons.calendar, "Jadwal kerja", "Kalender hari kerja dan libur Anda") {
            fragment.startActivity(Intent(context, ScheduleCalendarActivity::class.java))
        })
        // Cadangan laporan grup
        actionCard.addView(ViewFactory.createDivider(context))
        // The subtitle reflects whether backup settings were saved when the page was built; it
        // does not update after saving in the dialog.
        actionCard.addView(ViewFactory.createMenuItem(
            context,
            AppIcons.document,
            "Cadangan laporan grup",
            if (ReportBackup.isConfigured(context)) "Siap dipakai bila server tidak menjawab"
            else "Belum diisi. Untuk kirim laporan saat server gangguan"
        ) { showBackupDialog(fragment) })
        // Empty placeholders keep their position in the menu; the server coroutine later adds the
        // organization-switch item and the GPS item into them.
        val organizationCard = ViewFactory.createVerticalLayout(context)
        val trackingCard = ViewFactory.createVerticalLayout(context)
        actionCard.addView(organizationCard)
        actionCard.addView(trackingCard)
        page.addView(ViewFactory.createSectionLabel(context, "Kerja"), ViewFactory.createMarginParams(context, start = 4, top = 24))
        page.addView(actionCard, ViewFactory.createMarginParams(context, top = 10))

        // ── Menu aksi: Akun ──────────────────────────────────────────────────
        val accountCard = ViewFactory.createPaddedCard(context, 8)

        // Foto profil
        accountCard.addView(
            ViewFactory.createMenuItem(
                context,
                AppIcons.camera,
                "Foto profil",
                "Foto yang tampil di absensi, laporan, dan peta tim"
            ) {
                photoFlow.requestShowPhotoDialog(false, profileName, profilePhoto)
            }
        )
        // Kebijakan privasi
        accountCard.addView(ViewFactory.createDivider(context))
        accountCard.addView(ViewFactory.createMenuItem(context, AppIcons.document, "Kebijakan privasi", "Data lokasi, kamera, dan wajah yang dikumpulkan SML") {
            fragment.startActivity(Intent(context, VpsPrivacyActivity::class.java))
        })
        accountCard.addView(ViewFactory.createDivider(context))
        accountCard.addView(ViewFactory.createMenuItem(context, AppIcons.document, "Ketentuan layanan", "Syarat pemakaian SML") {
            BrowserLauncher.openUrl(context, "https://sml.example/terms.html")
        })
        accountCard.addView(ViewFactory.createDivider(context))
        accountCard.addView(ViewFactory.createMenuItem(context, AppIcons.exit, "Hapus akun", "Menghapus masuk, foto profil, dan pola wajah. Catatan jam kerja tetap milik perusahaan", true) {
            showDeleteAccountDialog(fragment)
        })
        // Keluar
        accountCard.addView(ViewFactory.createDivider(context))
        // The dialog asks for confirmation before logout; logout runs in a coroutine so it is tied
        // to the fragment's lifecycle.
        accountCard.addView(ViewFactory.createMenuItem(context, AppIcons.exit, "Keluar dari akun", "Anda perlu masuk lagi untuk memakai aplikasi", true) {
            MaterialAlertDialogBuilder(context)
                .setTitle("Keluar dari aplikasi?")
                .setMessage("Kalau Anda masih Clock In, keluar akun mencatat Clock Out sekarang.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Keluar") { _, _ ->
                    fragment.lifecycleScope.launch { VpsSessionHelper.logout(context) }
                }.show()
        })
        page.addView(ViewFactory.createSectionLabel(context, "Akun"), ViewFactory.createMarginParams(context, start = 4, top = 24))
        page.addView(accountCard, ViewFactory.createMarginParams(context, top = 10))

        // ── Footer versi ─────────────────────────────────────────────────────
        val footer = ViewFactory.createTextView(context, "SML \u00b7 Sistem Manajemen Lapangan\nVersi 0.6.112", 12f, 500, AppColors.textMuted).apply { gravity = Gravity.CENTER }
        page.addView(footer, ViewFactory.createMarginParams(context, top = 28, bottom = 8))

        // ── Fetch data dari server ────────────────────────────────────────────
        fragment.lifecycleScope.launch {
            val api = VpsApi(context)
            try {
                val monitorJson = api.get("/v1/monitor")
                // A missing "data" object throws and is handled as a connection failure, while a
                // missing "profile" just leaves the defaults.
                val profile = monitorJson.getJSONObject("data").optJSONObject("profile")
                if (profile != null) {
                    // optString can yield the text "null" for JSON null values, so both blank and
                    // "null" are ignored and the placeholder name stays.
                    profile.optString("name").let { name ->
                        if (name.isNotBlank() && name != "null") {
                            nameTv.text = name
                            profileName = name
                            avatar.setName(name)
                        }
                    }
                    // The server photo version replaces the local one and starts a fetch; when it
                    // is absent, the disk-cached avatar shown earlier is kept.
                    val remotePhotoV: String? = profile.optString("photoV").let { if (it.isBlank() || it == "null") null else it }
                    if (remotePhotoV != null) {
                        photoVersion = remotePhotoV
                        loadProfilePhoto()
                    }
                    profile.optString("email").let { email ->
                        if (email.isNotBlank() && email != "null") {
                            emailTv.text = email
                            emailTv.visibility = View.VISIBLE
                        }
                    }
                }
                // A successful response hides the banner in case it had been shown before.
                offlineCard.visibility = View.GONE
            } catch (error: Exception) {
                // Rethrowing cancellation lets the coroutine stop normally when the fragment's
                // lifecycle ends instead of showing an error banner.
                if (error is CancellationException) throw error
                // The failure banner switches to an amber warning icon and the error text produced
                // by the session helper.
                offlineBadge.setImageResource(AppIcons.warning)
                offlineBadge.imageTintList = ColorStateList.valueOf(ViewFactory.resolveColor(context, AppColors.amber))
                offlineCard.visibility = View.VISIBLE
                offlineTitle.text = "Belum terhubung ke server"
                offlineSubtitle.text = VpsSessionHelper.errorMessage(error)
                // A 401 status means the session is no longer accepted, so the session helper
                // handles it after the banner is shown.
                if (error is VpsException && error.status == 401) {
                    VpsSessionHelper.openAccountActivity(context)
                }
                return@launch
            }
            try {
                // A photo the organisation requires and the user lacks is asked for at once, in the
                // dialog that can't be closed.
                AvatarCache.fetchStatus(context).let { if (it.required && !it.has) photoFlow.requestShowPhotoDialog(true, profileName, profilePhoto) }
                val meJson = api.get("/v1/me")
                // Organization errors are swallowed below, so the switch item simply does not
                // appear if this request fails.
                val orgs = VpsSessionHelper.parseObjects(meJson.getJSONObject("data").optJSONArray("organizations"))
                // The switch item is offered only to users in more than one organization; with one
                // or none there is nothing to choose.
                if (orgs.size > 1) {
                    organizationCard.addView(ViewFactory.createDivider(context))
                    organizationCard.addView(ViewFactory.createMenuItem(context, AppIcons.swap, "Ganti perusahaan", "Anda terdaftar di ${orgs.size} perusahaan") {
                        // Labels are built when the item is tapped, each as "name · role", in the
                        // same order as orgs so the tapped index maps straight back.
                        val names = orgs.map { "${it.optString("name")} · ${VpsSessionHelper.roleLabel(it.optString("role"))}" }
                        MaterialAlertDialogBuilder(context)
                            .setTitle("Pilih perusahaan")
                            .setItems(names.toTypedArray()) { _, index ->
                                session.selectOrganization(orgs[index])
                                OfflinePunchQueue.saveWhoName(context, meJson.getJSONObject("data").optString("name"))
                                // After the selection is stored, the main activity is opened again
                                // so the app runs under the chosen organization.
                                VpsSessionHelper.openMainActivity(context)
                            }
                            .setNegativeButton("Batal", null).show()
                    })
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
            try {
                val tracking = api.get("/v1/tracking/status").getJSONObject("data")
                // The GPS setup item appears only when both proSeat and pro are true; either flag
                // missing counts as false.
                if (tracking.optBoolean("proSeat", false) && tracking.optBoolean("pro", false)) {
                    // Missing device requirements are counted when the page is built; the subtitle
                    // shows "3 langkah…" when three are missing and does not refresh after the
                    // guide is completed.
                    val missing = VpsTracking.missingRequirements(context)
                    trackingCard.addView(ViewFactory.createDivider(context))
                    trackingCard.addView(ViewFactory.createMenuItem(
                        context,
                        AppIcons.gps,
                        "Siapkan GPS peta tim",
                        if (missing.isEmpty()) "Pengaturan HP sudah lengkap" else "${missing.size} langkah belum selesai. Ketuk untuk memulai panduan."
                    ) {
                        fragment.startActivity(Intent(context, TrackingReadinessActivity::class.java))
                    })
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            }
        }

        return scroll
    }

    // ── Private helpers ───────────────────────────────────────────

    private fun showBackupDialog(fragment: Fragment) {
        // Lets the user enter a backup URL and secret, pre-filled from the stored values; nothing
        // is written unless Simpan is pressed.
        val context = fragment.requireContext()
        val urlInput = EditText(context)
        urlInput.hint = "https://script.google.com/..."
        urlInput.setText(ReportBackup.getUrl(context))
        urlInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        val secretInput = EditText(context)
        secretInput.hint = "Sandi cadangan"
        secretInput.setText(ReportBackup.getSecret(context))
        val form = LinearLayout(context)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(ViewFactory.dpToPx(context, 22), ViewFactory.dpToPx(context, 8), ViewFactory.dpToPx(context, 22), 0)
        form.addView(urlInput)
        form.addView(secretInput, ViewFactory.createMarginParams(context, top = 8))
        MaterialAlertDialogBuilder(context)
            .setTitle("Cadangan laporan grup")
            .setMessage("Dipakai hanya saat server SML tidak menjawab. Kunci WhatsApp tidak disimpan di HP.")
            .setView(form)
            .setNegativeButton("Batal", null)
            .setPositiveButton("Simpan") { _, _ ->
                ReportBackup.saveConfig(context, urlInput.text.toString(), secretInput.text.toString())
            }.show()
    }

    /**
     * The confirm button sends the delete request with the fixed confirm value "HAPUS"; no text
     * entry is read.
     */
    private fun showDeleteAccountDialog(fragment: Fragment) {
        val context = fragment.requireContext()
        MaterialAlertDialogBuilder(context)
            .setTitle("Hapus akun SML?")
            .setMessage("Menghapus akun akan mencabut akses login Anda serta menghapus foto profil dan data wajah secara permanen. Catatan riwayat jam kerja tetap tersimpan sebagai arsip perusahaan. Ketik HAPUS atau tekan Konfirmasi untuk melanjutkan.")
            .setNegativeButton("Batal", null)
            .setPositiveButton("Konfirmasi") { _, _ ->
                fragment.lifecycleScope.launch {
                    try {
                        // The server delete must succeed before any local data is cleared; if it
                        // throws, local account data and the session stay untouched.
                        VpsApi(context).post("/v1/account/delete", JSONObject().put("confirm", "HAPUS"))
                        // Local data is cleared before logout, and the toast is shown last, after
                        // logout has run.
                        LocalAccountData.clear(context)
                        VpsSessionHelper.logout(context)
                        Toast.makeText(context, "Akun dihapus.", Toast.LENGTH_LONG).show()
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        // Server lama belum punya endpoint hapus akun
                        val notAvailable = error is VpsException && (error.status == 404 || error.code == "NOT_FOUND")
                        Toast.makeText(
                            context,
                            if (notAvailable) "Penghapusan akun belum aktif di server. Akun Anda tidak dihapus." else VpsSessionHelper.errorMessage(error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.show()
    }

    /**
     * Loads /v1/sites into list. When silent is false, the list is first replaced by a loading
     * line. When silent is true, the existing rows stay until new data arrives, and failures are
     * ignored except an expired session.
     */
    private fun loadSites(fragment: Fragment, context: Context, list: LinearLayout, silent: Boolean = false) {
        if (!silent) {
            list.removeAllViews()
            val loading = ViewFactory.createTextView(context, "Memuat lokasi dari server…", 14f, 500, AppColors.textMuted)
            loading.gravity = Gravity.CENTER
            list.addView(loading, ViewFactory.createMarginParams(context, top = 24, bottom = 24))
        }
        fragment.lifecycleScope.launch {
            try {
                // A missing "data" array is passed to parseObjects; an empty result shows the "no
                // sites" message without a retry button.
                val sites = VpsSessionHelper.parseObjects(VpsApi(context).get("/v1/sites").optJSONArray("data"))
                // Old rows are removed only after the request succeeds, so a silent refresh never
                // leaves the list blank while loading.
                list.removeAllViews()
                if (sites.isEmpty()) {
                    showSitesMessage(
                        fragment, context, list, "Belum ada lokasi kerja",
                        "Hubungi Owner atau Admin untuk menambahkan lokasi atau menugaskan Anda ke lokasi kerja.",
                        false
                    )
                    return@launch
                }
                list.addView(
                    ViewFactory.createTextView(context, "${sites.size} lokasi tersedia", 13f, 600, AppColors.textMuted),
                    ViewFactory.createMarginParams(context, start = 4, bottom = 6)
                )
                list.addView(createLegend(context), ViewFactory.createMarginParams(context, start = 4, bottom = 10))
                val siteCard = ViewFactory.createPaddedCard(context, 8)
                // One timestamp is taken for the whole list so that every row is classified
                // against the same moment.
                val now = Instant.now()
                sites.forEachIndexed { index, site ->
                    if (index > 0) siteCard.addView(ViewFactory.createDivider(context, 74))
                    siteCard.addView(createSiteRow(fragment, context, site, now))
                }
                list.addView(siteCard)
                list.addView(
                    ViewFactory.createTextView(context, "Peta \u00a9 OpenStreetMap", 11f, 500, AppColors.textMuted),
                    ViewFactory.createMarginParams(context, start = 4, top = 8)
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // Muat ulang diam-diam hanya menampilkan galat saat sesi kedaluwarsa
                if (silent && (error !is VpsException || error.status != 401)) return@launch
                showSitesMessage(fragment, context, list, "Lokasi belum bisa dimuat", VpsSessionHelper.errorMessage(error), true)
                if (error is VpsException && error.status == 401) {
                    VpsSessionHelper.openAccountActivity(context)
                }
            }
        }
    }

    /**
     * Replaces list with a single card. With retry = true it shows a warning icon and a "Coba
     * lagi" button that runs a non-silent load; otherwise it shows a pin icon and no button.
     */
    private fun showSitesMessage(
        fragment: Fragment,
        context: Context,
        list: LinearLayout,
        title: String,
        message: String,
        retry: Boolean
    ) {
        list.removeAllViews()
        val card = ViewFactory.createPaddedCard(context)
        card.addView(ViewFactory.createEmptyState(context, if (retry) AppIcons.warning else AppIcons.pin, title, message))
        if (retry) {
            val retryButton = ViewFactory.createSecondaryButton(context, "Coba lagi")
            retryButton.setOnClickListener { loadSites(fragment, context, list) }
            card.addView(retryButton)
        }
        list.addView(card)
    }

    /**
     * Builds one tappable site row: a freshness-coloured badge (replaced by a map thumbnail when
     * one loads), a freshness dot, the name, geometry and last-visit text, and a chevron. Tapping
     * the row opens a map search at the site's coordinates.
     */
    private fun createSiteRow(fragment: Fragment, context: Context, site: JSONObject, now: Instant): View {
        // Polygon sites are described as an area boundary; every other type shows its radius, e.g.
        // radiusM 150 gives "Radius 150 m". A missing radius reads as 0.
        val geometry = if (site.optString("geometryType") == "polygon") "Batas area"
        else "Radius ${site.optInt("radiusM")} m"
        // A JSON null or an absent lastVisitAt becomes Kotlin null, and is passed that way to the
        // freshness rules rather than as the text "null".
        val lastVisitAt = if (site.isNull("lastVisitAt")) null else site.optString("lastVisitAt")
        val freshness = VisitTimeFormatter.recencyOf(lastVisitAt, now, VpsSessionHelper.zone)
        val visitLabel = VisitTimeFormatter.lastVisitLabel(lastVisitAt, now, VpsSessionHelper.zone)
        val name = site.optString("name")
        // Maps freshness to badge background, icon tint and visit-text colour. LIVE and NEW share
        // the green badge, but only LIVE colours the visit text green, while NEW uses muted text.
        // MID is amber and OLD is grey.
        val (badgeBackground, iconTint, visitColor) = when (freshness) {
            SiteFreshness.LIVE, SiteFreshness.NEW -> Triple(
                AppIcons.greenCircle,
                AppColors.green,
                if (freshness == SiteFreshness.LIVE) AppColors.green else AppColors.textMuted
            )
            SiteFreshness.MID -> Triple(AppIcons.amberCircle, AppColors.amber, AppColors.amber)
            SiteFreshness.OLD -> Triple(AppIcons.greyCircle, AppColors.textMuted, AppColors.textMuted)
        }
        val row = ViewFactory.createRow(context)
        row.minimumHeight = ViewFactory.dpToPx(context, 72)
        row.setPadding(ViewFactory.dpToPx(context, 4), ViewFactory.dpToPx(context, 8), ViewFactory.dpToPx(context, 4), ViewFactory.dpToPx(context, 8))
        val ripple = TypedValue()
        // Resolves the theme's selectable background so the row shows the standard touch ripple.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
        row.setBackgroundResource(ripple.resourceId)
        row.isClickable = true
        row.isFocusable = true

        val iconFrame = FrameLayout(context)
        val badge = LinearLayout(context)
        badge.gravity = Gravity.CENTER
        badge.setBackgroundResource(badgeBackground)
        badge.addView(ViewFactory.createIcon(context, AppIcons.pin, iconTint))
        // The 44 dp badge sits at the top-start of the 56 dp frame, offset by 2 dp, leaving the
        // bottom-end corner for the freshness dot.
        val badgeParams = FrameLayout.LayoutParams(ViewFactory.dpToPx(context, 44), ViewFactory.dpToPx(context, 44), Gravity.TOP or Gravity.START)
        badgeParams.topMargin = ViewFactory.dpToPx(context, 2)
        badgeParams.marginStart = ViewFactory.dpToPx(context, 2)
        iconFrame.addView(badge, badgeParams)
        // Ganti ikon dengan cuplikan peta bila sudah tersedia
        SiteMapRenderer.loadSiteMap(context, site) { bitmap ->
            val thumb = ImageView(context)
            thumb.setImageBitmap(bitmap)
            thumb.scaleType = ImageView.ScaleType.CENTER_CROP
            // The thumbnail is decorative; the row's content description already covers the site
            // for screen readers.
            thumb.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            thumb.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            thumb.clipToOutline = true
            // Clearing the background stops the coloured circle from showing around the clipped
            // image.
            badge.setBackgroundResource(0)
            badge.removeAllViews()
            badge.addView(thumb, LinearLayout.LayoutParams(ViewFactory.dpToPx(context, 44), ViewFactory.dpToPx(context, 44)))
        }
        iconFrame.addView(
            RecencyDotView(context, freshness),
            FrameLayout.LayoutParams(ViewFactory.dpToPx(context, 28), ViewFactory.dpToPx(context, 28), Gravity.BOTTOM or Gravity.END)
        )
        row.addView(iconFrame, LinearLayout.LayoutParams(ViewFactory.dpToPx(context, 56), ViewFactory.dpToPx(context, 56)))

        val textCol = ViewFactory.createVerticalLayout(context)
        // OLD sites have their name dimmed; all others use the primary text colour.
        textCol.addView(ViewFactory.createTextView(context, name, 15f, 700, if (freshness == SiteFreshness.OLD) AppColors.textMuted else AppColors.textPrimary))
        textCol.addView(
            ViewFactory.createTextView(context, "$geometry \u00b7 ketuk untuk melihat peta", 13f, 500, AppColors.textMuted),
            ViewFactory.createMarginParams(context, top = 2)
        )
        textCol.addView(
            ViewFactory.createTextView(context, visitLabel, 13f, if (freshness == SiteFreshness.LIVE) 700 else 600, visitColor),
            ViewFactory.createMarginParams(context, top = 3)
        )
        row.addView(textCol, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = ViewFactory.dpToPx(context, 14)
            marginEnd = ViewFactory.dpToPx(context, 8)
        })
        row.addView(ViewFactory.createIcon(context, AppIcons.chevronRight, AppColors.textMuted, 20))
        // Combines name, geometry, visit label and a spoken freshness description, so
        // screen-reader users get the meaning of the coloured dot.
        row.contentDescription = "$name. $geometry. $visitLabel, ${VisitTimeFormatter.label(freshness)}. Ketuk untuk melihat peta"
        row.setOnClickListener {
            // Uses optDouble, so a missing coordinate becomes NaN and is written into the query as
            // text.
            val query = "${site.optDouble("latitude")},${site.optDouble("longitude")}"
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=$query")))
        }
        return row
    }

    // ── Legenda kesegaran kunjungan ───────────────────────────────

    private fun createLegend(context: Context): View {
        val legend = ViewFactory.createRow(context)
        legend.gravity = Gravity.CENTER_VERTICAL
        // The order of the entries sets their order on screen: freshest first, OLD last.
        val entries = listOf(
            SiteFreshness.LIVE to "Baru saja",
            SiteFreshness.NEW to "\u2264 4 hari",
            SiteFreshness.MID to "5\u201310 hari",
            SiteFreshness.OLD to "Lama"
        )
        for ((freshness, label) in entries) {
            // Dots are drawn at 0.7 scale inside 20 dp boxes, smaller than the 28 dp dots on the
            // site rows.
            legend.addView(
                RecencyDotView(context, freshness, scale = 0.7f),
                LinearLayout.LayoutParams(ViewFactory.dpToPx(context, 20), ViewFactory.dpToPx(context, 20))
            )
            val text = ViewFactory.createTextView(context, label, 12f, 600, AppColors.textMuted)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = ViewFactory.dpToPx(context, 2)
                marginEnd = ViewFactory.dpToPx(context, 12)
            }
            legend.addView(text, params)
        }
        // The spoken description spells out the ranges in words, because the visible labels rely
        // on the ≤ and en-dash symbols.
        legend.contentDescription = "Keterangan: Baru saja, sampai 4 hari, 5 sampai 10 hari, lama atau belum pernah dikunjungi"
        return legend
    }
}
