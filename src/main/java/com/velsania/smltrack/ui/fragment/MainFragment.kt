/*
 * Gathers helpers the main screen uses to read trace logs and daily recaps from the local
 * database, format bullet lines, match a trace point to a geofence area and ask for location
 * permission. The loaders are suspend functions that only query DAOs and return their rows, so
 * callers must run them in a coroutine. The MainFragment extensions read that fragment's state
 * (session, dailyTraces, localState, permissionLauncher), so that state must be set before they
 * run.
 */
package com.velsania.smltrack.ui.fragment

import android.Manifest
import android.content.Context
import com.google.gson.reflect.TypeToken
import com.velsania.smltrack.data.AppDatabase
import com.velsania.smltrack.data.TraceLogEntity
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.util.GeofenceArea
import com.velsania.smltrack.util.GeofenceManager
import com.velsania.smltrack.util.PhoneDailyRecapCalculator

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
 * Returns the owner's traces between fromTrace and toTrace as the first item of the pair, and a
 * history from getLatestForOwner with a count of 35 as the second.
 */
suspend fun loadTraceLogs(
    database: AppDatabase,
    owner: String,
    fromTrace: String,
    toTrace: String
): Pair<
        List<TraceLogEntity>,
        List<TraceLogEntity>
        > {

    val traceDao =
        database.traceLogDao()

    val dailyTraces =
        traceDao.getBetweenForOwner(
            owner,
            fromTrace,
            toTrace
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
    fromTrace: String,
    toTrace: String
): TraceLogEntity? {

    return database
        .traceLogDao()
        .getLatestBetweenForOwner(
            owner,
            fromTrace,
            toTrace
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
