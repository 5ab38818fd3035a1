/*
 * Caches JSON bodies as per-session files under filesDir/phone-copy, each wrapped with the day it
 * was saved. loadCopy returns a body only while it is at most 92 days old and deletes it once
 * older. saveCopy overwrites the file and then prunes the whole directory, so stale or unreadable
 * copies from any session go.
 */
package com.velsania.smltrack.vps

import android.content.Context
import com.velsania.aplikasi.vps.VpsSessionStore
import org.json.JSONObject
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Salinan data terakhir yang pernah diterima di HP.
 *
 * Nama berkas diberi cakupan per-sesi: hash scopeKey + kunci yang
 * disanitasi (aksara tidak aman untuk berkas diganti `_`).
 */
object PhoneCopyStore {

    /**
     * Ages are compared with ">", so a copy saved exactly 92 days ago still loads.
     */
    private const val RETENTION_DAYS = 92L
    private val LOCK = Any()

    private fun phoneCopyDir(context: Context): File =
        File(context.applicationContext.filesDir, "phone-copy").apply { mkdirs() }

    private fun fileFor(context: Context, key: String): File? {
        val scope = VpsSessionStore(context.applicationContext).scopeKey ?: return null
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", e.g.
        // "a/b c" gives "a_b_c".
        val safe = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(phoneCopyDir(context), "${scope.hashCode().toUInt().toString(16)}_$safe.json")
    }

    /** Salinan tersimpan untuk [key], atau null kalau belum ada/sudah kedaluwarsa. */
    fun loadCopy(context: Context, key: String): JSONObject? {
        val file = fileFor(context, key) ?: return null
        // A missing file makes readText throw, which gives null.
        val wrapper = synchronized(LOCK) { runCatching { JSONObject(file.readText()) }.getOrNull() } ?: return null
        // A wrapper without a parsable savedOn returns null here but is only deleted by pruneOld.
        val savedOn = runCatching { LocalDate.parse(wrapper.optString("savedOn")) }.getOrNull() ?: return null
        val age = ChronoUnit.DAYS.between(savedOn, LocalDate.now())
        if (age > RETENTION_DAYS) {
            synchronized(LOCK) { runCatching { file.delete() } }
            return null
        }
        // The body is stored as a string inside the wrapper, so it is parsed a second time here.
        return runCatching { JSONObject(wrapper.optString("body")) }.getOrNull()
    }

    /** Simpan salinan segar untuk [key] (menimpa yang lama) lalu prune semua berkas basi. */
    fun saveCopy(context: Context, key: String, body: JSONObject) {
        val file = fileFor(context, key) ?: return
        val wrapper = JSONObject()
            .put("savedOn", LocalDate.now().toString())
            .put("body", body.toString())
        synchronized(LOCK) {
            runCatching { file.writeText(wrapper.toString()) }
            // Pruning runs under the same lock after every save and scans files of all scopes, not
            // just this one.
            pruneOld(context)
        }
    }

    /** Buang salinan yang sudah melewati batas retensi atau tidak terbaca. Dipanggil dari [saveCopy]. */
    fun pruneOld(context: Context) {
        val today = LocalDate.now()
        phoneCopyDir(context).listFiles()?.forEach { f ->
            val savedOn = runCatching {
                LocalDate.parse(JSONObject(f.readText()).optString("savedOn"))
            }.getOrNull()
            // Files that cannot be read or parsed, or that lack a valid savedOn, count as expired.
            val expired = savedOn == null ||
                ChronoUnit.DAYS.between(savedOn, today) > RETENTION_DAYS
            if (expired) runCatching { f.delete() }
        }
    }
}
