/*
 * Two rules under the Absensi tab and the admin export: ReportBuilder's month summary from a
 * report shaped as GET /v1/reports/attendance answers (office deduction capped by the day's
 * session seconds, office sites swapped for StaffCop, short visits moved from kerja to
 * perjalanan), and CsvExporter's cell quoting.
 */
package com.velsania.smltrack.vps

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ReportBuilderAndCsvTest {
    @Test
    fun reportFromAServerShapedMonth() {
        val row = JSONObject("""{"sessionId":"sess-1","clockIn":"2024-05-06T01:00:00Z","secondsInRange":3000,
            "timeline":[{"type":"site","name":"Kantor Pusat","seconds":2910},
                        {"type":"site","name":"Toko Maju","seconds":90}]}""")
        val data = JSONObject("""{"rows":[],"totalSeconds":3000,
            "categoryTotals":{"kerja":3000,"perjalanan":0,"lainnya":0},
            "siteTotals":[{"name":"Kantor Pusat","seconds":2910},{"name":"Toko Maju","seconds":300}],
            "office":{"days":{"u-rina":{"2024-05-06":{"kantorDetik":2910,"kurangDetik":6000,"kantorAktifDetik":1200}}}}}""")
        val report = ReportBuilder.buildReport(data, "u-rina", mapOf(LocalDate.of(2024, 5, 6) to listOf(row)))
        // The 6000 s deduction is capped at the day's 3000 session seconds.
        assertEquals(0L, report.totalSeconds)
        assertEquals(0L, report.categories.getLong("kerja"))
        assertEquals(90L, report.categories.getLong("perjalanan"))
        assertEquals("""[{"name":"Toko Maju","seconds":210},{"name":"StaffCop","seconds":1200}]""", report.sites.toString())
    }

    @Test
    fun csvCellsAreQuotedFlattenedAndDefused() {
        val csv = CsvExporter.toCsv(listOf(JSONObject()
            .put("reportDate", "2024-05-06").put("name", "Rina, W.").put("title", "=SUM(A1)")
            .put("body", "baris \"satu\"\ndua")))
        val row = csv.split("\r\n")[1]
        assertEquals("\"Sen, 6 Mei 2024\",,\"Rina, W.\",Laporan umum,'=SUM(A1),\"baris \"\"satu\"\" dua\",0,", row)
    }
}
