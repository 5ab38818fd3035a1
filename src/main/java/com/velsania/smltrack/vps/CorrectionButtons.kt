/*
 * Adds a button to an attendance row that lets that row's own user ask for a corrected Clock Out
 * time, then sends the request to the server. bindCorrectionButton decides whether the row
 * qualifies and whether a saved request already exists for its session. A click either re-sends
 * the saved request or opens showCorrectionDialog, which validates the input and saves the body
 * with a random UUID key in VpsSessionStore before sending. Both paths pass through
 * sendPendingRequest. The saved request is cleared only on success or on a client error that
 * retrying cannot fix. Every step re-checks that the scope captured at bind time still matches.
 */
package com.velsania.smltrack.vps

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsSessionStore
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.velsania.smltrack.vps.ViewFactory as DashboardViews

object CorrectionButtons {
    /**
     * asText chooses a text-style button with wrap-content params instead of a secondary button,
     * and onChanged runs only after a successful send.
     */
    fun bindCorrectionButton(fragment: Fragment, row: JSONObject, container: LinearLayout, asText: Boolean = false, onChanged: () -> Unit) {
        val context = fragment.requireContext()
        val store = VpsSessionStore(context)
        if (row.optString("userId") != store.userId) return
        val sessionId = row.optString("sessionId")
        // sessionId becomes part of the saved-operation name, so only 1 to 50 letters, digits,
        // underscores or hyphens are accepted; e.g. "abc_123" passes and "a b" returns early
        // without a button.
        if (!sessionId.matches(Regex("""[A-Za-z0-9_-]{1,50}"""))) return
        val operation = "correction.$sessionId"
        // Captured once, so the click handlers can detect a change of scope since the button was
        // bound.
        val scope = store.scopeKey
        val pending = store.getPending(operation)
        // With nothing saved, the button appears only if the row is not already marked
        // pendingCorrection and is either still open or was checked out automatically. A saved
        // request always shows the button so it can be re-checked.
        if (pending == null && (row.optBoolean("pendingCorrection") || row.optString("status") != "open" && row.optString("checkoutSource") != "automatic")) return
        val button = if (asText) {
            DashboardViews.createTextButton(context, if (pending == null) "Lupa Clock Out? Ajukan koreksi" else "Periksa pengajuan tertunda")
        } else {
            DashboardViews.createSecondaryButton(context, if (pending == null) "Lupa Clock Out? Ajukan koreksi" else "Periksa pengajuan tertunda")
        }
        if (asText) container.addView(button, DashboardViews.createMarginParams(context, ViewGroup.LayoutParams.WRAP_CONTENT)) else container.addView(button)
        button.setOnClickListener {
            // The session changed since the button was bound.
            if (scope != store.scopeKey) {
                VpsSessionHelper.openAccountActivity(context)
                return@setOnClickListener
            }
            // Re-read on every click because an earlier send may have cleared the saved request
            // since binding.
            val existing = store.getPending(operation)
            if (existing != null) {
                val body = existing.getJSONObject("body")
                MaterialAlertDialogBuilder(context)
                    .setTitle("Periksa pengajuan sebelumnya")
                    .setMessage("Clock Out ${VpsSessionHelper.formatDateTime(body.optString("clockOut"))} WIB\n${body.optString("reason")}\n\nPengajuan yang sama akan diperiksa ulang. Tidak membuat permintaan baru.")
                    .setNegativeButton("Nanti", null)
                    .setPositiveButton("Periksa") { _, _ -> sendPendingRequest(fragment, scope, operation, existing, button, onChanged) }
                    .show()
            } else {
                showCorrectionDialog(fragment, row, scope, operation, button, onChanged)
            }
        }
    }

    private fun sendPendingRequest(fragment: Fragment, scope: String?, operation: String, pending: JSONObject, button: MaterialButton, onChanged: () -> Unit) {
        // A disabled button means a send is already running, so repeated taps cannot start a
        // second one.
        if (!button.isEnabled) return
        val context = fragment.requireContext()
        val store = VpsSessionStore(context)
        if (store.scopeKey != scope) { VpsSessionHelper.openAccountActivity(context); return }
        button.isEnabled = false
        button.text = "Memeriksa pengajuan…"
        // The coroutine is tied to the view lifecycle, so it is cancelled with the view, and that
        // cancellation is rethrown below instead of being shown as an error.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            try {
                VpsApi(context).post("/v1/attendance/corrections/request", pending.getJSONObject("body"), pending.getString("key"))
                // If the scope changed while the request ran, nothing is cleared and the UI is not
                // touched.
                if (store.scopeKey != scope) return@launch
                store.clearPending(operation)
                // The saved request is cleared before this check, so a success is recorded even
                // when the fragment is already gone.
                if (!fragment.isAdded) return@launch
                button.text = "Pengajuan menunggu persetujuan"
                MaterialAlertDialogBuilder(context)
                    .setTitle("Pengajuan terkirim")
                    .setMessage("Owner/Admin akan meninjau waktu dan alasan Anda. Laporan belum dianggap terkoreksi sebelum disetujui.")
                    .setPositiveButton("Mengerti", null)
                    .show()
                onChanged()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (store.scopeKey != scope || !fragment.isAdded) return@launch
                val vps = e as? VpsException
                // Client errors other than 401 and 429 will not succeed on retry, so the request is dropped.
                if (vps != null && vps.status in 400..499 && vps.status != 401 && vps.status != 429) store.clearPending(operation)
                // Network errors, 401, 429 and non-client errors keep the saved request. A 422,
                // for instance, clears it, and the button then reads "Ajukan koreksi kembali".
                val stillPending = store.getPending(operation) != null
                // The button is re-enabled before the 401 branch, so it is usable again if the
                // user returns from the account screen.
                button.text = if (stillPending) "Periksa pengajuan tertunda" else "Ajukan koreksi kembali"; button.isEnabled = true
                if (vps?.status == 401) { VpsSessionHelper.openAccountActivity(context); return@launch }
                MaterialAlertDialogBuilder(context).setMessage(VpsSessionHelper.errorMessage(e) + if (stillPending) "\n\nHasil belum pasti. Pengajuan disimpan untuk diperiksa melalui tombol; tidak dikirim otomatis." else "").setPositiveButton("Tutup", null).show()
            }
        }
    }

    private fun showCorrectionDialog(fragment: Fragment, row: JSONObject, scope: String?, operation: String, button: MaterialButton, onChanged: () -> Unit) {
        val context = fragment.requireContext()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 22 dp converted to pixels for the left, top and right padding, with no bottom
            // padding.
            val horizontal = (22 * resources.displayMetrics.density).toInt()
            setPadding(horizontal, horizontal, horizontal, 0)
        }
        // Local helper that appends a 14sp TextView to content and returns it, which lets the same
        // helper create the error line below.
        fun message(text: String) = TextView(context).apply { this.text = text; textSize = 14f; setPadding(0, 0, 0, 14); content.addView(this) }
        message("${row.optString("siteName")}\nClock In ${VpsSessionHelper.formatDateTime(row.optString("clockIn"))} WIB\n\nPilih waktu Clock Out yang sebenarnya. Pengajuan menunggu pemeriksaan Owner/Admin; bukan absensi GPS.")
        var selectedDate: LocalDate? = null; var selectedTime: LocalTime? = null
        val dateButton = MaterialButton(context).apply { text = "Pilih tanggal Clock Out"; isAllCaps = false }
        val timeButton = MaterialButton(context).apply { text = "Pilih jam Clock Out · WIB"; isAllCaps = false }
        content.addView(dateButton); content.addView(timeButton)
        dateButton.setOnClickListener {
            // Each picker opens on the previous choice, or on the current date or time in
            // VpsSessionHelper's zone.
            val base = selectedDate ?: LocalDate.now(VpsSessionHelper.zone)
            // DatePickerDialog months are zero-based, hence m + 1 here and monthValue - 1 when
            // opening; picking March gives m = 2.
            DatePickerDialog(context, { _, y, m, d -> selectedDate = LocalDate.of(y, m + 1, d); dateButton.text = selectedDate.toString() }, base.year, base.monthValue - 1, base.dayOfMonth).show()
        }
        timeButton.setOnClickListener {
            val base = selectedTime ?: LocalTime.now(VpsSessionHelper.zone)
            TimePickerDialog(context, { _, h, min -> selectedTime = LocalTime.of(h, min); timeButton.text = selectedTime!!.format(DateTimeFormatter.ofPattern("HH:mm")) + " WIB" }, base.hour, base.minute, true).show()
        }
        val reason = EditText(context).apply {
            hint = "Alasan koreksi (minimal 3 karakter)"
            minLines = 2; maxLines = 5
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // The length filter matches the 1000-character upper bound checked on submit, and
            // isSaveEnabled = false stops the text from being restored from saved view state.
            filters = arrayOf(InputFilter.LengthFilter(1000)); isSaveEnabled = false; content.addView(this)
        }
        val error = message("").apply { setTextColor(Color.rgb(170, 45, 35)) }
        val scroll = ScrollView(context).apply { addView(content) }
        val dialog = MaterialAlertDialogBuilder(context).setTitle("Ajukan koreksi Clock Out").setView(scroll).setNegativeButton("Batal", null).setPositiveButton("Ajukan untuk ditinjau", null).create()
        // The positive button is rebound after showing so that validation errors keep the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val store = VpsSessionStore(context)
                if (store.scopeKey != scope) { dialog.dismiss(); VpsSessionHelper.openAccountActivity(context); return@setOnClickListener }
                try {
                    // IllegalArgumentException messages from these checks appear in the error line
                    // while the dialog stays open; any other exception is shown through
                    // VpsSessionHelper.errorMessage.
                    val date = selectedDate ?: throw IllegalArgumentException("Pilih tanggal dan jam Clock Out terlebih dahulu.")
                    val time = selectedTime ?: throw IllegalArgumentException("Pilih tanggal dan jam Clock Out terlebih dahulu.")
                    // Length is counted after trimming, so "  ab  " counts as 2 and is rejected.
                    val text = reason.text.toString().trim(); require(text.length in 3..1000) { "Alasan harus berisi 3–1.000 karakter." }
                    // The chosen wall-clock time is read in VpsSessionHelper's zone. A clockIn
                    // that is not an ISO-8601 instant makes Instant.parse throw, and the error
                    // line then shows the errorMessage text.
                    val clockOut = date.atTime(time).atZone(VpsSessionHelper.zone).toInstant()
                    // A Clock Out equal to Clock In is accepted; only strictly earlier times fail.
                    require(!clockOut.isBefore(Instant.parse(row.getString("clockIn")))) { "Jam Clock Out tidak boleh sebelum jam Clock In." }
                    val body = JSONObject().put("sessionId", row.getString("sessionId")).put("clockOut", clockOut.toString()).put("reason", text)
                    // An already-saved request is reused as it is, and the body just entered is
                    // then not sent. Only when none exists is a new UUID key created and saved
                    // before sending, so an uncertain result can be re-checked with the same key.
                    val pending = store.getPending(operation) ?: JSONObject().put("key", UUID.randomUUID().toString()).put("body", body).also { store.savePending(operation, it) }
                    // The dialog is dismissed first; sendPendingRequest still returns early if the
                    // button is disabled by a send in progress.
                    dialog.dismiss(); sendPendingRequest(fragment, scope, operation, pending, button, onChanged)
                } catch (e: Exception) { error.text = if (e is IllegalArgumentException) e.message else VpsSessionHelper.errorMessage(e) }
            }
        }
        dialog.show()
    }
}
