/*
 * Shows one legacy report, whose id arrives as the "laporan_id" extra: the detail is fetched with
 * the session token through the legacy server's ApiService and shown as title, status and text.
 * Without an id or a token, or when the fetch fails, a message takes the text's place.
 */
package com.velsania.smltrack.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velsania.smltrack.network.RetrofitClient
import com.velsania.smltrack.util.SessionManager
import com.velsania.smltrack.vps.ViewFactory
import kotlinx.coroutines.launch
import res.ColorRes

class LaporanDetailActivity : AppCompatActivity() {
    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var bodyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Detail Laporan"
        val (scroll, column) = ViewFactory.buildScrollScreen(this)
        titleText = ViewFactory.createTextView(this, "", size = 20f, weight = 700)
        statusText = ViewFactory.createTextView(this, "", colorRes = ColorRes.textSecondary)
        bodyText = ViewFactory.createTextView(this, "Memuat laporan…", size = 16f)
        listOf(titleText, statusText, bodyText).forEach { column.addView(it) }
        setContentView(scroll)
        load()
    }

    private fun load() {
        val id = intent.getStringExtra("laporan_id")
        val token = SessionManager(this).getToken()
        if (id == null || token == null) {
            bodyText.text = "Laporan tidak ditemukan."
            return
        }
        lifecycleScope.launch {
            val laporan = try {
                RetrofitClient.api.getLaporan(token, id).let { if (it.isSuccessful) it.body()?.data else null }
            } catch (e: Exception) {
                null
            }
            if (laporan == null) {
                bodyText.text = "Gagal memuat laporan."
                return@launch
            }
            titleText.text = laporan.title ?: "(tanpa judul)"
            statusText.text = "Status: ${laporan.status ?: "-"}"
            bodyText.text = laporan.text.orEmpty()
        }
    }
}
