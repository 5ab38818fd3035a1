/*
 * Shows the signed-in user's Laporan records and opens the create or detail screen on tap. Every
 * resume, loadLaporan fetches the list with the session token in a lifecycle-scoped coroutine,
 * stores it in laporanList, and render rebuilds the empty view and adapter from it. Clicks index
 * into the same laporanList, so its order must match the adapter's rows.
 */
package com.velsania.smltrack.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.velsania.smltrack.databinding.LaporanListBinding
import com.velsania.smltrack.model.Laporan
import com.velsania.smltrack.network.RetrofitClient
import com.velsania.smltrack.util.SessionManager

class LaporanListActivity : AppCompatActivity() {
    private lateinit var binding: LaporanListBinding
    private lateinit var session: SessionManager
    /**
     * Last fetched records, read by render and by the item click handler.
     */
    private var laporanList: List<Laporan> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LaporanListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Laporan"
        session = SessionManager(this)
        binding.addButton.setOnClickListener {
            startActivity(Intent(this, LaporanCreateActivity::class.java))
        }
        // An out-of-range position or a record without an id does nothing.
        binding.listView.setOnItemClickListener { _, _, pos, _ ->
            laporanList.getOrNull(pos)?.id?.let { id ->
                startActivity(Intent(this, LaporanDetailActivity::class.java).putExtra("laporan_id", id))
            }
        }
    }

    /**
     * Reloading on every resume refreshes the list after returning from another screen.
     */
    override fun onResume() {
        super.onResume()
        loadLaporan()
    }

    private fun loadLaporan() {
        // Without a token no request is made, the spinner stays hidden and the current list stays
        // shown.
        val token = session.getToken() ?: return
        setLoading(true)
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.api.getLaporanList(token)
                // An unsuccessful status, a null body or null data all become an empty list.
                laporanList = if (resp.isSuccessful) resp.body()?.data ?: emptyList() else emptyList()
                render()
            } catch (e: Exception) {
                // Any failure shows an empty list, with the failure in the empty view's place
                laporanList = emptyList()
                render()
                binding.emptyView.text = "Gagal memuat laporan: ${e.message}"
            } finally {
                // Hides the spinner after both success and failure.
                setLoading(false)
            }
        }
    }

    private fun render() {
        binding.emptyView.visibility = if (laporanList.isEmpty()) View.VISIBLE else View.GONE
        binding.emptyView.text = "Belum ada laporan."
        // For example, a null title and status "x" gives "(tanpa judul)  [x]".
        val items = laporanList.map { "${it.title ?: "(tanpa judul)"}  [${it.status ?: "-"}]" }
        binding.listView.adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
    }

    private fun setLoading(show: Boolean) {
        binding.progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }
}
