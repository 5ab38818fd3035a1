/*
 * Imports picked files one at a time into the fragment's attachment list, capping each kind
 * through ReportValidator and collecting per-file errors instead of stopping at the first one.
 * File reading runs on the IO dispatcher, while list updates and rendering stay in the caller's
 * context. The finally block always clears the sending flag. If the view still exists, it also
 * refreshes the send state and shows the collected errors in one status message.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ReportFormFragment.collectAttachments(uris: List<Uri>, kind: String, context: Context) {
    val errors = mutableListOf<String>()
    try {
        for (uri in uris) {
            // Recounted on every pass because each successful import adds to attachments.
            val currentCount = attachments.count { it.kind == kind }
            // Once the limit for this kind is reached, the remaining files are skipped.
            val limitMessage = ReportValidator.limitMessage(kind, currentCount)
            if (limitMessage != null) {
                errors.add(limitMessage)
                break
            }
            try {
                val attachment = withContext(Dispatchers.IO) {
                    if (kind == "image") {
                        ReportAttachmentStore.importImage(context, uri)
                    } else {
                        ReportAttachmentStore.importDocument(context, uri)
                    }
                }
                attachments.add(attachment)
                if (isAdded) {
                    renderAttachments()
                }
            } catch (exception: Exception) {
                // Cancellation is rethrown so the coroutine still stops. Any other failure only
                // records a message and moves on to the next file.
                if (exception is CancellationException) {
                    throw exception
                }
                errors.add(
                    if (exception is IllegalArgumentException) {
                        exception.message ?: "Berkas tidak dapat dipakai."
                    } else {
                        "Berkas tidak dapat dibaca."
                    }
                )
            }
        }
    } finally {
        preparingFiles = false
        if (isAdded && view != null) {
            updateSendButton()
            if (errors.isNotEmpty()) {
                // distinct drops repeated messages, so several files failing for the same reason
                // produce that text once.
                setStatus(errors.distinct().joinToString(" "), true)
            }
        }
    }
}
