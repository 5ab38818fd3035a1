/*
 * Writes one legacy report: a title and its text, sent with the session token through the legacy
 * server's ApiService. On success the screen closes, and LaporanListActivity reloads its list on
 * resume; otherwise the server's message (or a default text) shows under the fields.
 */
package com.velsania.smltrack.ui

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.velsania.smltrack.network.RetrofitClient
import com.velsania.smltrack.util.SessionManager
import com.velsania.smltrack.vps.ViewFactory
import kotlinx.coroutines.launch
import res.ColorRes

class LaporanCreateActivity : AppCompatActivity() {
    private lateinit var titleInput: EditText
    private lateinit var textInput: EditText
    private lateinit var sendButton: MaterialButton
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Buat Laporan"
        val (scroll, column) = ViewFactory.buildScrollScreen(this)
        titleInput = EditText(this).apply { hint = "Judul laporan"; inputType = InputType.TYPE_CLASS_TEXT }
        textInput = EditText(this).apply {
            hint = "Isi laporan"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4
        }
        errorText = ViewFactory.createTextView(this, "", colorRes = ColorRes.errorText).apply { visibility = View.GONE }
        sendButton = ViewFactory.createPrimaryButton(this, "Kirim Laporan").apply { setOnClickListener { send() } }
        listOf(titleInput, textInput, errorText, sendButton).forEach { column.addView(it) }
        setContentView(scroll)
    }

    private fun send() {
        val title = titleInput.text?.toString()?.trim().orEmpty()
        val text = textInput.text?.toString()?.trim().orEmpty()
        val token = SessionManager(this).getToken()
        when {
            title.isEmpty() || text.isEmpty() -> return showError("Judul dan isi laporan wajib diisi.")
            token == null -> return showError("Sesi akun tidak ditemukan. Silakan login ulang.")
        }
        sendButton.isEnabled = false
        errorText.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.api.createLaporan(token!!, title, text)
                if (resp.isSuccessful && resp.body()?.status == "ok") {
                    Toast.makeText(this@LaporanCreateActivity, "Laporan terkirim.", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    showError(resp.body()?.message ?: "Laporan belum diterima server.")
                }
            } catch (e: Exception) {
                showError("Gagal mengirim laporan: ${e.message ?: "periksa internet"}")
            } finally {
                sendButton.isEnabled = true
            }
        }
    }

    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }
}
