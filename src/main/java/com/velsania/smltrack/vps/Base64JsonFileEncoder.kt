/*
 * Reads the attachment named by the JSON object's "file" key and returns it Base64-encoded with no
 * line breaks; getString throws if that key is missing.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.util.Base64
import org.json.JSONObject

internal suspend fun Base64JsonFileEncoder(context: Context, fileObj: JSONObject): String = Base64.encodeToString(ReportAttachmentStore.readStoredFile(context, fileObj.getString("file")), Base64.NO_WRAP)
