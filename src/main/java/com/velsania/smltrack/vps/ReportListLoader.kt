/*
 * Fetches the field-report list, adding a userId query unless userId is blank, and hands the
 * response's data object to the fragment. On failure, a 401 opens the account activity. Any other
 * error replaces the list with a message and a button that clears the list and calls
 * loadMyReports.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.net.Uri
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsSessionStore
import res.ColorRes
import java.util.concurrent.CancellationException

internal suspend fun loadReportList(f: ReportFormFragment, ctx: Context) {
        try {
            // A missing user id becomes an empty string before the isBlank check.
            val userId = VpsSessionStore(ctx).userId ?: ""
            val path = "/v1/field-reports" + if (userId.isBlank()) "" else "?userId=" + Uri.encode(userId)
            val data = VpsApi(ctx).get(path).getJSONObject("data")
            // This is rechecked after the network call so that a fragment that is gone is not
            // updated.
            if (!f.isAdded) return
            f.renderMyReports(data)
        } catch (e: Exception) {
            // Rethrown so that coroutine cancellation is not shown as a load error.
            if (e is CancellationException) throw e
            if (f.isAdded) {
                if (e is VpsException && e.status == 401) VpsSessionHelper.openAccountActivity(ctx)
                else {
                    f.listBox.removeAllViews()
                    f.listBox.addView(ViewFactory.createPaddedCard(ctx).apply {
                        addView(ViewFactory.createTextView(ctx, "Daftar laporan belum bisa dimuat", 16f, 800))
                        addView(ViewFactory.createTextView(ctx, VpsSessionHelper.errorMessage(e), 14f, 500, ColorRes.errorText), ViewFactory.layoutParams(ctx, topMargin = 6))
                        addView(ViewFactory.createSecondaryButton(ctx, "Coba lagi").apply {
                            setOnClickListener {
                                f.listBox.removeAllViews()
                                f.loadMyReports()
                            }
                        }, ViewFactory.layoutParams(ctx, topMargin = 12))
                    })
                }
            }
        }
    }
