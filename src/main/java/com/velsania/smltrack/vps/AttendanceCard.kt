/*
 * The Beranda tab's Clock In / Clock Out card in VPS mode. It shows today's state from the server
 * (sites and today's attendance report, loaded side by side) or, offline, from the stored copy with
 * the queued punches replayed over it. A punch asks for the location consent and permission, takes
 * one fix, finds the site from the geofences and posts the action ("in", "checkin", "leave",
 * "out") to /v1/attendance with an idempotency key. The server's answers decide the rest: a note
 * where it asks for one, the face check where the organisation requires it, the error's message
 * otherwise; a punch that fails on the network is queued for OfflinePunchWorker. After a punch the
 * tracking follows the server and the clock-out reminder is set again.
 */
package com.velsania.smltrack.vps

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsProtocol
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.util.FakeGpsDetector
import com.velsania.smltrack.util.LocationEngine
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import res.ColorRes

/**
 * Kartu Clock In / Clock Out di tab Beranda. Dibuat di onCreate fragmen [host] (peluncur hasil
 * kamera wajah dan izin lokasi didaftarkan di sini).
 */
class AttendanceCard(private val host: Fragment) {

    /**
     * The organisation's sites from the last load, or the stored copy when offline.
     * runLocationCheck tests each fix against these.
     */
    private var sites: List<JSONObject> = emptyList()
    /**
     * Today's report rows. A row whose status is "open" is the running session, and rows with
     * "closed" fill the history list.
     */
    private var rows: List<JSONObject> = emptyList()
    /** Absensi yang sedang terbuka (bentuk OfflinePunchQueue.loadCurrent), null bila belum Clock In. */
    private var current: JSONObject? = null
    /**
     * The last fix runLocationCheck accepted, or null when it was missing, stale, inaccurate or
     * mocked. punch and askNote read it.
     */
    private var fix: Location? = null
    /**
     * The site holding the fix. buildPayload sends its id for "in" and "checkin", or "" when there
     * is none.
     */
    private var site: JSONObject? = null
    /** Punch yang menunggu hasil kamera wajah. */
    private var facePending: JSONObject? = null
    /**
     * Resumes the suspended awaitReadiness when the permission dialog answers. It is cleared after
     * a single use.
     */
    private var permissionWait: ((Boolean) -> Unit)? = null

    private var statusView: TextView? = null
    private var placeView: TextView? = null
    private var noticeView: TextView? = null
    private var messageView: TextView? = null
    private var actions: LinearLayout? = null
    private var history: LinearLayout? = null
    private var timeline: LinearLayout? = null

    /**
     * Both launchers are registered while the card is constructed, which is why the card has to be
     * built in the host's onCreate: the activity result API refuses registration once the fragment
     * has started.
     */
    private val faceLauncher = host.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val payload = facePending ?: return@registerForActivityResult
        facePending = null
        val face = result.data?.getStringExtra(FaceCaptureActivity.EXTRA_FACE)
        if (result.resultCode == Activity.RESULT_OK && face != null) {
            // The payload is copied through toString, so the face is added to a new object and the
            // stored payload itself is left unchanged.
            applyAttendance(JSONObject(payload.toString()).put("face", JSONObject(face)))
        } else {
            showMessage(result.data?.getStringExtra(FaceCaptureActivity.EXTRA_ERROR) ?: "Absen wajah dibatalkan.")
        }
    }

    private val permissionLauncher = host.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        permissionWait?.invoke(granted.values.any { it })
        permissionWait = null
    }

    /**
     * A new client is built on every call, over the application context.
     */
    fun getVpsApi(): VpsApi = VpsApi(getAppContext())

    fun sessionStoreOf(): VpsSessionStore = VpsSessionStore(getAppContext())

    /**
     * requireContext throws while the host fragment is not attached.
     */
    fun getAppContext(): Context = host.requireContext().applicationContext

    /** The open attendance; null while not clocked in. */
    fun getOpenAttendance(): Any? = current

    fun setShowingNotice(showing: Boolean) {
        noticeView?.visibility = if (showing) View.VISIBLE else View.GONE
    }

    /** Builds the card's views and starts loading today's state. */
    fun createView(context: Context): View {
        val card = ViewFactory.createPaddedCard(context)
        statusView = ViewFactory.createTextView(context, "Memuat absensi…", size = 18f, weight = 700).also { card.addView(it) }
        placeView = ViewFactory.createTextView(context, "", colorRes = ColorRes.textSecondary).also {
            card.addView(it, ViewFactory.createMarginParams(context, top = 6))
        }
        noticeView = ViewFactory.createTextView(context, "Offline: data dari HP, punch dikirim saat koneksi kembali.", colorRes = ColorRes.amber).also {
            it.visibility = View.GONE
            card.addView(it, ViewFactory.createMarginParams(context, top = 6))
        }
        messageView = ViewFactory.createTextView(context, "", colorRes = ColorRes.danger).also {
            it.visibility = View.GONE
            card.addView(it, ViewFactory.createMarginParams(context, top = 6))
        }
        actions = ViewFactory.createVerticalLayout(context).also { card.addView(it, ViewFactory.createMarginParams(context, top = 12)) }
        timeline = ViewFactory.createVerticalLayout(context).also { card.addView(it, ViewFactory.createMarginParams(context, top = 12)) }
        history = ViewFactory.createVerticalLayout(context).also { card.addView(it, ViewFactory.createMarginParams(context, top = 12)) }
        // Runs in the view's lifecycle scope, so leaving the tab cancels the load.
        host.viewLifecycleOwner.lifecycleScope.launch { refresh() }
        return card
    }

    private suspend fun refresh() {
        try {
            // Any failure here other than cancellation is dropped, so render still runs with
            // whatever current holds.
            ClockOutCheck(this)()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
        render()
    }

    /** Today's sites and report from the server; offline, the stored copy with the queue replayed. */
    suspend fun loadCurrentStatus() {
        val ctx = getAppContext()
        try {
            // Both results come back untyped and are cast below. coroutineScope makes this line
            // wait for everything started in that scope before the results are read.
            val (siteJson, today) = coroutineScope { ParallelLoader(this@AttendanceCard, today())(this) }
            sites = VpsSessionHelper.parseObjects((siteJson as JSONObject).optJSONArray("data"))
            OfflinePunchQueue.saveSites(ctx, sites)
            takeReport((today as JSONObject).optJSONObject("data") ?: JSONObject())
            setShowingNotice(false)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Only network errors fall back to the stored copy. Server errors and parse errors
            // propagate to the caller.
            if (!OfflinePunchQueue.isNetworkError(e)) throw e
            sites = OfflinePunchQueue.getSites(ctx)
            rows = VpsSessionHelper.parseObjects(OfflinePunchQueue.getReport(ctx)?.optJSONArray("rows"))
            // Offline, current is whatever takeReport last saved.
            current = OfflinePunchQueue.loadCurrent(ctx)
            setShowingNotice(true)
        }
        // The queued punches are replayed over both the online and the offline state. A Clock In
        // still waiting in the queue therefore shows as clocked in, even when the server report
        // was made before it.
        current = OfflinePunchQueue.applyQueuedPunches(ctx, current)
        // If the queue returns a message, it is shown in the error line.
        OfflinePunchQueue.takeRejected(ctx)?.let { showMessage(it) }
        render()
    }

    /** Today's sessions again; a failed request propagates. */
    suspend fun loadHistory() {
        // Requests only today's date, in the app's zone.
        val report = AttendanceFetcher(this, today())().optJSONObject("data") ?: JSONObject()
        takeReport(report)
        current = OfflinePunchQueue.applyQueuedPunches(getAppContext(), current)
        history?.let { box ->
            box.removeAllViews()
            // Only closed sessions are listed. A missing clockOut renders as an empty time.
            rows.filter { it.optString("status") == "closed" }.forEach { row ->
                box.addView(ViewFactory.createTextView(box.context,
                    "${row.optString("siteName")}: ${clock(row.optString("clockIn"))} – ${clock(row.optString("clockOut"))}",
                    colorRes = ColorRes.textSecondary))
            }
        }
    }

    /** The open session's visits and travel, from the report already loaded. */
    suspend fun loadTimeline() {
        val box = timeline ?: return
        box.removeAllViews()
        // With no open session the timeline stays empty.
        val open = rows.firstOrNull { it.optString("status") == "open" } ?: return
        VpsSessionHelper.parseObjects(open.optJSONArray("timeline")).forEach { part ->
            box.addView(ViewFactory.createTextView(box.context,
                "${clock(part.optString("start"))} ${part.optString("name")}" + if (part.optBoolean("open")) " (sekarang)" else "",
                size = 13f, colorRes = ColorRes.textSecondary))
        }
    }

    /**
     * Converts the server report into the shape of current and stores both the report and current
     * for offline use.
     */
    private fun takeReport(report: JSONObject) {
        val ctx = getAppContext()
        OfflinePunchQueue.saveReport(ctx, report)
        rows = VpsSessionHelper.parseObjects(report.optJSONArray("rows"))
        val open = rows.firstOrNull { it.optString("status") == "open" }
        // The open visit is the last "site" part of the open row's timeline that still has open =
        // true.
        val visit = open?.let { row -> VpsSessionHelper.parseObjects(row.optJSONArray("timeline")).lastOrNull { it.optString("type") == "site" && it.optBoolean("open") } }
        current = open?.let { row ->
            val place = visit?.optString("name") ?: row.optString("siteName")
            JSONObject().put("clockIn", row.optString("clockIn")).put("place", place)
                .put("siteName", row.optString("siteName")).put("left", visit == null)
                .put("currentSiteId", if (visit != null && place == row.optString("siteName")) row.optString("siteId") else "")
                .put("registeredHere", visit != null && row.optString("siteId").isNotBlank())
        }
        // Saved even when null, so an offline start after a clock-out shows "Belum Clock In".
        OfflinePunchQueue.saveCurrent(ctx, current)
    }

    /** Location consent, then the permission; true once the app may read the location. */
    suspend fun awaitReadiness(): Boolean {
        // Without an attached activity nothing is asked and the punch is refused.
        val activity = host.activity ?: return false
        // Declining the disclosure leaves the punch waiting; leaving the tab ends it.
        suspendCancellableCoroutine { cont ->
            ConsentGate.askLocationConsent(activity, false) { if (cont.isActive) cont.resume(Unit) }
        }
        // The consent is asked before the permission check, even when the permission is already
        // granted.
        if (VpsTracking.hasLocationPermission(activity)) return true
        return suspendCancellableCoroutine { cont ->
            permissionWait = { if (cont.isActive) cont.resume(it) }
            // Both fine and coarse location are requested, and the callback on permissionLauncher
            // resumes this coroutine through permissionWait.
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    /** One fix and the site holding it; a stale, inaccurate or mocked fix counts as none. */
    suspend fun runLocationCheck() {
        placeView?.text = "Mencari lokasi…"
        // Waits at most 9 s. The result is null on timeout or when permission is missing.
        val loc = LocationEngine(getAppContext()).requestCurrentFix(9_000L)
        val mocked = loc != null && FakeGpsDetector.isMockLocation(loc)
        // AttendanceRules.usable judges the fix by its age (fix time against now) and by its
        // accuracy. A mocked fix is dropped before that test.
        fix = loc?.takeIf { !mocked && AttendanceRules.usable(it.time, System.currentTimeMillis(), it.accuracy) }
        // The fix's accuracy is passed along as the tolerance of each site's zone test.
        val here = fix?.let { f ->
            sites.filter { SiteZoneParser.isInsideSite(it, AttendanceRules.Point(f.latitude, f.longitude), f.accuracy.toDouble()) }
        }.orEmpty()
        // The resolver receives the sites holding the fix and the open session's currentSiteId,
        // which is null when not clocked in.
        val found = PunchVerdictResolver.findSite(here.map { PunchVerdictResolver.SiteInfo(it.optString("id"), it.optString("name")) },
            current?.optString("currentSiteId"))
        // The resolver's answer is mapped back to the full site JSON by id. An id that is not
        // among the sites here leaves site null.
        site = here.firstOrNull { it.optString("id") == found?.id }
        placeView?.text = when {
            fix == null -> "Lokasi belum didapat. Aktifkan GPS lalu coba lagi."
            site != null -> "Lokasi: ${site!!.optString("name")}"
            else -> "Di luar lokasi kerja"
        }
    }

    /** Body of one punch; [face] is the verifier's JSON, [note] the place typed outside every site. */
    fun buildPayload(action: String, location: Location?, face: String?, note: String?): JSONObject {
        // offlineAt is stamped when the body is built, so a punch that sits in the queue keeps the
        // time it was made.
        val body = JSONObject().put("action", action).put("offlineAt", Instant.now().toString())
        if (location != null) {
            body.put("latitude", location.latitude).put("longitude", location.longitude)
                .put("accuracyM", location.accuracy.toDouble())
        }
        // Only "in" and "checkin" carry a siteId, and it is "" when no site holds the fix.
        if (action == "in" || action == "checkin") body.put("siteId", site?.optString("id").orEmpty())
        if (face != null) body.put("face", JSONObject(face))
        if (note != null) body.put("note", note)
        return body
    }

    fun applyAttendance(payload: JSONObject) {
        // The save runs in the view's lifecycle scope, so leaving the tab cancels it.
        host.viewLifecycleOwner.lifecycleScope.launch { SaveAttendanceCoroutine(this@AttendanceCard, payload)() }
    }

    /** Posts one punch and acts on the answer. */
    suspend fun saveAttendance(payload: JSONObject) {
        val ctx = getAppContext()
        val action = payload.optString("action")
        // A fresh key is made for each attempt. A queued punch is stored with this same key.
        val key = VpsProtocol.newKey()
        // Clears the previous punch's message.
        showMessage(null)
        try {
            getVpsApi().post("/v1/attendance", payload, key)
        } catch (e: VpsException) {
            when {
                OfflinePunchQueue.isNetworkError(e) -> {
                    OfflinePunchQueue.enqueuePunch(ctx, payload, key)
                    OfflinePunchQueue.scheduleSync(ctx)
                    // Reloads the stored state and replays the queue, now holding this punch, so
                    // the card shows the punch as done.
                    current = OfflinePunchQueue.applyQueuedPunches(ctx, OfflinePunchQueue.loadCurrent(ctx))
                    setShowingNotice(true)
                    render()
                }
                e.code == "PLACE_NOTE_REQUIRED" -> askNote(action)
                e.code == "FACE_REQUIRED" || e.code == "FACE_MISMATCH" -> {
                    // If a face was already sent, the server refused it, so its message is shown
                    // while the camera opens again.
                    if (payload.has("face")) showMessage(e.userMessage())
                    // Held for faceLauncher, which adds the captured face and posts the punch
                    // again.
                    facePending = payload
                    faceLauncher.launch(Intent(ctx, FaceCaptureActivity::class.java)
                        .putExtra(FaceCaptureActivity.EXTRA_ACTION, action)
                        .putExtra(FaceCaptureActivity.EXTRA_ENROLLED, FaceDescriptorVault.hasDescriptor(ctx)))
                }
                else -> showMessage(e.userMessage())
            }
            return
        }
        // Tracking stops only on "out". Sync errors are ignored, and refresh then redraws from the
        // server.
        if (action == "out") VpsTracking.stop(ctx)
        runCatching { VpsTracking.sync(ctx) }
        refresh()
    }

    private fun askNote(action: String) {
        // Without a fix no dialog opens; only the message is shown.
        val location = fix ?: return showMessage(VpsException("PLACE_NOTE_REQUIRED").userMessage())
        val input = EditText(host.requireContext()).apply { hint = "Nama tempat" }
        MaterialAlertDialogBuilder(host.requireContext())
            .setTitle("Di luar lokasi kerja")
            .setMessage(VpsException("PLACE_NOTE_REQUIRED").userMessage())
            .setView(input)
            .setPositiveButton("Kirim") { _, _ -> NoteReporter(this, action, location)(input.text.toString().trim()) }
            .setNegativeButton("Batal", null)
            .create()
            .show()
    }

    private fun punch(action: String) {
        host.viewLifecycleOwner.lifecycleScope.launch {
            // "leave" skips the readiness and location steps and goes to MonitorRequest.
            if (action == "leave") return@launch MonitorRequest(this@AttendanceCard)()
            // A null result fails this test just like false.
            if (AwaitReadinessCoroutine(this@AttendanceCard)() != true) return@launch showMessage("Izin lokasi diperlukan untuk absen.")
            LocationCheckCoroutine(this@AttendanceCard)()
            // Without a usable fix the punch ends here. runLocationCheck has already written the
            // reason into placeView.
            val location = fix ?: return@launch
            applyAttendance(buildPayload(action, location, null, null))
        }
    }

    private fun render() {
        val box = actions ?: return
        val ctx = box.context
        val now = current
        statusView?.text = if (now == null) "Belum Clock In"
        else "Clock In ${clock(now.optString("clockIn"))} · ${now.optString("place").ifBlank { now.optString("siteName") }}" +
            if (now.optBoolean("left")) " (sudah selesai di sini)" else ""
        // A closed session has no "(sekarang)" part left, even before the next online refresh.
        if (now == null) timeline?.removeAllViews()
        box.removeAllViews()
        // Not clocked in shows Clock In. After leaving a site it shows Check-in and Clock Out. At
        // a site it shows Selesai di sini and Clock Out. The first button in each set is the
        // primary one.
        val buttons = when {
            now == null -> listOf("in" to "Clock In")
            now.optBoolean("left") -> listOf("checkin" to "Check-in", "out" to "Clock Out")
            else -> listOf("leave" to "Selesai di sini", "out" to "Clock Out")
        }
        buttons.forEachIndexed { i, (action, label) ->
            val button = if (i == 0) ViewFactory.createPrimaryButton(ctx, label) else ViewFactory.createSecondaryButton(ctx, label)
            button.setOnClickListener { punch(action) }
            box.addView(button, ViewFactory.createMarginParams(ctx, top = if (i == 0) 0 else 8))
        }
    }

    private fun showMessage(text: String?) {
        messageView?.text = text.orEmpty()
        // Null or blank text hides the line.
        messageView?.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Today's date as yyyy-MM-dd in VpsSessionHelper.zone.
     */
    private fun today(): String = LocalDate.now(VpsSessionHelper.zone).toString()

    /** "2024-05-01T01:00:00Z" → "08.00" (Jakarta); "" stays "". */
    private fun clock(iso: String): String = runCatching {
        // Any text that does not parse as an instant gives "".
        Instant.parse(iso).atZone(VpsSessionHelper.zone).format(DateTimeFormatter.ofPattern("HH.mm"))
    }.getOrDefault("")
}
