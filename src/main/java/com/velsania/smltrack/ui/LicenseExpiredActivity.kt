/*
 * Shows the screen for an ended company license, which the user can only leave by re-checking the
 * license with the backend or through the early exit in onCreate. onCreate skips straight to the
 * next screen when EmulatorSecurityChecker.isSupported is false; otherwise it builds the layout in
 * code. The check button runs checkLicense, which reads the stored username, asks getConfigStatus
 * on the IO dispatcher, and on an "ok" reply calls EmulatorSecurityChecker.enforce before
 * openNextScreen. openNextScreen picks MainActivity or LoginActivity from the session and finishes
 * this activity.
 */
package com.velsania.smltrack.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.util.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import security.EmulatorSecurityChecker

class LicenseExpiredActivity : AppCompatActivity() {
    private lateinit var status: TextView
    private lateinit var checkButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When isSupported is false the layout is never built, so status and checkButton stay
        // uninitialized; the activity finishes at once, so nothing reads them on that path.
        if (!EmulatorSecurityChecker.isSupported(this)) {
            openNextScreen()
            return
        }
        setContentView(buildLayout())
    }

    /**
     * Back sends the whole task to the background instead of finishing, so pressing back cannot
     * reveal an earlier screen.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    private fun buildLayout(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(32), dp(28), dp(28))
            setBackgroundColor(Color.rgb(6, 15, 31))
        }
        root.addView(TextView(this).apply {
            text = "SML"
            textSize = 21f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(55, 231, 164))
        })
        root.addView(TextView(this).apply {
            text = "LISENSI PERUSAHAAN TELAH BERAKHIR"
            textSize = 25f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(0, dp(30), 0, dp(18))
        })
        root.addView(TextView(this).apply {
            text = "GPS dihentikan dan data lokasi\ntidak lagi dikirim ke server.\n\nSilakan hubungi administrator perusahaan\nuntuk perpanjangan layanan SML."
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(191, 203, 222))
            setLineSpacing(0f, 1.2f)
        }, LinearLayout.LayoutParams(-1, -2))
        checkButton = MaterialButton(this).apply {
            text = "PERIKSA KEMBALI"
            setOnClickListener { checkLicense() }
        }
        root.addView(checkButton, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(34) })
        status = TextView(this).apply {
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(125, 143, 168))
            setPadding(0, dp(12), 0, 0)
        }
        root.addView(status)
        return root
    }

    private fun checkLicense() {
        val session = SessionManager(this)
        val employeeId = session.username
        // Without a stored username there is nothing to query, so this falls through to
        // openNextScreen, which routes to login when no session exists.
        if (employeeId.isNullOrBlank()) {
            openNextScreen()
            return
        }
        // The button stays disabled while a request is in flight, so checks cannot overlap; it is
        // re-enabled only on failure, because success leaves the screen.
        checkButton.isEnabled = false
        status.text = "Memeriksa status lisensi…"
        lifecycleScope.launch {
            val active = try {
                withContext(Dispatchers.IO) {
                    val response = BackendClient.api.getConfigStatus(
                        apiKey = "isi_kunci_legacy_Anda",
                        username = employeeId
                    )
                    // The license counts as active only for an HTTP success whose body status is
                    // "ok" in any letter case; a null body makes equals return false.
                    response.isSuccessful && response.body()?.status.equals("ok", ignoreCase = true)
                }
            } catch (e: Exception) {
                false
            }
            // This runs back on the main thread, because lifecycleScope launches on the main
            // dispatcher, so touching views here is allowed.
            if (active) {
                EmulatorSecurityChecker.enforce(this@LicenseExpiredActivity)
                openNextScreen()
            } else {
                checkButton.isEnabled = true
                status.text = "Lisensi belum aktif atau server belum dapat dihubungi."
            }
        }
    }

    private fun openNextScreen() {
        val next = if (SessionManager(this).isLoggedIn()) MainActivity::class.java else LoginActivity::class.java
        // CLEAR_TOP with NEW_TASK removes any activities above an existing instance of the target.
        startActivity(Intent(this, next).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK })
        finish()
    }

    /**
     * The result is truncated toward zero: at density 1.5, dp(12) gives 18 and dp(7) gives 10.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
