/*
 * Shows the user's work schedules in a plain list, fetched again each time the screen is created.
 * If the VPS backend flag is set, it loads JSON schedule rows and the user's own schedule and
 * builds text labels from them. Otherwise it calls the Retrofit API with the stored session token.
 * Both paths run in the lifecycle coroutine scope and show the progress bar while loading, and a
 * finally block always hides it. The empty-text view shows either the no-data message or the error
 * message.
 */
package com.velsania.smltrack.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.smltrack.databinding.ActivityScheduleListBinding
import com.velsania.smltrack.network.RetrofitClient
import com.velsania.smltrack.util.SessionManager
import com.velsania.smltrack.vps.ScheduleFormatter
import com.velsania.smltrack.vps.VpsSessionHelper
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

class ScheduleListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScheduleListBinding
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScheduleListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Jadwal"
        sessionManager = SessionManager(this)
        loadSchedules()
    }

    private fun loadSchedules() {
        if (BackendModeStore.isVpsEnabled(this)) {
            loadSchedulesFromVps()
            return
        }
        // Without a stored token this returns silently: no progress bar, no message, and the list
        // stays empty.
        val token = sessionManager.getToken() ?: return
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.api.getSchedules(token)
                // A failed HTTP response or a null body or data is treated as no schedules, so the
                // empty text appears instead of an error.
                val items = if (response.isSuccessful) response.body()?.data ?: emptyList() else emptyList()
                binding.emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                // Each label is the title, then a line with date and time joined by a space, with
                // null parts skipped. For example, a null startDate with startTime "08:00" gives
                // just "08:00".
                val labels = items.map { s ->
                    "${s.title ?: "(tanpa judul)"}\n${listOfNotNull(s.startDate, s.startTime).joinToString(" ")}  •  ${s.location ?: "-"}"
                }
                binding.listView.adapter = ArrayAdapter(this@ScheduleListActivity, android.R.layout.simple_list_item_1, labels)
            } catch (e: Exception) {
                binding.emptyText.visibility = View.VISIBLE
                binding.emptyText.text = "Gagal memuat jadwal: ${e.message}"
            } finally {
                binding.progress.visibility = View.GONE
            }
        }
    }

    private fun loadSchedulesFromVps() {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val api = VpsApi(this@ScheduleListActivity)
                val body = api.get("/v1/schedules")
                val rows = VpsSessionHelper.parseObjects(body.optJSONArray("data"))
                val dayNames = listOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
                val schedule = ScheduleFormatter.fetchMySchedule(VpsApi(this@ScheduleListActivity))
                // The summary from describeToday is placed first, and only when it is non-null.
                val labels = listOfNotNull(ScheduleFormatter.describeToday(schedule)) + rows.map { row ->
                    val days = row.optJSONArray("days")
                    // Day values are indexes into dayNames, where 0 is Minggu and 6 is Sabtu. For
                    // example, [1, 3] gives "Senin, Rabu", and 9 gives "—". A missing days array
                    // gives an empty string, and the !! is reached only when the range is
                    // non-empty.
                    val dayStr = (0 until (days?.length() ?: 0)).map { i ->
                        val d = days!!.optInt(i)
                        if (d in 0..dayNames.lastIndex) dayNames[d] else "—"
                    }.joinToString(", ")
                    "${row.optString("name")}\n$dayStr · ${row.optString("start_time")}–${row.optString("end_time")}\n" +
                            "Berlaku ${row.optString("effective_date")}; informasi jadwal perusahaan."
                }
                binding.listView.adapter = ArrayAdapter(
                    this@ScheduleListActivity,
                    android.R.layout.simple_list_item_1,
                    labels,
                )
                binding.emptyText.text = "Belum ada jadwal. Anda tetap dapat Clock In/Clock Out di lokasi kerja."
                // The message shows only when there are no rows and describeToday returned null.
                binding.emptyText.visibility = if (labels.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen stops the coroutine and no
                // error text is written.
                if (e is CancellationException) throw e
                binding.emptyText.visibility = View.VISIBLE
                binding.emptyText.text = VpsSessionHelper.errorMessage(e)
                // A 401 from a VPS call opens the account screen after the error text has been
                // set.
                if (e is VpsException && e.status == 401) {
                    VpsSessionHelper.openAccountActivity(this@ScheduleListActivity)
                }
            } finally {
                binding.progress.visibility = View.GONE
            }
        }
    }
}
