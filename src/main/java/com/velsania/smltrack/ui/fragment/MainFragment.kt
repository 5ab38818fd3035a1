/*
 * Gathers helpers the main screen uses to read trace logs and daily recaps from the local
 * database, format bullet lines, match a trace point to a geofence area and ask for location
 * permission. The loaders are suspend functions that only query DAOs and return their rows, so
 * callers must run them in a coroutine. The MainFragment extensions read that fragment's state
 * (session, dailyTraces, localState, permissionLauncher), so that state must be set before they
 * run. The file also holds MainFragment itself, the Beranda tab those helpers serve.
 */
package com.velsania.smltrack.ui.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.gson.reflect.TypeToken
import com.velsania.smltrack.data.AppDatabase
import com.velsania.smltrack.data.TraceLogEntity
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.util.GeofenceArea
import com.velsania.smltrack.util.GeofenceManager
import com.velsania.smltrack.util.PhoneDailyRecapCalculator
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.service.LocationTrackingService
import com.velsania.smltrack.ui.view.DailyTimelineView
import com.velsania.smltrack.ui.view.SwipeTrackingView
import com.velsania.smltrack.util.SessionManager
import com.velsania.smltrack.vps.AttendanceCard
import com.velsania.smltrack.vps.DistanceFormatter
import com.velsania.smltrack.vps.ViewFactory
import com.velsania.smltrack.vps.VpsSessionHelper
import com.velsania.smltrack.vps.VpsTracking
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.ColorRes
import security.EmulatorSecurityChecker

// The first parameter of the API call keeps its default value.
suspend fun fetchHome(
    appId: String
) = BackendClient.api.getHome(
    apiKey = "isi_kunci_legacy_Anda",
    appId = appId
)

// The first parameter of the API call keeps its default value.
suspend fun MainFragment.fetchConfigStatus(
    appId: String
) = BackendClient.api.getConfigStatus(
    apiKey = "isi_kunci_legacy_Anda",

    username = appId,

    configVersion = session.configVersion
)

/**
 * Returns the owner's traces between fromIso and toIso as the first item of the pair, and a
 * history from getLatestForOwner with a count of 35 as the second.
 */
suspend fun loadTraceLogs(
    database: AppDatabase,
    owner: String,
    fromIso: String,
    toIso: String
): Pair<
        List<TraceLogEntity>,
        List<TraceLogEntity>
        > {

    val traceDao =
        database.traceLogDao()

    val dailyTraces =
        traceDao.getBetweenForOwner(
            owner,
            fromIso,
            toIso
        )

    // asReversed gives a reversed view of the DAO list, not a copy; if the DAO returns newest
    // first, the history runs oldest to newest.
    val history =
        traceDao
            .getLatestForOwner(
                owner,
                35
            )
            .asReversed()

    return dailyTraces to history
}

/**
 * Gives null when the DAO finds no trace for the owner in that range.
 */
suspend fun loadLatestTraceLog(
    database: AppDatabase,
    owner: String,
    fromIso: String,
    toIso: String
): TraceLogEntity? {

    return database
        .traceLogDao()
        .getLatestBetweenForOwner(
            owner,
            fromIso,
            toIso
        )
}

suspend fun loadDailyRecap(
    database: AppDatabase,
    owner: String,
    date: String
) = database
    .dailyRecapDao()
    .getForDate(
        owner,
        date
    )

/**
 * Prefixes a bullet and a space, so "Idle" becomes "• Idle".
 */
fun toBulletText(
    line: String
): CharSequence {

    return "• $line"
}

fun MainFragment.refreshDailySummary() =
    buildDailySummary(
        dailyTraces
    )

fun MainFragment.loadLocalState(
    applicationContext: Context
) = buildLocalState(
    applicationContext,
    localState
)

/**
 * Returns a lambda rather than an area, so the geofence lookup runs later for each point it is
 * given; a null username is passed on as an empty string.
 */
fun MainFragment.detectContainingKnownLocation(
    geofenceManager: GeofenceManager
): (TraceLogEntity) -> GeofenceArea? = { point ->

    val latitude =
        point.latitude

    val longitude =
        point.longitude

    geofenceManager
        .findContainingArea(
            latitude,
            longitude,
            session.username ?: ""
        )
}

/**
 * Builds a callback that, when invoked, requests fine and coarse location together in one launcher
 * call.
 */
fun MainFragment.locationPermissionRequest():
        () -> Unit = {

    permissionLauncher.launch(
        arrayOf(
            Manifest.permission
                .ACCESS_FINE_LOCATION,
            Manifest.permission
                .ACCESS_COARSE_LOCATION
        )
    )
}

/**
 * Subclassing TypeToken keeps the generic argument at runtime, so Gson can read a JSON object into
 * a map of String to Long.
 */
class LongMapTypeToken :
    TypeToken<
            Map<String, Long>
            >()

/**
 * Same technique for a list of PhoneDailyRecapCalculator.Segment.
 */
class SegmentListTypeToken :
    TypeToken<
            List<
                    PhoneDailyRecapCalculator
                    .Segment
                    >
            >()

/**
 * Tab Beranda. Mode VPS: kartu Clock In / Clock Out ([AttendanceCard]). Mode legacy: ringkasan hari
 * ini dari titik GPS di HP (lapangan, perjalanan, jarak, garis waktu), geser untuk mulai/berhenti
 * pelacakan ([LocationTrackingService]), lokasi dikenal terakhir,
 * status konfigurasi dari web app, dan permintaan izin lokasi bila belum ada.
 */
class MainFragment : Fragment() {

    lateinit var session: SessionManager
    lateinit var localState: SharedPreferences
    lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    var dailyTraces: List<TraceLogEntity> = emptyList()
    private var card: AttendanceCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext().applicationContext
        session = SessionManager(ctx)
        localState = ctx.getSharedPreferences("main_local_state", Context.MODE_PRIVATE)
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            view?.let { refreshLegacy(it as ScrollView) }
        }
        if (BackendModeStore.isVpsEnabled(ctx)) card = AttendanceCard(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val (scroll, column) = ViewFactory.buildScrollScreen(requireContext())
        column.addView(ViewFactory.createHeaderRow(requireContext(), "Beranda", ViewFactory.greeting()))
        val vps = card
        if (vps != null) {
            column.addView(vps.createView(requireContext()), ViewFactory.createMarginParams(requireContext(), top = 16))
        } else {
            refreshLegacy(scroll)
        }
        return scroll
    }

    /** PhoneDailyRecapCalculator over today's points, each matched to a known location. */
    fun buildDailySummary(traces: List<TraceLogEntity>): PhoneDailyRecapCalculator.Result =
        PhoneDailyRecapCalculator.calculate(traces, detectContainingKnownLocation(GeofenceManager(requireContext())))

    /** The last summary kept in [prefs]: minutes per project and the day's segments. */
    fun buildLocalState(context: Context, prefs: SharedPreferences): Pair<Map<String, Long>, List<PhoneDailyRecapCalculator.Segment>> {
        val gson = Gson()
        val projects: Map<String, Long> = prefs.getString("projects", null)
            ?.let { gson.fromJson(it, LongMapTypeToken().type) } ?: emptyMap()
        val segments: List<PhoneDailyRecapCalculator.Segment> = prefs.getString("segments", null)
            ?.let { gson.fromJson(it, SegmentListTypeToken().type) } ?: emptyList()
        return projects to segments
    }

    private fun refreshLegacy(scroll: ScrollView) {
        val column = scroll.getChildAt(0) as LinearLayout
        val ctx = requireContext()
        while (column.childCount > 1) column.removeViewAt(1)
        val summary = ViewFactory.createTextView(ctx, "Memuat ringkasan hari ini…")
        val timeline = DailyTimelineView(ctx).apply { showCurrentTimeMarker = true }
        val place = ViewFactory.createTextView(ctx, "", colorRes = ColorRes.textSecondary)
        val config = ViewFactory.createTextView(ctx, "", colorRes = ColorRes.textSecondary)
        column.addView(SwipeTrackingView(ctx, null).apply {
            setTrackingActive(session.getTrackingEnabled())
            onSwipeComplete = {
                when {
                    session.getTrackingEnabled() -> VpsSessionHelper.stopTracking(ctx)
                    EmulatorSecurityChecker.isSupported(ctx) -> Unit
                    !VpsTracking.hasLocationPermission(ctx) -> locationPermissionRequest()()
                    else -> {
                        session.setTrackingEnabled(true)
                        ContextCompat.startForegroundService(ctx, Intent(ctx, LocationTrackingService::class.java))
                    }
                }
                setTrackingActive(session.getTrackingEnabled())
            }
        }, ViewFactory.createMarginParams(ctx, top = 16, height = ViewFactory.dpToPx(ctx, 56)))
        column.addView(summary, ViewFactory.createMarginParams(ctx, top = 16))
        column.addView(timeline, ViewFactory.createMarginParams(ctx, top = 12, height = ViewFactory.dpToPx(ctx, 36)))
        column.addView(place, ViewFactory.createMarginParams(ctx, top = 12))
        column.addView(config, ViewFactory.createMarginParams(ctx, top = 6))
        if (!VpsTracking.hasLocationPermission(ctx)) {
            column.addView(ViewFactory.createPrimaryButton(ctx, "Izinkan lokasi").apply {
                setOnClickListener { locationPermissionRequest()() }
            }, ViewFactory.createMarginParams(ctx, top = 12))
        }
        val (projects, segments) = loadLocalState(ctx.applicationContext)
        showSummary(summary, timeline, null, projects, segments)
        val owner = session.username ?: ""
        viewLifecycleOwner.lifecycleScope.launch {
            val zone = ZoneId.of("Asia/Jakarta")
            val from = LocalDate.now(zone).atStartOfDay(zone).toInstant().toString()
            val to = Instant.now().toString()
            val database = AppDatabase.getInstance(ctx.applicationContext)
            dailyTraces = loadTraceLogs(database, owner, from, to).first
            val result = withContext(Dispatchers.Default) { refreshDailySummary() }
            localState.edit().putString("projects", Gson().toJson(result.projectMinutes))
                .putString("segments", Gson().toJson(result.segments)).apply()
            showSummary(summary, timeline, result, result.projectMinutes, result.segments)
            val latest = loadLatestTraceLog(database, owner, from, to)
            val area = latest?.let { detectContainingKnownLocation(GeofenceManager(ctx))(it) }
            place.text = when {
                latest == null -> "Belum ada titik GPS hari ini."
                area != null -> "Lokasi terakhir: ${area.projectName}"
                else -> "Lokasi terakhir di luar lokasi yang dikenal."
            }
            config.text = try {
                val status = fetchConfigStatus(owner).body()
                if (status?.status == "ok") "Konfigurasi lokasi: versi ${status.version ?: session.configVersion ?: "-"}"
                else "Konfigurasi lokasi belum diperbarui."
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                "Konfigurasi lokasi belum diperbarui (offline)."
            }
        }
    }

    private fun showSummary(
        summary: TextView, timeline: DailyTimelineView, result: PhoneDailyRecapCalculator.Result?,
        projects: Map<String, Long>, segments: List<PhoneDailyRecapCalculator.Segment>
    ) {
        val lines = mutableListOf<CharSequence>()
        if (result != null) {
            lines += toBulletText("Di lapangan: ${result.fieldMinutes} menit")
            lines += toBulletText("Perjalanan: ${result.drivingMinutes} menit")
            lines += toBulletText("Tidak diketahui: ${result.unknownMinutes} menit")
            lines += toBulletText("Jarak: ${DistanceFormatter.formatDistance(result.distanceMeters)}")
        }
        projects.forEach { (name, minutes) -> lines += toBulletText("$name: $minutes menit") }
        summary.text = if (lines.isEmpty()) "Belum ada ringkasan hari ini." else lines.joinToString("\n")
        timeline.setSegments(segments.map {
            val color = when (it.type) { PhoneDailyRecapCalculator.FIELD -> 0xFF16A34A.toInt(); PhoneDailyRecapCalculator.DRIVING -> 0xFFF59E0B.toInt(); else -> 0xFF94A3B8.toInt() }
            DailyTimelineView.Segment(it.startMinute, it.endMinute, color)
        })
    }
}
