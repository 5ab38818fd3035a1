/*
 * Keeps a backup endpoint URL and secret in private shared preferences and uploads one pending
 * report to it as a JSON POST. sendReport runs only when isConfigured passes. It takes siteId,
 * date and text from the pending object's body, attaches up to three readable images as Base64,
 * and reports success only for a 2xx reply whose JSON has ok set to true. Nothing is sent until
 * saveConfig has stored usable values.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object ReportBackup {
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("sml_report_backup", Context.MODE_PRIVATE)

    fun getUrl(context: Context): String = prefs(context).getString("url", "")?.trim().orEmpty()
    fun getSecret(context: Context): String = prefs(context).getString("secret", "")?.trim().orEmpty()
    fun isConfigured(context: Context): Boolean = getUrl(context).startsWith("https://") && getSecret(context).length >= 8
    fun saveConfig(context: Context, url: String, secret: String) = prefs(context).edit().putString("url", url.trim()).putString("secret", secret.trim()).apply()

    fun sendReport(context: Context, pending: JSONObject, who: String): Boolean {
        if (!isConfigured(context)) return false
        val body = pending.optJSONObject("body") ?: return false
        // A missing or blank siteId ends the call with false before any file is read.
        val siteId = body.optString("siteId").ifBlank { return false }
        val inputs = pending.optJSONArray("files") ?: JSONArray()
        val files = JSONArray()
        var used = 0
        for (i in 0 until inputs.length()) {
            // used counts only images actually attached, so skipped entries do not take one of the
            // three slots.
            if (used >= 3) break
            val item = inputs.optJSONObject(i) ?: continue
            if (item.optString("kind") != "image") continue
            val bytes = runCatching { ReportAttachmentStore.readStoredFile(context, item.getString("file")) }.getOrNull() ?: continue
            // The limit applies to raw bytes. Base64 grows them by a third, so a 900,000-byte
            // image becomes 1,200,000 characters.
            if (bytes.size > 900_000) continue
            files.put(JSONObject()
                .put("name", item.optString("name"))
                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
            used++
        }
        val payload = JSONObject()
            .put("secret", getSecret(context))
            .put("key", pending.optString("key"))
            .put("siteId", siteId)
            .put("siteName", pending.optString("siteName"))
            .put("name", who)
            .put("date", body.optString("reportDate"))
            .put("body", body.optString("body"))
            .put("files", files)
        val connection = URL(getUrl(context)).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("Content-Type", "application/json")
        return try {
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // On an error code errorStream may be null. The resulting empty text fails JSON
            // parsing and yields false.
            val response = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            code in 200..299 && runCatching { JSONObject(response).optBoolean("ok") }.getOrDefault(false)
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }
}
