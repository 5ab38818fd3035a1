/*
 * Stateless helpers for the report form: validation returns an error message or null, and the rest
 * build keys, titles, recent-entry lists, length and count warnings, and file-type checks.
 * resolveKey relies on Draft's data-class equality.
 */
package com.velsania.smltrack.vps

import java.time.LocalDate

object ReportValidator {
    fun validateReport(body: String, date: LocalDate?, today: LocalDate): String? {
        val cleanBody = body.trim()
        if (cleanBody.isEmpty()) return "Tulis deskripsi laporan dulu."
        if (cleanBody.length > 20_000) return "Deskripsi maksimal 20.000 karakter. Sekarang ${cleanBody.length}."
        // Only today and the day before pass, so a date two days back or a null date is rejected.
        if (date == null || date !in recentDates(today)) return "Tanggal laporan hanya boleh hari ini atau kemarin."
        return null
    }

    fun buildPhotoKey(reportKey: String, index: Int): String = "$reportKey-f$index"

    fun recentDates(today: LocalDate): List<LocalDate> = listOf(today, today.minusDays(1))

    data class Draft(val siteId: String?, val date: String, val body: String, val files: List<Any?>)

    fun createDraft(siteId: String?, date: String, body: String, files: List<Any?>): Draft =
        Draft(siteId?.takeIf { it.isNotBlank() }, date, body.trim(), files)

    fun select(includeCasual: Boolean, current: Boolean): Boolean = includeCasual

    /**
     * The old key survives only if every Draft field equals the stored draft, with the files list
     * compared element by element. Otherwise newKey is called.
     */
    fun resolveKey(stored: Draft?, oldKey: String?, now: Draft, newKey: () -> String): String =
        if (stored == now && !oldKey.isNullOrBlank()) oldKey else newKey()

    fun extractTitle(body: String): String {
        val title = body.trim().lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        // A 60-character first line becomes its first 47 characters, with trailing spaces dropped,
        // plus an ellipsis, so the title never exceeds 48.
        return if (title.length <= 48) title else title.take(47).trimEnd() + "…"
    }

    fun mergeRecentEntries(previous: List<String>, added: String): List<String> {
        val entry = added.trim()
        if (entry.isEmpty()) return previous
        // Adding an existing entry moves it to the front instead of duplicating it, and the list
        // keeps the 20 newest.
        return (listOf(entry) + previous.filter { it != entry }).take(20)
    }

    fun appendTemplate(current: String, template: String): String =
        if (current.isBlank()) template else "${current.trimEnd()}\n\n$template"

    fun lengthMessage(body: String): String? {
        val length = body.trim().length
        if (length < 18_000) return null
        // At 19,500 characters this gives "Sisa 500", and at 20,100 it gives the excess message
        // with 100.
        val delta = 20_000 - length
        return if (delta >= 0) "Sisa $delta karakter" else "Kelebihan ${-delta} karakter"
    }

    fun limitMessage(kind: String, count: Int): String? = when (kind) {
        "image" -> if (count >= 30) "Maksimal 30 gambar per laporan." else null
        "document" -> if (count >= 10) "Maksimal 10 dokumen per laporan." else null
        else -> null
    }

    fun buildFileKey(kind: String, name: String, size: Int): String = "$kind|$name|$size"

    /**
     * 401 and 429 are left out, so only the other 4xx codes count as permanent.
     */
    fun isPermanentClientError(code: Int): Boolean = code in 400..499 && code != 401 && code != 429

    private val allowedExtensions = setOf("pdf", "doc", "docx", "xls", "xlsx")
    fun checkExtension(name: String): String? =
        name.substringAfterLast('.', "").lowercase().takeIf { it in allowedExtensions }
}
