/*
 * One GPS source for the tracking services and the proposal screen. It uses the fused provider of
 * Google Play services when the device has them, and the platform LocationManager otherwise or
 * after forcePlatformFallback. On the platform path it listens to one provider at a time, GPS
 * first, and rotatePlatformProvider moves on to the next enabled one. Fixes are delivered on the
 * main looper; start and stop may be called again at any time.
 */
package com.velsania.smltrack.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

class LocationEngine(context: Context) {
    enum class Mode { FUSED, PLATFORM }

    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(appContext) }
    private var platformProvider = LocationManager.GPS_PROVIDER
    private var fusedCallback: LocationCallback? = null
    private var platformListener: LocationListener? = null

    /** FUSED while Play services serve fixes; PLATFORM without them or after a fallback. */
    var mode: Mode = if (hasPlayServices()) Mode.FUSED else Mode.PLATFORM
        private set

    /** Whether the device's location setting is on. */
    val isLocationEnabled: Boolean
        get() = LocationManagerCompat.isLocationEnabled(locationManager)

    fun activeProvider(): String = if (mode == Mode.FUSED) "fused" else platformProvider

    /** Mode and provider in one word for the diagnostics, e.g. "platform:gps". */
    fun diagnosticMode(): String = "${mode.name.lowercase()}:${activeProvider()}"

    /**
     * Starts updates about every intervalMs, never faster than fastestMs. Returns false, with no
     * updates to come, when location permission is missing, location is off or the provider
     * refuses the request.
     */
    fun start(intervalMs: Long, fastestMs: Long, onLocation: (Location) -> Unit): Boolean {
        stop()
        if (!hasPermission() || !isLocationEnabled) return false
        return try {
            if (mode == Mode.FUSED) {
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
                    .setMinUpdateIntervalMillis(fastestMs)
                    .build()
                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        result.locations.forEach(onLocation)
                    }
                }
                fusedCallback = callback
                fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
            } else {
                if (!locationManager.isProviderEnabled(platformProvider)) rotatePlatformProvider()
                val listener = LocationListener { onLocation(it) }
                platformListener = listener
                locationManager.requestLocationUpdates(platformProvider, intervalMs, 0f, listener, Looper.getMainLooper())
            }
            true
        } catch (_: SecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    fun stop() {
        fusedCallback?.let { fused.removeLocationUpdates(it) }
        fusedCallback = null
        platformListener?.let { locationManager.removeUpdates(it) }
        platformListener = null
    }

    /** One current fix from the active path, or null when none comes within timeoutMs. */
    suspend fun requestCurrentFix(timeoutMs: Long): Location? {
        if (!hasPermission()) return null
        return withTimeoutOrNull(timeoutMs) {
            if (mode == Mode.FUSED) {
                val token = CancellationTokenSource()
                fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token.token).await(token)
            } else {
                suspendCancellableCoroutine { cont ->
                    val signal = CancellationSignal()
                    cont.invokeOnCancellation { signal.cancel() }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        locationManager.getCurrentLocation(platformProvider, signal, appContext.mainExecutor) {
                            if (cont.isActive) cont.resume(it)
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        locationManager.requestSingleUpdate(platformProvider, { location: Location ->
                            if (cont.isActive) cont.resume(location)
                        }, Looper.getMainLooper())
                    }
                }
            }
        }
    }

    /** Leaves the fused path for the platform one; the next start uses it. */
    fun forcePlatformFallback() {
        stop()
        mode = Mode.PLATFORM
    }

    /** Moves the platform path to the next enabled provider (GPS, then network, then back). */
    fun rotatePlatformProvider() {
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        val start = providers.indexOf(platformProvider)
        platformProvider = (1..providers.size)
            .map { providers[(start + it) % providers.size] }
            .firstOrNull { locationManager.isProviderEnabled(it) }
            ?: platformProvider
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasPlayServices(): Boolean = try {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS
    } catch (_: Exception) {
        false
    }
}
