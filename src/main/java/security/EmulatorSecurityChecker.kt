/*
 * The legacy mode's device and licence checks. isEmulator judges the device by what it reports
 * about its build: an emulator image may not sign in or send location data. The licence lock is
 * set by a legacy backend answer that says the company licence has ended (status
 * "license_expired"); every answer BackendClient receives passes through storeResponse. The lock is
 * kept on the phone until a check, whose answer is status "ok", is followed by enforce. While
 * locked, legacy tracking is switched off and LicenseExpiredActivity shows the lock.
 */
package security

import android.content.Context
import android.content.Intent
import android.os.Build
import com.velsania.smltrack.service.LocationTrackingService
import com.velsania.smltrack.ui.LicenseExpiredActivity
import com.velsania.smltrack.util.SessionManager
import org.json.JSONObject

object EmulatorSecurityChecker {
    private const val PREFS = "sml_license"
    private const val KEY_LOCKED = "locked"
    private const val KEY_LAST_ACTIVE = "last_answer_active"
    private const val STATUS_ENDED = "license_expired"

    private val emulatorHardware = setOf("goldfish", "ranchu", "vbox86", "nox", "ttvm_x86")

    /** True when the build fields show an emulator image rather than a phone. */
    @Suppress("UNUSED_PARAMETER")
    fun isEmulator(context: Context): Boolean {
        val fingerprint = Build.FINGERPRINT.orEmpty()
        val model = Build.MODEL.orEmpty()
        val product = Build.PRODUCT.orEmpty()
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown") ||
            fingerprint.contains("emulator") || fingerprint.contains("/sdk_") ||
            model.contains("google_sdk") || model.contains("Emulator") ||
            model.contains("Android SDK built for") || model.startsWith("sdk_gphone") ||
            Build.MANUFACTURER.orEmpty().contains("Genymotion") ||
            (Build.BRAND.orEmpty().startsWith("generic") && Build.DEVICE.orEmpty().startsWith("generic")) ||
            product == "google_sdk" || product.startsWith("sdk_") || product.contains("vbox86") ||
            Build.HARDWARE.orEmpty().lowercase() in emulatorHardware
    }

    /** True while the licence lock applies. */
    fun isSupported(context: Context): Boolean = prefs(context).getBoolean(KEY_LOCKED, false)

    /**
     * Applies the latest verdict: the lock is lifted only when the last answer received was the
     * licence check's status "ok"; while it holds, legacy tracking stays off.
     */
    fun enforce(context: Context) {
        val prefs = prefs(context)
        if (prefs.getBoolean(KEY_LAST_ACTIVE, false)) {
            prefs.edit().putBoolean(KEY_LOCKED, false).apply()
        }
        if (prefs.getBoolean(KEY_LOCKED, false)) SessionManager(context).setTrackingEnabled(false)
    }

    /**
     * Reads one backend answer. A licence-ended answer sets the lock, stops legacy tracking and, when
     * the lock is new, shows LicenseExpiredActivity; any other JSON answer with a status records
     * whether it was the [licenceCheck]'s "ok". Text that is not a JSON object changes nothing.
     */
    fun storeResponse(context: Context, responseText: String, licenceCheck: Boolean = false) {
        val status = try {
            JSONObject(responseText).optString("status")
        } catch (_: Exception) {
            return
        }
        if (status.isEmpty()) return
        val ended = status.equals(STATUS_ENDED, ignoreCase = true)
        val wasLocked = isSupported(context)
        val editor = prefs(context).edit().putBoolean(KEY_LAST_ACTIVE, licenceCheck && status.equals("ok", ignoreCase = true))
        if (ended) editor.putBoolean(KEY_LOCKED, true)
        editor.apply()
        if (!ended) return
        SessionManager(context).setTrackingEnabled(false)
        context.stopService(Intent(context, LocationTrackingService::class.java))
        if (!wasLocked) context.startActivity(Intent(context, LicenseExpiredActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
