/*
 * Builds one user's summary from a JSON payload: total seconds, category totals, a site list and
 * the user's office record. First, office deductions are summed per day and capped by that day's
 * session seconds. Next, the site list is rebuilt, with office sites swapped for one aggregate
 * entry. Finally, qualifying visits move seconds from "kerja" to "perjalanan" and are subtracted
 * from sites with the same name. Category totals are copied through a string and sites are rebuilt
 * into new arrays, so the input objects are left as they were.
 */
package com.velsania.smltrack.vps

import java.time.Instant
import java.time.LocalDate
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Build rekap durasi: total, kategori, dan breakdown site.
 */
internal object ReportBuilder {
    /** Rekap durasi: total + breakdown kategori + site + record kantor user. */
    class ReportResult(
        val totalSeconds: Long,
        val categories: JSONObject,
        val sites: JSONArray?,
        val user: JSONObject?,
    )

    /**
     * Bangun rekap dari [data] untuk [userId]. totalSeconds dan kategori "kerja" dipotong
     * dengan kurangDetik per hari dari record kantor user.
     */
    fun buildReport(
        data: JSONObject,
        userId: String,
        byDay: Map<LocalDate, List<JSONObject>>,
    ): ReportResult {
        val office = data.optJSONObject("office")
        /**
         * rec is null when there is no office block or no entry for this user; in that case office
         * sites are kept and no aggregate entry is added.
         */
        val rec = office?.optJSONObject("days")?.optJSONObject(userId)
        var kurangDetik = 0L
        var kantorDetik = 0L
        for ((date, daySessions) in byDay) {
            // Days without a record that has kantorDetik add nothing to either sum.
            val record = getDayRecord(rec, date) ?: continue
            // Example: sessions of 3000 and 2000 range seconds with kurangDetik 6000 deduct only
            // 5000, so a day's deduction never exceeds its session seconds.
            kurangDetik += WorkTimeCalculator.overlapSeconds(daySessions.sumOf { it.optLong("secondsInRange") }, record.optLong("kurangDetik"))
            kantorDetik += record.optLong("kantorAktifDetik")
        }

        // Salin kategori lalu kurangi "kerja" dengan kurangDetik.
        val cats = JSONObject((data.optJSONObject("categoryTotals") ?: JSONObject()).toString())
        /**
         * The deduction is clamped so "kerja" never goes below zero.
         */
        cats.put("kerja", max(0L, cats.optLong("kerja") - kurangDetik))

        // Kalau ada record kantor, site bernama kantor dibuang dan diganti satu site
        // "StaffCop" berisi total kantorAktifDetik.
        val sitesFiltered = JSONArray()
        val totals = data.optJSONArray("siteTotals")
        if (totals != null) {
            for (i in 0 until totals.length()) {
                val s = totals.optJSONObject(i) ?: continue
                // Office-named sites are dropped whenever a record exists, even if the aggregate
                // entry below is not added because kantorDetik is zero.
                if (rec != null && WorkTimeCalculator.isKantor(s.optString("name"))) continue
                sitesFiltered.put(
                    JSONObject()
                        .put("name", s.optString("name"))
                        .put("seconds", s.optLong("seconds")),
                )
            }
        }
        if (rec != null && kantorDetik > 0) sitesFiltered.put(JSONObject().put("name", "StaffCop").put("seconds", kantorDetik))

        // Visit yang lolos dari timeline dijumlahkan per nama; durasinya dipindah dari "kerja"
        // ke "perjalanan" dan dikurangkan dari site dengan nama yang sama.
        var movedSeconds = 0L
        val visitsByName = LinkedHashMap<String, Long>()
        var hasTimeline = false
        /**
         * Timelines from all days are pooled, so visits with the same name on different days add
         * up in visitsByName.
         */
        for (part in byDay.values.flatten()) {
            val timeline = part.optJSONArray("timeline") ?: continue
            // A single non-empty timeline on any day turns off the fallback below.
            if (timeline.length() > 0) hasTimeline = true
            for (j in 0 until timeline.length()) {
                val site = timeline.optJSONObject(j) ?: continue
                if (!AttendancePartRules.isQualifyingVisit(site)) continue
                val seconds = AttendancePartRules.durationSeconds(site)
                val name = site.optString("name")
                visitsByName[name] = (visitsByName[name] ?: 0L) + seconds
                movedSeconds += seconds
            }
        }
        // Tanpa timeline sama sekali, site non-kantor berdurasi 1-119 detik dianggap visit.
        if (!hasTimeline) {
            // The fallback scans the already filtered sites, so office-named entries from the
            // payload have already been removed.
            for (i in 0 until sitesFiltered.length()) {
                val site = sitesFiltered.optJSONObject(i) ?: continue
                val seconds = site.optLong("seconds")
                if (seconds in 1..119 && !WorkTimeCalculator.isKantor(site.optString("name"))) {
                    val name = site.optString("name")
                    visitsByName[name] = (visitsByName[name] ?: 0L) + seconds
                    movedSeconds += seconds
                }
            }
        }
        /**
         * With nothing moved, the filtered sites are returned as is; the total is totalSeconds
         * minus kurangDetik, clamped at zero.
         */
        if (movedSeconds <= 0) return ReportResult(WorkTimeCalculator.remainingSeconds(data.optLong("totalSeconds"), kurangDetik), cats, sitesFiltered, rec)
        /**
         * Both moves use the same movedSeconds, so "kerja" is clamped at zero while "perjalanan"
         * grows by the full amount.
         */
        cats.put("kerja", max(0L, cats.optLong("kerja") - movedSeconds))
        cats.put("perjalanan", cats.optLong("perjalanan") + movedSeconds)
        val sites = JSONArray()
        for (i in 0 until sitesFiltered.length()) {
            val site = sitesFiltered.optJSONObject(i) ?: continue
            // Example: a 300 s site with 100 s of visits keeps 200 s, and a site whose visits
            // reach its seconds is left out.
            val remaining = site.optLong("seconds") - (visitsByName[site.optString("name")] ?: 0L)
            if (remaining > 0) sites.put(JSONObject().put("name", site.optString("name")).put("seconds", remaining))
        }
        return ReportResult(WorkTimeCalculator.remainingSeconds(data.optLong("totalSeconds"), kurangDetik), cats, sites, rec)
    }

    /** Ambil tanggal kalender sesi dari `clockIn` (instant -> hari di zona sesi). */
    fun parseDate(row: JSONObject): LocalDate? =
        runCatching { Instant.parse(row.optString("clockIn")).atZone(VpsSessionHelper.zone).toLocalDate() }.getOrNull()

    /**
     * Record kantor untuk [date] dari `office.days.<userId>`; hanya yang punya kantorDetik.
     */
    fun getDayRecord(
        daysField: JSONObject?,
        date: LocalDate,
    ): JSONObject? {
        // LocalDate.MIN is treated as having no date and yields no record.
        if (date == LocalDate.MIN) return null
        val record = daysField?.optJSONObject(date.toString()) ?: return null
        // A record without kantorDetik is ignored even if it has other fields.
        return record.takeIf { it.has("kantorDetik") }
    }
}
