/*
 * Reads a stored attachment by its name and returns it Base64-encoded as a single line, with no
 * line breaks.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.util.Base64

internal suspend fun Base64FileEncoder(context: Context, storedName: String): String = Base64.encodeToString(ReportAttachmentStore.readStoredFile(context, storedName), Base64.NO_WRAP)
