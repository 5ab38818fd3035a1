/*
 * Keeps the backend base URL in private SharedPreferences. Only Google Apps Script macro URLs are
 * accepted, and they are stored in a form that ends in a slash.
 */
package com.velsania.smltrack.network

import android.content.Context

object ClientServerUrl {
    private const val PREFS = "sml_client_server"
    private const val KEY_BASE_URL = "backend_base_url"

    fun baseUrl(context: Context): String? =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, null)

    /**
     * Appends "exec" directly, which relies on the stored value ending in "/". Gives an empty
     * string when nothing is saved.
     */
    fun webAppUrl(context: Context): String =
        baseUrl(context)?.let { "${it}exec" }.orEmpty()

    fun save(context: Context, rawUrl: String): Boolean {
        // Example: " …/macros/s/ID/exec/ " is trimmed, loses its trailing slash, then loses
        // "/exec", and is stored as "…/macros/s/ID/". Any other prefix returns false and nothing
        // is saved.
        val normalized = rawUrl.trim().removeSuffix("/")
            .let { if (it.endsWith("/exec", ignoreCase = true)) it.dropLast(5) else it }
            .takeIf { it.startsWith("https://script.google.com/macros/s/") }
            ?.let { "$it/" }
            ?: return false
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_URL, normalized)
            .apply()
        return true
    }
}
