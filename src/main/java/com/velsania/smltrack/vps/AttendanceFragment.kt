/*
 * Shows one month of attendance: a month switcher, a summary panel, and one card per day with a
 * 24-hour timeline bar, a category breakdown, usage blocks and session details that can be opened
 * and closed. onCreateView builds the header and the body container. onResume and onHiddenChanged
 * then call loadAttendance and start a 45-second silent refresh. loadAttendance shows a stored
 * copy or a loading text, fetches the month report, saves it, and passes it through
 * publishIfChanged into renderAttendance, which always rebuilds body from scratch. For the current
 * month with an open session, it also looks up a last sync point, keeps it in lastSync and shows
 * it under running sessions. expandedDays and lastSignature survive re-renders, so opened days
 * stay open and identical silent refreshes are skipped.
 */
package com.velsania.smltrack.vps

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsSessionStore
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import res.ColorRes
import com.velsania.smltrack.vps.Drawables
import com.velsania.smltrack.vps.ViewFactory as DashboardViews

/**
 * Tab absensi: ringkasan per hari dan, bila dibuka, rincian tiap sesi
 * (jam masuk-pulang, lokasi, durasi, sumber kunjungan).
 */
class AttendanceFragment : Fragment() {
    /**
     * Indonesian locale, used for the day and month names in the date formatters below.
     */
    private val locale = Locale("id", "ID")
    /**
     * Starts at the current month in the helper's zone; shiftMonth refuses any move past that
     * month.
     */
    private var currentMonth = YearMonth.now(VpsSessionHelper.zone)
    /**
     * Every render, loading text and error card replaces this container's children wholesale; it
     * is assigned in onCreateView, so no load may run before the view exists.
     */
    private lateinit var body: LinearLayout
    private lateinit var monthLabel: TextView
    private lateinit var nextButton: View
    /**
     * Handle of the fetch in progress; it is cancelled before each new load, and the refresh loop
     * reads it to skip a tick while a load is still active.
     */
    private var loadJob: Job? = null
    /**
     * The 45-second refresh loop; startAutoRefresh cancels any earlier loop, so at most one runs.
     */
    private var autoRefreshJob: Job? = null

    /** Hari yang rinciannya sedang dibuka. Bertahan saat ganti bulan. */
    private val expandedDays = HashSet<LocalDate>()

    /**
     * Replaced on every render from the built report's site list.
     */
    private var sessions: List<JSONObject> = emptyList()

    /** Titik sinkron terakhir dari layanan lacak atau ping terakhir di server. */
    private var lastSync: PunchVerdictResolver.PunchSpot? = null

    /** Tanda laporan yang terakhir dirender. Dasar mencegah render ulang tanpa perubahan. */
    private var lastSignature = ""

    // ======================== View Creation ========================

    private fun createNavButton(drawable: Int, description: String, onClick: () -> Unit): View {
        // Builds a tappable, focusable container holding a 24dp accent icon, with the theme's
        // borderless selectable background as touch feedback.
        val context = requireContext()
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            contentDescription = description
            val outValue = TypedValue()
            // With resolveRefs true, outValue.resourceId holds the drawable resource to apply as
            // the background.
            context.theme.resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, outValue, true
            )
            setBackgroundResource(outValue.resourceId)
            addView(DashboardViews.createIcon(context, drawable, ColorRes.ACCENT, 24))
            setOnClickListener { onClick() }
        }
    }

    /** Pindah bulan; bulan setelah bulan berjalan tidak bisa dibuka. */
    private fun shiftMonth(delta: Long) {
        // The nav buttons pass -1 or +1. Moving forward from the current month returns early and
        // leaves state, header and body untouched.
        val month = currentMonth.plusMonths(delta)
        if (month.isAfter(YearMonth.now(VpsSessionHelper.zone))) return
        currentMonth = month
        updateMonthHeader()
        // Emptying body makes loadAttendance treat the screen as blank, so the new month's stored
        // copy or the loading text appears at once.
        body.removeAllViews()
        loadAttendance()
    }

    // ======================== Timeline / Rendering ========================

    private fun formatTime(iso: String): String {
        // An empty or unparseable timestamp yields a dash instead of throwing.
        return parseZonedTime(iso)?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: "—"
    }

    private fun buildTimeline(
        sessions: List<JSONObject>,
        day: LocalDate,
        nowInstant: Instant,
        dayRecord: JSONObject?
    ): View {
        // Collects bar segments as minute ranges within the given day, each with a colour.
        // Office-site time gets per-hour colours from the day record; all other time gets its
        // category colour.
        val context = requireContext()
        val segs = ArrayList<TimelineBarView.Segment>()
        val coverage = ArrayList<Long>(24)
        // Always exactly 24 entries, one per hour. A missing array or index gives 0, so lookups by
        // piece.hour stay within 0..23.
        for (i in 0 until 24) {
            coverage.add(dayRecord?.optJSONArray("jamKantor")?.optLong(i) ?: 0L)
        }
        val perJam = ArrayList<Long>(24)
        for (i in 0 until 24) {
            perJam.add(dayRecord?.optJSONArray("perJamEvent")?.optLong(i) ?: 0L)
        }
        val eventCapHour = perJam.maxOrNull() ?: 0L

        // Clips the start-end range to the day through TimeMath and colours it by the category key
        // of the returned piece. A null bound or a null piece adds nothing.
        fun addSegment(start: Instant?, end: Instant?, category: String) {
            if (start == null || end == null) return
            val piece = TimeMath.toBarSegment(start, end, day, VpsSessionHelper.zone, category) ?: return
            segs.add(TimelineBarView.Segment(piece.fromMin, piece.toMin,
                DashboardViews.categoryColor(context, piece.key)))
        }

        // Site kantor dibagi per jam + warnanya. Rute luar tetap warna kategori.
        fun addSiteSegments(start: Instant?, end: Instant?) {
            // Office time is split into hourly pieces by WorkTimeCalculator using coverage. Each
            // piece is coloured from that hour's perJam count relative to eventCapHour.
            if (start == null || end == null) return
            for (piece in WorkTimeCalculator.buildPieces(start, end, day, VpsSessionHelper.zone, coverage)) {
                segs.add(TimelineBarView.Segment(piece.fromMin, piece.toMin,
                    WorkTimeCalculator.colorForRatio(WorkTimeCalculator.ratio(perJam[piece.hour], eventCapHour))))
            }
        }

        for (session in sessions) {
            val bars = VpsSessionHelper.parseObjects(session.optJSONArray("timeline"))
            // A session without timeline bars is drawn as one block from clockIn to clockOut. A
            // session with a null clockOut is still open and runs up to nowInstant.
            if (bars.isEmpty()) {
                val end = if (session.isNull("clockOut")) nowInstant else parseInstant(session.optString("clockOut"))
                // Office colouring needs a dayRecord. Without one, even an office session is drawn
                // as plain "kerja".
                if (dayRecord != null && WorkTimeCalculator.isKantor(session.optString("siteName"))) {
                    addSiteSegments(parseInstant(session.optString("clockIn")), end)
                } else {
                    addSegment(parseInstant(session.optString("clockIn")), end, "kerja")
                }
            } else {
                for (bar in bars) {
                    // An open bar ends at now. An unparseable end becomes null, and the bar is
                    // then skipped.
                    val end = if (bar.optBoolean("open")) nowInstant else parseInstant(bar.optString("end"))
                    // Only bars of type "site" that name an office site, and only when a dayRecord
                    // exists, take the hourly path. Every other bar is coloured by categoryOf.
                    if (dayRecord == null || bar.optString("type") != "site" ||
                        !WorkTimeCalculator.isKantor(bar.optString("name"))) {
                        addSegment(parseInstant(bar.optString("start")), end, categoryOf(bar))
                    } else {
                        addSiteSegments(parseInstant(bar.optString("start")), end)
                    }
                }
            }
        }

        return TimelineBarView(context).apply {
            // The second argument is the current-minute position from TimeMath.minutesIfOnDate for
            // this day.
            setSegments(segs, TimeMath.minutesIfOnDate(nowInstant, day, VpsSessionHelper.zone))
            contentDescription = "Garis waktu 24 jam"
            // The bar is marked not important for accessibility, so its own description is not
            // announced.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    private fun buildCategoryBreakdown(
        categories: JSONObject,
        kantorActiveSeconds: Long?,
        kantorSpanSeconds: Long?
    ): View {
        // A non-null kantorActiveSeconds switches to four cells, adding StaffCop, with slightly
        // smaller padding, fonts and margins. Null gives three cells.
        val context = requireContext()
        val layout = DashboardViews.createRow(context)
        val kinds = if (kantorActiveSeconds != null)
            listOf("kerja" to "Kerja", "staffcop" to "StaffCop",
                "perjalanan" to "Perjalanan", "lainnya" to "Lainnya")
        else listOf("kerja" to "Kerja", "perjalanan" to "Perjalanan", "lainnya" to "Lainnya")
        kinds.forEachIndexed { index, (key, label) ->
            val seconds: Long = when {
                // The StaffCop cell shows the office active seconds; 0 if none is given.
                key == "staffcop" -> kantorActiveSeconds ?: 0L
                // When both office values are known, Kerja shows the span seconds instead of the
                // category sum.
                key == "kerja" && kantorSpanSeconds != null && kantorActiveSeconds != null -> kantorSpanSeconds
                // Otherwise active office time is taken out of kerja and floored at zero. For
                // example, kerja 3600 and active 5400 give 0, not -1800.
                key == "kerja" && kantorActiveSeconds != null ->
                    (categories.optLong("kerja") - kantorActiveSeconds).coerceAtLeast(0L)
                else -> categories.optLong(key)
            }
            val cell = DashboardViews.createVerticalLayout(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = DashboardViews.dpToPx(context, 10).toFloat()
                    setColor(DashboardViews.resolveColor(context, ColorRes.SURFACE))
                }
                // Four cells share the row, so padding drops from 10dp to 8dp in that case.
                val pad = if (kantorActiveSeconds != null) 8 else 10
                setPadding(DashboardViews.dpToPx(context, pad), DashboardViews.dpToPx(context, 8),
                    DashboardViews.dpToPx(context, pad), DashboardViews.dpToPx(context, 8))
                // Label satu baris, diringkas bila tidak muat.
                addView(DashboardViews.createRow(context).apply {
                    addView(View(context).apply {
                        background = GradientDrawable().apply {
                            cornerRadius = DashboardViews.dpToPx(context, 2).toFloat()
                            setColor(if (key == "staffcop") STAFFCOP_DARK
                                else DashboardViews.categoryColor(context, key))
                        }
                    }, LinearLayout.LayoutParams(
                        DashboardViews.dpToPx(context, 8), DashboardViews.dpToPx(context, 8)
                    ))
                    addView(DashboardViews.createTextView(context, label,
                        if (kantorActiveSeconds != null) 10.5f else 11.5f, 500,
                        ColorRes.TEXT_MUTED).apply {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    }, DashboardViews.layoutParams(context, width = LinearLayout.LayoutParams.WRAP_CONTENT,
                        start = if (kantorActiveSeconds != null) 4 else 5))
                })
                // Zero or negative seconds show an en dash in the muted style; positive values
                // show bold in the accent colour.
                addView(DashboardViews.createTextView(context,
                    if (seconds > 0) TimeMath.formatDuration(seconds) else "–",
                    if (kantorActiveSeconds != null) 14f else 15f, if (seconds > 0) 700 else 600,
                    if (seconds > 0) ColorRes.ACCENT else ColorRes.TEXT_MUTED),
                    DashboardViews.layoutParams(context, top = 3))
                // The spoken text uses the helper's long duration format, while the visible text
                // uses TimeMath's short format.
                contentDescription = "$label ${if (seconds > 0)
                    VpsSessionHelper.formatDuration(seconds) else "tidak ada"}"
            }
            layout.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                // The start margin goes only between cells, never before the first one.
                if (index > 0) marginStart = DashboardViews.dpToPx(context, if (kantorActiveSeconds != null) 6 else 8)
            })
        }
        return layout
    }

    /**
     * Row marking a break between two sessions: a neutral dot followed by the gap's length.
     */
    private fun buildGapView(seconds: Long): View {
        val context = requireContext()
        val layout = DashboardViews.createRow(context).apply {
            contentDescription = "Jeda ${VpsSessionHelper.formatDuration(seconds)} di antara dua sesi, " +
                "tidak dihitung jam kerja"
        }
        layout.addView(View(context).apply {
            background = createDotDrawable(DashboardViews.resolveColor(context, ColorRes.NEUTRAL_TRACK))
        }, LinearLayout.LayoutParams(
            DashboardViews.dpToPx(context, 6), DashboardViews.dpToPx(context, 6)
        ))
        layout.addView(DashboardViews.createTextView(context, "Jeda ${TimeMath.formatDuration(seconds)}",
            12f, 600, ColorRes.TEXT_MUTED),
            DashboardViews.layoutParams(context, width = LinearLayout.LayoutParams.WRAP_CONTENT, start = 10))
        return layout
    }

    /**
     * Badge for an open session: a dot plus "Berjalan", where the dot's alpha pulses unless
     * animations are turned off.
     */
    private fun buildRunningBadge(): View {
        val context = requireContext()
        val pulse = View(context).apply {
            background = createDotDrawable(DashboardViews.resolveColor(context, ColorRes.RUNNING_DOT))
        }
        val layout = DashboardViews.createRow(context).apply {
            setBackgroundResource(Drawables.ROUNDED_ROW_BG)
            setPadding(DashboardViews.dpToPx(context, 9), DashboardViews.dpToPx(context, 4),
                DashboardViews.dpToPx(context, 10), DashboardViews.dpToPx(context, 4))
            addView(pulse, LinearLayout.LayoutParams(
                DashboardViews.dpToPx(context, 6), DashboardViews.dpToPx(context, 6)
            ))
            addView(DashboardViews.createTextView(context, "Berjalan", 12f, 700, ColorRes.ACCENT_TEXT),
                DashboardViews.layoutParams(context, width = LinearLayout.LayoutParams.WRAP_CONTENT, start = 6))
            contentDescription = "Sesi sedang berjalan"
        }
        // An animator duration scale of 0 means animations are disabled, so the pulse is skipped.
        // A missing setting defaults to 1.
        val reduceMotion = !(Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) > 0f)
        if (!reduceMotion) {
            // Alpha runs from 1 to 0.35 and back every 900 ms, forever, until cancelled.
            val pulseAnimator = ObjectAnimator.ofFloat(pulse, "alpha", 1f, 0.35f).apply {
                duration = 900
                repeatMode = ObjectAnimator.REVERSE
                repeatCount = ObjectAnimator.INFINITE
            }
            // The animator starts only when the badge attaches to a window and is cancelled on
            // detach, so badges dropped by a re-render stop pulsing.
            val listener = PulseAttachListener(pulseAnimator)
            layout.addOnAttachStateChangeListener(listener)
        }
        return layout
    }

    // ======================== Data Loading ========================

    /** Memuat absensi bulan aktif; salinan tersimpan tampil dulu bila layar masih kosong. */
    private fun loadAttendance(showLoading: Boolean = false) {
        // Batalkan job lama agar render terakhir menang.
        loadJob?.cancel()
        // Flow: cancel the earlier load, show something at once if body is empty, then fetch,
        // store and publish the report, and for the current month look up a sync point.
        val context = requireContext()
        // One stored copy per month, keyed by the month's year-month text.
        val cacheKey = "attendance-$currentMonth"
        val cached = PhoneCopyStore.loadCopy(context, cacheKey)

        // Isi cached HANYA bila container masih KOSONG, agar tidak ada timpa-ganda.
        if (cached != null && body.childCount == 0) renderAttendance(VpsSessionHelper.parseObjects(cached.optJSONArray("rows")), cached)
        else if (!showLoading && body.childCount == 0) {
            body.removeAllViews()
            body.addView(DashboardViews.createTextView(context, "Memuat absensi dari server…", 14f, 500,
                ColorRes.TEXT_MUTED).apply { gravity = Gravity.CENTER },
                DashboardViews.layoutParams(context, top = 32, bottom = 32))
        }
        // Launched in the view lifecycle scope, so destroying the view also cancels the fetch.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val session = VpsSessionStore(context)
                val api = VpsApi(context)
                // The range runs from the first to the last day of currentMonth, for the user
                // stored in the session.
                val data = api.get("/v1/reports/attendance?from=${currentMonth.atDay(1)}" +
                    "&to=${currentMonth.atEndOfMonth()}&userId=${session.userId}").getJSONObject("data")
                // The copy is saved before the isAdded check, so a fetch that finishes after the
                // fragment leaves still updates storage.
                PhoneCopyStore.saveCopy(context, cacheKey, data)
                if (!isAdded) return@launch
                val rows = VpsSessionHelper.parseObjects(data.optJSONArray("rows"))
                // Status sinkron hanya dicari untuk bulan berjalan yang masih punya sesi terbuka.
                val readyVisible = currentMonth == YearMonth.now(VpsSessionHelper.zone) &&
                    rows.any { it.isNull("clockOut") }
                // Clearing lastSync outside that case keeps stale sync text off past months and
                // changes the render signature.
                if (!readyVisible) lastSync = null
                // The first publish uses the report alone; the sync lookup below may publish a
                // second time.
                publishIfChanged(data, rows, showLoading)
                if (!readyVisible) return@launch
                // Sites are fetched fresh and saved to OfflinePunchQueue. On any failure except
                // cancellation, the stored list is used instead.
                val sites = try {
                    VpsSessionHelper.parseObjects(VpsApi(context).get("/v1/sites").optJSONArray("data")).also {
                        OfflinePunchQueue.saveSites(context, it)
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    OfflinePunchQueue.getSites(context)
                }
                // Bila lokator tidak memberi titik, pakai ping terakhir dari server.
                val syncPoint = LocationFinder.locateStation(context, sites, null)
                    ?: PunchVerdictResolver.fetchLastPunch(VpsApi(context), session.userId ?: "")
                // Re-renders only when the new point differs from the previous one in time or
                // site, so an unchanged sync costs no extra render.
                if (isAdded && syncPoint != null) {
                    val previous = lastSync
                    if (previous == null || syncPoint.atMillis != previous.atMillis || syncPoint.site != previous.site) {
                        lastSync = syncPoint
                        publishIfChanged(data, rows, showLoading)
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a newer load or view destruction still stops
                // this coroutine.
                if (e is CancellationException) throw e
                if (!isAdded) return@launch
                // A 401 sends the user to the account screen instead of showing the error card.
                if (e is VpsException && e.status == 401) {
                    VpsSessionHelper.openAccountActivity(context)
                    return@launch
                }
                // When a stored copy existed or this is a silent refresh, content already in body
                // stays and the error is dropped. Only an empty body gets the error card.
                if (showLoading || cached != null) {
                    if (body.childCount > 0) return@launch // cache tampil, bukan layar merah
                }
                showLoadErrorMessage(VpsSessionHelper.errorMessage(e))
            }
        }
    }

    /** Render ulang hanya bila laporan atau titik sinkron berubah; posisi gulir dipertahankan. */
    private fun publishIfChanged(
        data: JSONObject,
        rows: List<JSONObject>,
        preserveView: Boolean
    ) {
        // Built from the full report JSON text plus the sync time and site, so any change in any
        // of them forces a render.
        val signature = "${data}|${lastSync?.atMillis}|${lastSync?.site}"
        // The skip applies only to silent refreshes; explicit loads always redraw.
        if (preserveView && signature == lastSignature) return
        // Reads the scroll offset of the root scroll view returned by onCreateView.
        val scrollY = view?.scrollY ?: 0
        renderAttendance(rows, data)
        lastSignature = signature
        if (preserveView && scrollY > 0) {
            // Posted so the offset is restored after the rebuilt children are laid out.
            view?.post { restoreScroll(scrollY) }
        }
    }

    private fun restoreScroll(scrollY: Int) {
        view?.scrollTo(0, scrollY)
    }

    /**
     * Looks up the per-day record for one date in the report that ReportBuilder built.
     */
    private fun findDayRecord(report: ReportBuilder.ReportResult, day: LocalDate): JSONObject? =
        ReportBuilder.getDayRecord(report.user, day)

    /** Kategori satu bar timeline: kerja, perjalanan atau lainnya. */
    private fun categoryOf(bar: JSONObject): String {
        // A qualifying visit is checked first, so even a site bar that qualifies counts as
        // "perjalanan".
        val qualifies = AttendancePartRules.isQualifyingVisit(bar)
        val isSuspect = bar.optBoolean("suspect")
        return when {
            qualifies -> "perjalanan"
            bar.optString("type") == "site" -> "kerja"
            // Travel flagged as suspect falls to "lainnya"; any type other than site or travel is
            // "lainnya" too.
            bar.optString("type") == "travel" -> if (isSuspect) "lainnya" else "perjalanan"
            else -> "lainnya"
        }
    }

    /**
     * Returns null instead of throwing on empty or malformed text.
     */
    private fun parseInstant(value: String): Instant? =
        runCatching { Instant.parse(value) }.getOrNull()

    // ======================== Render Attendance ========================

    /** Render ringkasan bulan dan kartu per hari dari laporan server. */
    private fun renderAttendance(rows: List<JSONObject>, report: JSONObject) {
        // Used for both the stored copy and fresh data; it clears body and rebuilds everything
        // from rows and report.
        val context = requireContext()
        body.removeAllViews()

        val todayFmt = DateTimeFormatter.ofPattern("EEEE, d MMM", locale)
        // ClockInComparator sorts by clockIn text in reverse, so days come out newest first in the
        // LinkedHashMap, and so do the sessions within each day.
        val sorted = rows.sortedWith(ClockInComparator())
        val byDay = LinkedHashMap<LocalDate, MutableList<JSONObject>>()
        for (row in sorted) {
            // A row whose clockIn cannot be parsed is grouped under LocalDate.MIN.
            val day = parseZonedTime(row.optString("clockIn"))?.toLocalDate() ?: LocalDate.MIN
            byDay.getOrPut(day) { mutableListOf<JSONObject>() }.add(row)
        }

        // ReportBuilder produces the month total, categories, sites and day records from the
        // server report and the grouped rows.
        val lokalReport = ReportBuilder.buildReport(report, VpsSessionStore(context).userId ?: "", byDay)
        val totalSeconds = lokalReport.totalSeconds
        val categories = lokalReport.categories
        val siteItems = lokalReport.sites
        sessions = VpsSessionHelper.parseObjects(siteItems)

        body.addView(DashboardViews.createPanel(context).apply {
            addView(DashboardViews.createBadge(context,
                if (report.optBoolean("provisional")) "Sementara" else "Total bulan ini",
                DashboardViews.BadgeTone.ON_DARK))
            addView(DashboardViews.createTextView(context, VpsSessionHelper.formatDuration(totalSeconds),
                34f, 800, ColorRes.ON_DARK), DashboardViews.layoutParams(context, top = 14))
            val summary = if (rows.isEmpty()) "Belum ada absensi pada bulan ini."
                else "${byDay.size} hari kerja · ${rows.size} sesi absensi"
            addView(DashboardViews.createTextView(context, summary, 14f, 500, ColorRes.TEXT_SECONDARY),
                DashboardViews.layoutParams(context, top = 6))
            val dist = report.optDouble("distanceM", 0.0)
            if (rows.isNotEmpty()) {
                addView(DashboardViews.buildBreakdown(context, categories, siteItems, "Belum ada kategori.", true),
                    DashboardViews.layoutParams(context, top = 14))
                // Distance shows only when positive, with ± prefixed when the report flags it as
                // estimated.
                if (dist > 0) addView(DashboardViews.createTextView(context,
                    "Jarak tempuh ${if (report.optBoolean("distanceEstimated")) "± " else ""}" +
                        VpsSessionHelper.formatDistance(dist), 13f, 700, ColorRes.ON_DARK),
                    DashboardViews.layoutParams(context, top = 4))
            }
            // The warning appears only when the report is provisional and at least one row has a
            // correction pending.
            if (report.optBoolean("provisional") && rows.any { it.optBoolean("pendingCorrection") }) {
                addView(DashboardViews.createTextView(context,
                    "Ada koreksi yang menunggu persetujuan, angka bisa berubah.",
                    13f, 500, ColorRes.TEXT_SECONDARY),
                    DashboardViews.layoutParams(context, top = 8))
            }
        }, DashboardViews.layoutParams(context, top = 12))

        // With no rows, the empty-state card is the last thing added; the section label and the
        // footer note are skipped.
        if (rows.isEmpty()) {
            body.addView(DashboardViews.createPaddedCard(context).apply {
                addView(DashboardViews.createEmptyState(context, Drawables.EMPTY_ICON,
                    "Belum ada absensi", "Absensi akan muncul di sini setelah Anda Clock In dan Clock Out di tab Beranda."))
            }, DashboardViews.layoutParams(context, top = 12))
            return
        }
        body.addView(DashboardViews.createSectionLabel(context, "Rincian per hari"),
            DashboardViews.layoutParams(context, start = 4, top = 24))
        // One shared instant, so open sessions on every card end at the same moment.
        val now = Instant.now()
        for ((day, daySessions) in byDay) {
            // Raw day total is the sum of each session's secondsInRange; missing values count as
            // 0.
            val rawTotal = daySessions.sumOf { it.optLong("secondsInRange") }
            val dayRecord = findDayRecord(lokalReport, day)
            // Office overlap taken from the raw total and the record's kurangDetik; 0 when there
            // is no day record.
            val kantorOverlap = if (dayRecord != null)
                WorkTimeCalculator.overlapSeconds(rawTotal, dayRecord.optLong("kurangDetik")) else 0L
            // The record's totalDetik wins when present. Otherwise the raw total minus the overlap
            // is shown, for example 30000 − 1800 = 28200 seconds.
            val total = if (dayRecord != null && dayRecord.has("totalDetik"))
                dayRecord.optLong("totalDetik") else rawTotal - kantorOverlap
            // Sesi tanpa tanggal terbaca dikumpulkan di bawah LocalDate.MIN.
            val dayText = if (day == LocalDate.MIN) "Tanggal tidak diketahui"
                else day.format(todayFmt).replaceFirstChar { it.uppercase() }
            val card = DashboardViews.createPaddedCard(context)
            card.addView(DashboardViews.createRow(context).apply {
                addView(DashboardViews.createTextView(context, dayText, 17f, 800),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(DashboardViews.createTextView(context, TimeMath.formatDuration(total), 22f, 800).apply {
                    contentDescription = "Total ${VpsSessionHelper.formatDuration(total)}"
                })
            })
            // The undated MIN group gets no timeline, since there is no real day to clip to.
            if (day != LocalDate.MIN) card.addView(buildTimeline(daySessions, day, now, dayRecord),
                DashboardViews.layoutParams(context, top = 12))
            // Rincian kategori dari durasi sesi.
            val cat = JSONObject()
            // Per-day category sums over the sessions' categories objects; a missing key or object
            // adds 0.
            for (k in listOf("kerja", "perjalanan", "lainnya")) {
                cat.put(k, daySessions.sumOf { it.optJSONObject("categories")?.optLong(k) ?: 0L })
            }
            // The office overlap is removed from kerja, floored at zero, matching the day total
            // above.
            if (kantorOverlap > 0) cat.put("kerja", (cat.optLong("kerja") - kantorOverlap).coerceAtLeast(0))
            // The StaffCop value is passed only when the record has positive office seconds, and
            // staffcopDetik is preferred over kantorAktifDetik. The span is passed only when
            // kerjaDetik exists.
            card.addView(buildCategoryBreakdown(
                cat,
                dayRecord?.takeIf { it.optLong("kantorAktifDetik") > 0 || it.optLong("kantorDetik") > 0 }
                    ?.let { if (it.has("staffcopDetik")) it.optLong("staffcopDetik")
                        else it.optLong("kantorAktifDetik") },
                dayRecord?.takeIf { it.has("kerjaDetik") }?.optLong("kerjaDetik")
            ), DashboardViews.layoutParams(context, top = 10))
            // Jarak tempuh harian; tanda ± bila ada jarak yang berupa perkiraan.
            val dayDist = daySessions.sumOf { it.optDouble("distanceM", 0.0) }
            // The ± appears when any session is estimated. A session without the distanceEstimated
            // flag counts as estimated unless its distanceSource is "gps".
            if (dayDist > 0) card.addView(DashboardViews.createTextView(context,
                "Jarak tempuh ${if (daySessions.any { it.optBoolean("distanceEstimated",
                        it.optString("distanceSource") != "gps") }) "± " else ""}" +
                    VpsSessionHelper.formatDistance(dayDist), 13f, 700, ColorRes.ACCENT_TEXT),
                DashboardViews.layoutParams(context, top = 8))
            // Same rule as the StaffCop argument above, repeated here for the usage summary.
            val kantorAktifCell: Long? =
                if (dayRecord != null && (dayRecord.optLong("kantorAktifDetik") > 0
                        || dayRecord.optLong("kantorDetik") > 0))
                    if (dayRecord.has("staffcopDetik")) dayRecord.optLong("staffcopDetik")
                    else dayRecord.optLong("kantorAktifDetik")
                else null
            // Each bar becomes one usage record; a session without bars becomes one whole-session
            // kerja record. The last field marks office-site entries, which only apply when a day
            // record exists.
            val dayUsage = UsageSummarizer.buildUsageSummary(
                daySessions.flatMap {
                    val bars = VpsSessionHelper.parseObjects(it.optJSONArray("timeline"))
                    if (bars.isEmpty()) {
                        listOf(UsageSummarizer.UsageRecord(
                            "kerja", it.optString("siteName"), it.optLong("secondsInRange"),
                            dayRecord != null && WorkTimeCalculator.isKantor(it.optString("siteName"))))
                    } else {
                        bars.map { bar ->
                            UsageSummarizer.UsageRecord(categoryOf(bar), bar.optString("name"),
                                bar.optLong("seconds"), dayRecord != null &&
                                    bar.optString("type") == "site" && WorkTimeCalculator.isKantor(bar.optString("name")))
                        }
                    }
                },
                kantorAktifCell
            )
            if (dayUsage.isNotEmpty()) {
                card.addView(DashboardViews.createDivider(context, 0),
                    DashboardViews.layoutParams(context, height = 1, top = 12))
                for (block in dayUsage) {
                    // StaffCop blocks use the fixed colour; "site" blocks take the kerja colour,
                    // and other kinds use their own category colour.
                    val dot = if (block.kind == "staffcop") STAFFCOP_DARK
                        else DashboardViews.categoryColor(context, if (block.kind == "site") "kerja" else block.kind)
                    card.addView(DashboardViews.createRow(context).apply {
                        addView(View(context).apply { background = createDotDrawable(dot) },
                            LinearLayout.LayoutParams(DashboardViews.dpToPx(context, 10), DashboardViews.dpToPx(context, 10)))
                        addView(DashboardViews.createTextView(context, block.label, 14f, 700),
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                                marginStart = DashboardViews.dpToPx(context, 10); marginEnd = DashboardViews.dpToPx(context, 8)
                            })
                        addView(DashboardViews.createTextView(context,
                            TimeMath.formatDuration(block.seconds), 14f, 700, ColorRes.TEXT_MUTED))
                        contentDescription = "${block.label} ${VpsSessionHelper.formatDuration(block.seconds)}"
                    }, DashboardViews.layoutParams(context, top = 10))
                }
            }

            // Session details for the day: each session card preceded by a divider, with a gap row
            // between neighbours when they are apart.
            val details = DashboardViews.createVerticalLayout(context).apply {
                daySessions.forEachIndexed { i, s ->
                    if (i > 0) {
                        // Sessions run newest first, so the gap is measured from this session's
                        // clockOut to the clockIn of the session listed just above, which is
                        // later. An open session passes null.
                        val gap = TimeMath.durationSeconds(
                            if (s.isNull("clockOut")) null else s.optString("clockOut"),
                            daySessions[i - 1].optString("clockIn")
                        )
                        // Gaps of zero or less, such as overlapping sessions, add no row.
                        if (gap > 0) addView(buildGapView(gap),
                            DashboardViews.layoutParams(context, start = 2, top = 10))
                    }
                    addView(DashboardViews.createDivider(context, 0),
                        DashboardViews.layoutParams(context, height = 1, top = 12))
                    // Office-related handling in the session card is turned on only when the day
                    // has a record.
                    addView(buildSessionCard(s, dayRecord != null),
                        DashboardViews.layoutParams(context, top = 12))
                }
            }
            // Disclosure tiap hari (aksesibel lewat state visibility)
            details.visibility = if (expandedDays.contains(day)) View.VISIBLE else View.GONE
            // The label starts in line with expandedDays, so a day that was open before the render
            // still reads "Sembunyikan rincian".
            val toggle = DashboardViews.createTextView(context,
                if (expandedDays.contains(day)) "Sembunyikan rincian" else "Lihat rincian", 13f, 700, ColorRes.ACCENT_TEXT).apply {
                minHeight = DashboardViews.dpToPx(context, 44)
                gravity = Gravity.CENTER_VERTICAL
                contentDescription = "Rincian jam demi jam hari ini"
                setOnClickListener {
                    // Each tap flips visibility and adds or removes the day in expandedDays, which
                    // the next render reads back.
                    val nowVisible = details.visibility != View.VISIBLE
                    details.visibility = if (nowVisible) View.VISIBLE else View.GONE
                    text = if (nowVisible) "Sembunyikan rincian" else "Lihat rincian"
                    if (nowVisible) expandedDays.add(day) else expandedDays.remove(day)
                }
            }
            card.addView(toggle, DashboardViews.layoutParams(context, top = 6))
            card.addView(details, DashboardViews.layoutParams(context))
            body.addView(card, DashboardViews.layoutParams(context, top = 10))
        }
        body.addView(DashboardViews.createTextView(context,
            "Durasi dihitung dari waktu Clock In dan Clock Out yang tersimpan di server. " +
                "Jarak memakai GPS bila peta tim aktif; selain itu berupa perkiraan dari urutan Check-in.",
            12f, 500, ColorRes.TEXT_MUTED),
            DashboardViews.layoutParams(context, start = 4, top = 16, bottom = 8))
    }

    /**
     * Replaces body with one card showing the message and a retry button.
     */
    private fun showLoadErrorMessage(message: String) {
        val context = requireContext()
        body.removeAllViews()
        val card = DashboardViews.createPaddedCard(context)
        card.addView(DashboardViews.createBadge(context, "Belum terhubung", DashboardViews.BadgeTone.AMBER))
        card.addView(DashboardViews.createTextView(context, "Absensi belum bisa dimuat", 17f, 800),
            DashboardViews.layoutParams(context, top = 12))
        card.addView(DashboardViews.createTextView(context, message, 14f, 500, ColorRes.TEXT_MUTED),
            DashboardViews.layoutParams(context, top = 6))
        val retry = DashboardViews.createSecondaryButton(context, "Coba lagi")
        retry.setOnClickListener {
            // Emptying body first lets the retried load show the stored copy or the loading text
            // again.
            body.removeAllViews()
            loadAttendance()
        }
        card.addView(retry, DashboardViews.layoutParams(context, top = 16))
        body.addView(card, DashboardViews.layoutParams(context, top = 12))
    }

    /**
     * Card for one session: a time range with a running badge, its duration, a site or sync line,
     * timeline entry rows, review and correction notices, and, for stale sessions, a correction
     * control.
     */
    private fun buildSessionCard(session: JSONObject, showCategories: Boolean): View {
        val context = requireContext()
        val open = session.isNull("clockOut")
        val timeline = VpsSessionHelper.parseObjects(session.optJSONArray("timeline"))
        // TimeMath.isLongEnough drops bars too short to list, taking into account whether the bar
        // is still open.
        val meaningfulTimeline = timeline.filter { TimeMath.isLongEnough(it.optLong("seconds"), it.optBoolean("open")) }
        // When categories apply, office-site bars are removed from the listed entries.
        val displayTimeline = if (showCategories) meaningfulTimeline.filterNot { SiteSessionPredicate(it) }
            else meaningfulTimeline
        // Sesi yang seluruhnya di site kantor; tanpa bar, nama site sesi yang menentukan.
        val onlyOffice = showCategories && (if (meaningfulTimeline.isNotEmpty())
            meaningfulTimeline.all(SiteSessionPredicate)
            else WorkTimeCalculator.isKantor(session.optString("siteName")))
        // displayTimeline is a filter of meaningfulTimeline, so when it is non-empty, index 0
        // exists. Entries are hidden when the only bar is a single site bar.
        val showEntries = displayTimeline.isNotEmpty() &&
            (meaningfulTimeline.size > 1 || meaningfulTimeline[0].optString("type") != "site")
        val card = DashboardViews.createVerticalLayout(context)
        card.addView(DashboardViews.createRow(context).apply {
            addView(DashboardViews.createRow(context).apply {
                addView(DashboardViews.createTextView(context,
                    "${formatTime(session.optString("clockIn"))} – ${if (open) "sekarang" else formatTime(session.optString("clockOut"))}",
                    15f, 800))
                if (open) addView(buildRunningBadge(), DashboardViews.layoutParams(context,
                    width = LinearLayout.LayoutParams.WRAP_CONTENT, start = 8))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Sessions spent entirely at the office hide the duration on the right.
            if (!onlyOffice) addView(DashboardViews.createTextView(context, TimeMath.formatDuration(session.optLong("secondsInRange")),
                14f, 700).apply {
                contentDescription = "Lama ${VpsSessionHelper.formatDuration(session.optLong("secondsInRange"))}" })
        })
        val siteName = session.optString("siteName")
        // The site line shows only when there are no entry rows and the session is not
        // office-only. When categories apply, an office name is hidden as well. Blank names and
        // the literal text "null" are skipped.
        if (!showEntries && !onlyOffice && (!showCategories || !WorkTimeCalculator.isKantor(siteName)) &&
            siteName.isNotBlank() && siteName != "null") {
            card.addView(DashboardViews.createTextView(context, siteName, 13f, 500, ColorRes.TEXT_MUTED),
                DashboardViews.layoutParams(context, top = 2))
        }
        // The last-sync line appears only under open sessions and only when lastSync is set.
        if (open) buildLastSyncText()?.let { text ->
            card.addView(DashboardViews.createTextView(context, text,
                13f, 600, ColorRes.ACCENT_TEXT), DashboardViews.layoutParams(context, top = 2))
        }

        if (showEntries) displayTimeline.forEach { entry ->
            card.addView(buildSessionRow(entry, showCategories),
                DashboardViews.layoutParams(context, top = 10))
        }
        if (session.optBoolean("needsReview")) card.addView(DashboardViews.createBadge(context,
            "Perlu ditinjau admin", DashboardViews.BadgeTone.AMBER), DashboardViews.layoutParams(context,
            width = LinearLayout.LayoutParams.WRAP_CONTENT, top = 10))
        if (session.optBoolean("pendingCorrection")) card.addView(DashboardViews.createTextView(context,
            "Koreksi Anda menunggu persetujuan admin.", 13f, 600, ColorRes.DANGER),
            DashboardViews.layoutParams(context, top = 8))
        // A pending correction is detected in the local store under "correction." plus the session
        // id; a blank id counts as none.
        val sessionId = session.optString("sessionId")
        val hasPendingCorrection = sessionId.isNotBlank() &&
            VpsSessionStore(context).getPending("correction.$sessionId") != null

        val clockInTime = parseInstant(session.optString("clockIn"))
        val nowInstant = Instant.now()
        // TimeMath.isStale decides from the open state, clock-in time, now, whether checkout was
        // automatic, and pending status. The correction control's callback reloads the month.
        if (TimeMath.isStale(open, clockInTime, nowInstant,
                session.optString("checkoutSource") == "automatic", hasPendingCorrection)) {
            val correctionArea = DashboardViews.createVerticalLayout(context)
            CorrectionButtons.bindCorrectionButton(this, session, correctionArea, true) { loadAttendance() }
            // The area is added only if bindCorrectionButton put something into it.
            if (correctionArea.childCount > 0) card.addView(correctionArea,
                DashboardViews.layoutParams(context, top = 4))
        }
        return card
    }

    private fun buildSessionRow(entry: JSONObject, showCategories: Boolean): View {
        val context = requireContext()
        val type = entry.optString("type")
        val category = categoryOf(entry)
        val categoryName = when (category) {
            "kerja" -> "Kerja"
            "perjalanan" -> "Perjalanan"
            else -> "Lainnya"
        }
        val distanceMeters = entry.optDouble("distanceM", 0.0)
        // A stopover is a travel bar flagged singgah that categoryOf classed as "lainnya".
        val isStopover = type == "travel" && entry.optBoolean("singgah") && category == "lainnya"
        val described = when {
            isStopover -> "Singgah: ${entry.optString("name")}"
            // Travel text is the distance, prefixed with ± when estimated, or empty when the
            // distance is zero.
            type == "travel" -> if (distanceMeters > 0)
                "${if (entry.optBoolean("estimated")) "± " else ""}${VpsSessionHelper.formatDistance(distanceMeters)}" else ""
            else -> entry.optString("name")
        }

        // Site kantor ditampilkan tanpa durasi GPS.
        val kantorSite = showCategories && type == "site" && WorkTimeCalculator.isKantor(entry.optString("name"))
        // Order matters. Office sites come first, then travel as "category · distance" or the bare
        // category, then any described text, and finally the category name.
        val name = when {
            kantorSite -> "Di kantor · ${entry.optString("name")}"
            type == "travel" && !isStopover ->
                if (described.isNotBlank()) "$categoryName · $described" else categoryName
            described.isNotBlank() -> described
            else -> categoryName
        }
        val timeRange = "${formatTime(entry.optString("start"))} – ${if (entry.optBoolean("open")) "sekarang" else formatTime(entry.optString("end"))}"

        val dot = View(context).apply { background = createDotDrawable(
            if (kantorSite) STAFFCOP_DARK else DashboardViews.categoryColor(context, category)
        ) }
        val text = DashboardViews.createVerticalLayout(context).apply {
            addView(DashboardViews.createTextView(context, name, 14f, 700))
            addView(DashboardViews.createTextView(context, timeRange, 12f, 500, ColorRes.TEXT_MUTED),
                DashboardViews.layoutParams(context, top = 1))
            // Singgah: alamat dan tautan Maps bila tersedia.
            if (isStopover) {
                val address = entry.optString("address")
                if (address.isNotBlank() && address != "null" && address != entry.optString("name"))
                    addView(DashboardViews.createTextView(context, address, 12f, 500, ColorRes.TEXT_MUTED),
                        DashboardViews.layoutParams(context, top = 2))
                // The Maps link shows only for URLs with this exact prefix; any other value gives
                // no link.
                val mapsUrl = entry.optString("mapsUrl").takeIf { it.startsWith("https://www.google.com/maps/") }
                if (mapsUrl != null) addView(DashboardViews.createTextView(context, "Buka di Maps",
                    13f, 700, ColorRes.ACCENT_TEXT).apply {
                    minHeight = DashboardViews.dpToPx(context, 44)
                    gravity = Gravity.CENTER_VERTICAL
                    contentDescription = "Buka ${entry.optString("name")} di Google Maps"
                    setOnClickListener {
                        // runCatching keeps a missing handler for the view intent from crashing
                        // the screen.
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl))) }
                    }
                }, DashboardViews.layoutParams(context, top = 2))
            }
        }
        return DashboardViews.createRow(context).apply {
            addView(dot, LinearLayout.LayoutParams(DashboardViews.dpToPx(context, 10), DashboardViews.dpToPx(context, 10)))
            addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = DashboardViews.dpToPx(context, 10)
                marginEnd = DashboardViews.dpToPx(context, 8)
            })
            // Office-site rows show a fixed note in place of the seconds.
            addView(DashboardViews.createTextView(context,
                if (kantorSite) "GPS tidak dihitung" else TimeMath.formatDuration(entry.optLong("seconds")),
                if (kantorSite) 12f else 13f, if (kantorSite) 500 else 700, ColorRes.TEXT_MUTED))
        }
    }

    /** Drawable oval berwarna untuk dot indikator. */
    private fun createDotDrawable(color: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    /** Teks status sinkron terakhir untuk sesi yang masih berjalan. */
    private fun buildLastSyncText(): String? {
        // Returns no text when no sync point is known.
        val syncPoint = lastSync ?: return null
        val time = Instant.ofEpochMilli(syncPoint.atMillis).atZone(VpsSessionHelper.zone)
            .format(DateTimeFormatter.ofPattern("HH:mm"))
        // PunchVerdictResolver.isRecent judges the point against the current time, and
        // TimeMath.statusText picks its wording from that result.
        val recordedHere = PunchVerdictResolver.isRecent(syncPoint, System.currentTimeMillis())
        return TimeMath.statusText(recordedHere, time, syncPoint.site)
    }

    /** Muat ulang diam-diam tiap 45 detik selama bulan berjalan tampil. */
    private fun startAutoRefresh() {
        // Cancelling first keeps at most one loop, even when onResume and onHiddenChanged both
        // start it.
        autoRefreshJob?.cancel()
        autoRefreshJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                // The first silent reload comes 45 seconds after start, not immediately.
                delay(45_000)
                // The loop skips past months, a fragment on its way out, and any tick where a load
                // is still active.
                if (isAdded && !isRemoving && currentMonth == YearMonth.now(VpsSessionHelper.zone)
                    && loadJob?.isActive != true) {
                    // A silent load: no loading text, unchanged signatures skipped, scroll
                    // position kept, and on error the content already shown stays.
                    loadAttendance(showLoading = true)
                }
            }
        }
    }

    /**
     * Cancels the loop and drops the handle so a later start begins fresh.
     */
    private fun stopAutoRefresh() { autoRefreshJob?.cancel(); autoRefreshJob = null }

    private fun updateMonthHeader() {
        // Formatted with the Indonesian month name; only the first letter is capitalised.
        val raw = currentMonth.atDay(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", locale))
        monthLabel.text = if (raw.isNotEmpty()) raw.replaceFirstChar { it.uppercase() } else raw
        // At the current month or later, the next button is dimmed and disabled.
        val atFutureLimit = !currentMonth.isBefore(YearMonth.now(VpsSessionHelper.zone))
        nextButton.alpha = if (atFutureLimit) 0.3f else 1f
        nextButton.isEnabled = !atFutureLimit
    }

    private fun parseZonedTime(value: String): ZonedDateTime? =
        runCatching { Instant.parse(value).atZone(VpsSessionHelper.zone) }.getOrNull()

    // ======================== Lifecycle ========================

    override fun onDestroyView() {
        // Cancels both jobs and clears the load handle while the view is being destroyed.
        loadJob?.cancel(); loadJob = null
        stopAutoRefresh()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Skipped while the fragment is being removed.
        if (!isRemoving) { loadAttendance(); startAutoRefresh() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Returns the scroll view used as the root and the inner column that everything is added
        // to.
        val (scrollView, layout) = DashboardViews.buildScrollScreen(
            context
        )
        VpsSessionStore(context).orgName
        layout.addView(DashboardViews.createHeaderRow(context, "Absensi"))
        // Navigasi bulan (◀ bulan ▶)
        monthLabel = DashboardViews.createTextView(context, "", 16f, 800).apply { gravity = Gravity.CENTER }
        // Previous and next shift currentMonth by one; shiftMonth enforces the upper limit.
        val prevButton = createNavButton(Drawables.NAV_PREV, "Bulan sebelumnya") { shiftMonth(-1L) }
        nextButton = createNavButton(Drawables.NAV_NEXT, "Bulan berikutnya") { shiftMonth(1L) }
        layout.addView(DashboardViews.createRow(context).apply {
            addView(prevButton, LinearLayout.LayoutParams(DashboardViews.dpToPx(context, 48), DashboardViews.dpToPx(context, 48)))
            addView(monthLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(nextButton, LinearLayout.LayoutParams(DashboardViews.dpToPx(context, 48), DashboardViews.dpToPx(context, 48)))
        }, DashboardViews.layoutParams(context, top = 12))
        // body goes under the month row and is the only part that renders replace.
        body = DashboardViews.createVerticalLayout(context)
        layout.addView(body, DashboardViews.layoutParams(context, top = 4))
        // Sets the label and the next button state before the first load runs.
        updateMonthHeader()
        return scrollView
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When shown again and visible, the month reloads and the refresh loop restarts. When
        // hidden, only the loop stops; a load in progress is left running.
        if (!hidden && isMenuVisible) {
            loadAttendance()
            startAutoRefresh()
        } else if (hidden) {
            stopAutoRefresh()
        }
    }

    companion object {
        /** Warna titik StaffCop / site kantor. */
        private const val STAFFCOP_DARK = -12881960
    }
}
