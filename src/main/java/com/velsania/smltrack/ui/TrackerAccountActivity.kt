/*
 * The account screen of VPS mode: email and password. Signing in posts them unauthenticated to
 * /v1/login and saves the answer as the session; /v1/me then gives the organisations: one is
 * selected at once, several are offered in a list (VpsSessionHelper.pickOrganization). The main
 * screen opens once an organisation is chosen. Back leaves the app.
 */
package com.velsania.smltrack.ui

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.vps.OfflinePunchQueue
import com.velsania.smltrack.vps.VpsSessionHelper
import com.velsania.smltrack.vps.ViewFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import res.ColorRes

/**
 * Builds its layout in code through ViewFactory rather than from a layout resource. The four
 * lateinit view fields are set in onCreate and read by signIn, so signIn must not run before
 * onCreate has finished.
 */
class TrackerAccountActivity : AppCompatActivity() {
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var signIn: MaterialButton
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (scroll, column) = ViewFactory.buildScrollScreen(this)
        column.gravity = Gravity.CENTER_HORIZONTAL
        column.addView(ViewFactory.createTextView(this, "SML Track", size = 24f, weight = 800))
        column.addView(
            ViewFactory.createTextView(this, "Masuk dengan akun perusahaan Anda.", colorRes = ColorRes.textSecondary),
            ViewFactory.createMarginParams(this, top = 6, bottom = 24)
        )
        email = EditText(this).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        password = EditText(this).apply {
            hint = "Kata sandi"
            // TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD masks the typed
            // characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        column.addView(email, ViewFactory.createMarginParams(this))
        column.addView(password, ViewFactory.createMarginParams(this, top = 8))
        signIn = ViewFactory.createPrimaryButton(this, "Masuk").apply { setOnClickListener { signIn() } }
        column.addView(signIn, ViewFactory.createMarginParams(this, top = 20))
        // Starts empty, in the error colour. signIn writes the empty-field hint and any request
        // error here, and clears it at the start of each attempt.
        status = ViewFactory.createTextView(this, "", colorRes = ColorRes.errorText)
        column.addView(status, ViewFactory.createMarginParams(this, top = 12))
        setContentView(scroll)
    }

    override fun onBackPressed() {
        // finishAffinity finishes this activity and every activity below it in the task, so Back
        // cannot return to a screen shown before sign-in.
        finishAffinity()
    }

    private fun signIn() {
        // Only the email is trimmed, so spaces in the password are sent as typed. An email of only
        // spaces becomes "" and is refused, while a password of one space passes the check.
        val address = email.text.toString().trim()
        val secret = password.text.toString()
        if (address.isEmpty() || secret.isEmpty()) {
            status.text = "Isi email dan kata sandi."
            return
        }
        // Disabled before the coroutine starts, so a second tap cannot start a second login while
        // one is running. The finally block enables it again on success, on error and on
        // cancellation.
        signIn.isEnabled = false
        status.text = ""
        lifecycleScope.launch {
            try {
                val api = VpsApi(this@TrackerAccountActivity)
                val store = VpsSessionStore(this@TrackerAccountActivity)
                val body = JSONObject().put("email", address).put("password", secret)
                // The login goes out with authenticated = false, and its "data" object is stored
                // before /v1/me is called with the default argument. getJSONObject throws when
                // "data" is missing, and that error lands in the catch below like a network error.
                store.saveSession(api.post("/v1/login", body, authenticated = false).getJSONObject("data"))
                val me = api.get("/v1/me").getJSONObject("data")
                val organizations = VpsSessionHelper.parseObjects(me.optJSONArray("organizations"))
                // Only exactly one organisation is selected without asking. Zero and several both
                // go to pickOrganization, and the user's name is saved only on the
                // single-organisation path.
                if (organizations.size == 1) {
                    store.selectOrganization(organizations[0])
                    OfflinePunchQueue.saveWhoName(this@TrackerAccountActivity, me.optString("name"))
                    VpsSessionHelper.openMainActivity(this@TrackerAccountActivity)
                } else {
                    VpsSessionHelper.pickOrganization(this@TrackerAccountActivity)
                }
            } catch (error: Exception) {
                // Cancellation, as when lifecycleScope ends with the activity, is rethrown so it
                // is not shown as a sign-in error.
                if (error is CancellationException) throw error
                status.text = VpsSessionHelper.errorMessage(error)
            } finally {
                signIn.isEnabled = true
            }
        }
    }
}
