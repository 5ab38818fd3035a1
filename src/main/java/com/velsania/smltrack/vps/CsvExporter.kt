/*
 * Turns report JSON objects into a CSV text with Indonesian headers and dates. toCsv writes the
 * header, and formatRow builds each row by pulling fields, counting image files, joining document
 * names and formatting both dates. Every cell passes through escapeValue. The result starts with a
 * byte order mark and separates lines with CRLF.
 */
package com.velsania.smltrack.vps

import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object CsvExporter {
    /**
     * The id-ID locale renders day and month names in Indonesian.
     */
    private val LOCALE = Locale("id", "ID")
    private val DATE_FORMAT = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", LOCALE)
    /**
     * 'WIB' is literal text, and it is paired with the fixed +7 offset applied in formatInstant.
     */
    private val TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("EEE, d MMM yyyy \u00b7 HH.mm 'WIB'", LOCALE)

    private fun escapeValue(value: String): String {
        // Line breaks become spaces, so each record stays on one line.
        val flattened = value.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ')
        val normalized =
            if (flattened.isNotEmpty() && flattened[0] in "=+-@\t") "'$flattened" else flattened
        val needsQuotes =
            normalized.contains('"') ||
                normalized.contains(',') ||
                normalized.contains(';')
        if (!needsQuotes) return normalized
        return "\"${normalized.replace("\"", "\"\"")}\""
    }

    private fun formatDateOnly(value: String): String {
        // Text that does not parse as a date is kept as it is.
        return runCatching { LocalDate.parse(value).format(DATE_FORMAT) }
            .getOrElse { value }
    }

    private fun formatInstant(value: String): String {
        return runCatching {
            // Unlike the date-only column, an unparsable timestamp becomes an empty cell.
            Instant.parse(value).atZone(ZoneOffset.ofHours(7)).format(TIMESTAMP_FORMAT)
        }.getOrElse { "" }
    }

    private fun formatRow(r: JSONObject): String {
        val files = VpsSessionHelper.parseObjects(r.optJSONArray("files"))
        val fotoCount = files.count { it.optString("kind") == "image" }
        val dokumen = files
            .filter { it.optString("kind") == "document" }
            .joinToString("; ") { it.optString("name") }

        return listOf(
            formatDateOnly(r.optString("reportDate")),
            formatInstant(r.optString("createdAt")),
            r.optString("name"),
            r.optString("siteName").ifBlank { "Laporan umum" },
            r.optString("title"),
            r.optString("body"),
            fotoCount.toString(),
            dokumen
        ).joinToString(",") { escapeValue(it) }
    }

    fun toCsv(rows: List<JSONObject>): String {
        val header = listOf(
            "Tanggal laporan",
            "Dikirim (WIB)",
            "Nama",
            "Lokasi",
            "Judul",
            "Isi laporan",
            "Gambar",
            "Dokumen"
        ).joinToString(",") { escapeValue(it) }

        // No CRLF follows the last row, and an empty list leaves only the header followed by CRLF.
        val body = rows.joinToString("\r\n") { formatRow(it) }
        return "\uFEFF$header\r\n$body"
    }
}
