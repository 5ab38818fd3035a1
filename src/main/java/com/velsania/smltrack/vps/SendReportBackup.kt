/*
 * Sends the report through ReportBackup under the queue's who-name, using an empty string when
 * there is none, and returns the upload result.
 */
package com.velsania.smltrack.vps

import android.content.Context
import org.json.JSONObject

internal suspend fun sendReportBackup(context: Context, report: JSONObject): Boolean = ReportBackup.sendReport(context, report, OfflinePunchQueue.getWhoName(context) ?: "")
