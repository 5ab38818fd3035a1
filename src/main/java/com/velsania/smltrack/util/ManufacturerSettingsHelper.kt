/*
 * The device checks that background GPS recording depends on (background location, battery
 * optimisation, notifications, the vendor's own autostart menu) and the settings screens that mend
 * them. Vendors known to stop background apps get a short guide and their autostart screen where
 * one is known; other phones get the app's own settings page.
 */
package com.velsania.smltrack.util

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object ManufacturerSettingsHelper {
    /** A vendor's name as shown to the user and the steps of its autostart menu. */
    data class VendorGuide(val brand: String, val steps: List<String>)

    private val manufacturer get() = Build.MANUFACTURER.orEmpty().lowercase()

    private val autostartScreens = mapOf(
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "asus" to ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
    )

    private val guides = mapOf(
        "xiaomi" to VendorGuide("Xiaomi", listOf("Tekan tombol Buka pengaturan HP.", "Nyalakan Mulai otomatis untuk SML.", "Kembali ke aplikasi ini.")),
        "oppo" to VendorGuide("OPPO", listOf("Tekan tombol Buka pengaturan HP.", "Izinkan SML mulai otomatis.", "Kembali ke aplikasi ini.")),
        "realme" to VendorGuide("realme", listOf("Tekan tombol Buka pengaturan HP.", "Pilih Penggunaan baterai, izinkan aktivitas latar belakang.", "Kembali ke aplikasi ini.")),
        "vivo" to VendorGuide("vivo", listOf("Tekan tombol Buka pengaturan HP.", "Izinkan SML berjalan di latar belakang.", "Kembali ke aplikasi ini.")),
        "huawei" to VendorGuide("Huawei", listOf("Tekan tombol Buka pengaturan HP.", "Matikan Kelola otomatis untuk SML, lalu nyalakan semua pilihan.", "Kembali ke aplikasi ini.")),
        "asus" to VendorGuide("ASUS", listOf("Tekan tombol Buka pengaturan HP.", "Nyalakan Mulai otomatis untuk SML.", "Kembali ke aplikasi ini.")),
    )

    fun phoneLabel(): String =
        listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.joinToString(" ").ifBlank { "Tidak diketahui" }

    fun hasOptionalSamsungSleepingGuide(): Boolean = manufacturer == "samsung"

    fun hasBackgroundLocationPermission(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    fun openLocationPermissionSettings(activity: Activity) = openApplicationSettings(activity)

    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(context.packageName)

    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
        if (!tryStart(activity, request)) tryStart(activity, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    /** True on vendors whose own power manager stops background apps unless allowed by hand. */
    fun needsVendorAutostartConfirmation(): Boolean = vendorGuide() != null

    fun vendorGuide(): VendorGuide? = guides[vendorKey()]

    fun vendorSettingsStepLabel(): String = "Buka pengaturan HP"

    fun openManufacturerAutostartSettings(activity: Activity) {
        val screen = autostartScreens[vendorKey()]
        if (screen == null || !tryStart(activity, Intent().setComponent(screen))) openApplicationSettings(activity)
    }

    fun hasNotificationPermission(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(context, Manifest.permission.POST_NOTIFICATIONS))

    fun openApplicationSettings(activity: Activity) {
        tryStart(activity, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
    }

    /**
     * A foreground location service may be started from the background only with location
     * permission and, from Android 12, while battery optimisation is off for the app.
     */
    fun canAttemptBackgroundRecovery(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isIgnoringBatteryOptimizations(context))

    /**
     * The unmet steps of the readiness guide, by the same keys and in the same order: location,
     * battery, vendor, notification.
     */
    fun missingTrackingRequirements(context: Context, vendorSetupConfirmed: Boolean): List<String> = listOfNotNull(
        "location".takeIf { !hasBackgroundLocationPermission(context) },
        "battery".takeIf { !isIgnoringBatteryOptimizations(context) },
        "vendor".takeIf { needsVendorAutostartConfirmation() && !vendorSetupConfirmed },
        "notification".takeIf { !hasNotificationPermission(context) },
    )

    private fun vendorKey(): String = when (manufacturer) {
        "redmi", "poco" -> "xiaomi"
        "honor" -> "huawei"
        else -> manufacturer
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun tryStart(activity: Activity, intent: Intent): Boolean = try {
        activity.startActivity(intent)
        true
    } catch (_: Exception) {
        false
    }
}
