/*
 * Keeps a per-session list of recent report bodies as a JSON string array in SharedPreferences,
 * under a key built from the session's scope key. All access goes through templateKey, so without
 * a session loads return an empty list and saves do nothing. Adding and removing both read the
 * whole list, change it and write it back.
 */
package com.velsania.smltrack.vps

import android.content.Context
import com.velsania.aplikasi.vps.VpsSessionStore
import org.json.JSONArray

/**
 * Riwayat ringkas isi laporan milik sesi login ini, disimpan di SharedPreferences
 * dengan kunci skop sesi.
 */
object ReportTemplateStore {

    /** Kunci tersimpan = skop sesi; null bila belum ada sesi. */
    private fun templateKey(context: Context): String? =
        VpsSessionStore(context).getScopeKey()?.let { "t.$it" }

    private fun saveTemplates(context: Context, list: List<String>) {
        // Without a scope key there is no session, and the write is skipped.
        val key = templateKey(context) ?: return
        context.getSharedPreferences("sml_report_templates", Context.MODE_PRIVATE)
            .edit()
            .putString(key, JSONArray(list).toString())
            .apply()
    }

    fun loadTemplates(context: Context): List<String> {
        val key = templateKey(context) ?: return emptyList()
        val raw = context.getSharedPreferences("sml_report_templates", Context.MODE_PRIVATE)
            .getString(key, null) ?: return emptyList()
        // Stored text that is not a JSON array of strings gives an empty list instead of an error.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getString(it) }
        }.getOrDefault(emptyList())
    }

    fun addTemplate(context: Context, body: String) {
        // Merging is left to ReportValidator.mergeRecentEntries, and this method only loads,
        // merges and saves the result.
        saveTemplates(context, ReportValidator.mergeRecentEntries(loadTemplates(context), body))
    }

    /** Buang satu entri riwayat ([index] indeks daftar saat ini) secara permanen. */
    fun removeTemplate(context: Context, index: Int) {
        // An index outside the list removes nothing, but the list is still written back.
        val updated = loadTemplates(context).filterIndexed { i, _ -> i != index }
        saveTemplates(context, updated)
    }
}
