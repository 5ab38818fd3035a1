/*
 * Sends a field report to the server in steps that can be resumed: it creates the report, then
 * uploads its attachments one at a time. The pending report JSON is the shared state. It holds the
 * server-assigned reportId, the indices of finished attachments under "done" and the "backupSent"
 * flag, and it is saved to the session store after each step, so a later attempt picks up where
 * the last one stopped. On success the pending entry and the picked files are removed and the form
 * is reset. On failure the error decides between logging out, dropping the report, sending one
 * backup copy, or keeping the report for another attempt.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.widget.Toast
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.aplikasi.vps.VpsException
import com.velsania.aplikasi.vps.VpsSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.CancellationException

class ReportFormFragment {

    private suspend fun submitReport(
        context: Context,
        body: JSONObject,
        accessToken: String,
        store: VpsSessionStore
    ) {
        try {
            val api = VpsApi(context)
            // A non-blank reportId means an earlier attempt already created the report, so the
            // create call is skipped and only unfinished attachments are sent.
            var reportId = body.optString("reportId")
            if (reportId.isBlank()) {
                val created = api.post(
                    path = "/v1/field-reports",
                    body = body.getJSONObject("body"),
                    token = accessToken,
                    responseLimit = 262144
                )
                reportId = (created as JSONObject).getJSONObject("data").getString("id")
                // The new id is stored in body and saved before any upload, so a retry after an
                // interruption takes the branch above and does not create the report a second
                // time.
                body.put("reportId", reportId)
                store.savePending(
                    REPORT_GROUP,
                    body,
                    262144
                )
            }

            val files = body.optJSONArray("files") ?: JSONArray()
            // When "done" is missing, the new array is put into body, so indices later added to
            // confirmed are saved along with the report.
            val confirmed = body.optJSONArray("done") ?: JSONArray().also { body.put("done", it) }
            val done = HashSet<Int>()
            // For example, with three files and "done" holding [0, 2], only index 1 is uploaded.
            for (index in 0 until confirmed.length()) done.add(confirmed.getInt(index))
            var skippedAttachmentCount = 0

            for (index in 0 until files.length()) {
                if (done.contains(index)) continue
                if (isAttachedAndActive()) {
                    showStatus("Mengirim lampiran ${index + 1} dari ${files.length()}…", false)
                }
                val file = files.getJSONObject(index)
                try {
                    val payload = JSONObject()
                        .put("reportId", reportId)
                        .put("kind", file.getString("kind"))
                        .put("name", file.getString("name"))
                    // Encoding runs on Dispatchers.Default and the thumbnail is loaded the same
                    // way, keeping that work off the calling thread.
                    val data = withContext(Dispatchers.Default) {
                        ReportAttachmentEncoder(context, file).run()
                    }
                    payload.put("data", data)
                    val thumb = file.optString("thumb")
                    if (thumb.isNotBlank()) {
                        val thumbData = withContext(Dispatchers.Default) {
                            ThumbnailLoader(context, thumb).run()
                        }
                        payload.put("thumb", thumbData)
                    }
                    api.post(
                        path = "/v1/field-reports/files",
                        body = payload,
                        token = ReportValidator.attachmentToken(accessToken, index),
                        responseLimit = 4400000
                    )
                } catch (error: VpsException) {
                    // A 401 or an error that is not a permanent client error is rethrown to the
                    // outer handler before this index is marked done, so the next attempt uploads
                    // it again. Only permanent client errors and IOExceptions count as skipped.
                    if (error.status == 401 || !ReportValidator.isPermanentClientError(error.status)) {
                        throw error
                    }
                    skippedAttachmentCount += 1
                } catch (_: IOException) {
                    skippedAttachmentCount += 1
                }
                // Skipped attachments are marked done as well, so they are not sent again.
                done.add(index)
                confirmed.put(index)
                // The body is saved after every attachment, so the saved progress is at most one
                // file behind.
                store.savePending(
                    REPORT_GROUP,
                    body,
                    262144
                )
            }

            // If the store now belongs to a different scope, the method returns here and leaves
            // the pending entry as it is.
            if (store.scopeKey != scopeKey) return
            store.clearPending(REPORT_GROUP)
            // Picked files are deleted only after the pending entry is cleared, so a saved report
            // never points at files that were removed.
            val pickedSnapshot = pickedAttachments.toList()
            for (attachment in pickedSnapshot) {
                ReportAttachmentStore.deletePickedFiles(context, attachment)
            }
            pickedAttachments.clear()
            // The report is already complete here. Only the form reset needs the fragment to be
            // attached and active.
            if (!isAttachedAndActive()) return
            bodyInput.setText("")
            setSiteId(null)
            setSiteName(null)
            setReportDate(LocalDate.now(UserSession.zone()))
            refreshAllViews()
            thumbCache.evictAll()
            showStatus("", false)
            // For example, two rejected attachments give the longer message with the count 2.
            val completionMessage = if (skippedAttachmentCount == 0) {
                "Laporan terkirim."
            } else {
                "Laporan terkirim, tetapi $skippedAttachmentCount lampiran ditolak server " +
                    "(jenis atau ukuran tidak cocok)."
            }
            Toast.makeText(context, completionMessage, Toast.LENGTH_LONG).show()
            handleBack()
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an
            // error. The saved progress stays in the store.
            if (error is CancellationException) throw error
            if (store.scopeKey != scopeKey || !isAttachedAndActive()) return
            if (error is VpsException && error.status == 401) {
                UserSession.logout(context)
                return
            }
            // Sending the same body again cannot succeed after a permanent client error, so the
            // pending entry is discarded. The field named by the error code is also reset.
            if (error is VpsException && ReportValidator.isPermanentClientError(error.status)) {
                store.clearPending(REPORT_GROUP)
                if (error.code == "SITE_NOT_FOUND") {
                    setSiteId(null)
                    setSiteName(null)
                    updateSiteButtonFor()
                }
                if (error.code == "INVALID_REPORT_DATE") {
                    setReportDate(LocalDate.now(UserSession.zone()))
                    refreshDateLabel()
                }
                showStatus(error.userMessage(), true)
                return
            }
            // Network failures, rate limits and server errors may fall back to the backup channel once.
            val serverUnavailable = error !is VpsException ||
                error.status == 0 || error.status == 429 || error.status >= 500
            // The persisted "backupSent" flag limits the backup channel to one use per report,
            // even across retries. The pending entry stays saved so the server copy can still be
            // sent later.
            if (serverUnavailable && !body.optBoolean("backupSent") && BackupSettings.isEnabled(context)) {
                val sent = withContext(Dispatchers.IO) {
                    ReportBackupSender(context, body).run()
                }
                if (sent) {
                    body.put("backupSent", true)
                    store.savePending(REPORT_GROUP, body, 262144)
                    showStatus(
                        "Laporan sudah masuk grup proyek. Salinan ke server menyusul. " +
                            "Setelah server normal, grup bisa menerima laporan yang sama sekali lagi.",
                        false
                    )
                    return
                }
            }
            // The last saved body remains in the store, so pressing send again resumes from the
            // finished steps.
            showStatus(
                "${UserSession.errorMessage(error)} Laporan tersimpan di HP. Tekan Kirim lagi untuk melanjutkan. " +
                    "Tidak akan terkirim ganda.",
                true
            )
        } finally {
            // The finally block runs on every path, including early returns and cancellation, so
            // the preparing state is always switched off.
            applyPreparing(false)
            if (isAttachedAndActive() && getSiteFilterId() != null) refreshSendState()
        }
    }
}
