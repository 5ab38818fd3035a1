/*
 * Loads the admin report list. The site and staff lists are fetched only while still empty; then
 * field reports are requested for the chosen date range, with optional site and staff filters, and
 * handed to renderAdminPanel. isAdded is checked after each network stage, so a fragment that
 * has gone away is left untouched. On failure, a 401 sends the user to the account screen, and
 * other errors clear the export state and show an error card with a retry button.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.net.Uri
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import java.util.concurrent.CancellationException
import org.json.JSONObject
import res.ColorRes
import com.velsania.smltrack.vps.ViewFactory as DashboardViews

internal suspend fun ReportFormFragment.fetchReportData(context: Context) {
    try {
        val api = VpsApi(context)
        if (sites.isEmpty()) {
            val data = api.get("/v1/sites")
            sites = VpsSessionHelper.parseObjects(data.optJSONArray("data"))
        }
        if (staff.isEmpty()) {
            val data = api.get("/v1/people")
            val payload = data.optJSONObject("data")
            val all = VpsSessionHelper.parseObjects(payload?.optJSONArray("people"))
            // People without an "active" value count as active.
            val active = all.filter {
                val value = it.opt("active")
                value == null || value == JSONObject.NULL || value == true || value.toString() == "1" || value.toString() == "true"
            }
            staff = active
        }
        if (!isAdded) {
            return
        }
        refreshFilterLabels()
        // Filter ids pass through Uri.encode, while fromDate and toDate are appended as they
        // stand.
        val query = StringBuilder("/v1/field-reports?from=").append(fromDate).append("&to=").append(toDate)
        if (!siteFilterId.isBlank()) {
            query.append("&siteId=").append(Uri.encode(siteFilterId))
        }
        if (!staffFilterId.isBlank()) {
            query.append("&userId=").append(Uri.encode(staffFilterId))
        }
        val data = api.get(query.toString()).getJSONObject("data")
        if (!isAdded) {
            return
        }
        renderAdminPanel(data)
    } catch (exception: Exception) {
        // Cancellation is rethrown before the isAdded check, so the coroutine still ends.
        if (exception is CancellationException) {
            throw exception
        }
        if (!isAdded) {
            return
        }
        if (exception is VpsException && exception.status == 401) {
            VpsSessionHelper.openAccountActivity(context)
            return
        }
        // Export rows are cleared and the CSV button is disabled, so a failed load leaves nothing
        // to export.
        exportRows = emptyList()
        csvButton.isEnabled = false
        adminCount.text = ""
        adminList.removeAllViews()
        val card = DashboardViews.createPaddedCard(context)
        card.addView(DashboardViews.createTextView(context, "Laporan belum dapat dimuat", 16f, 800))
        card.addView(
            DashboardViews.createTextView(context, VpsSessionHelper.errorMessage(exception), 14f, 500, ColorRes.errorText),
            DashboardViews.createMarginParams(context, top = 6)
        )
        val retry = DashboardViews.createSecondaryButton(context, "Coba lagi")
        retry.setOnClickListener { loadReports() }
        card.addView(retry, DashboardViews.createMarginParams(context, top = 12))
        adminList.addView(card)
    }
}
