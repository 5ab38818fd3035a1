/*
 * Builds a running attendance summary on the device from the clock-in time and the GPS fixes
 * stored while a check-in is still active. Fixes inside the session are sorted and grouped into
 * consecutive runs with the same site name. Each run becomes a timeline segment, and segments are
 * then summed into category totals and per-site totals. The result is one JSON payload marked as
 * local, or null when the session is too short or the clock-in cannot be parsed.
 */
package com.velsania.smltrack.vps

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/**
 * Hitung lokal ringkasan kehadiran BERJALAN selama check-in masih aktif:
 *  - timeline = segmen per site dari fix GPS sejak check-in; fix di luar semua kelas = "perjalanan";
 *  - rows tunggal (clockIn → sekarang) + categoryTotals(kerja/perjalanan/lainnya) + siteTotals.
 */
object AttendanceSummary {

    /** Satu titik GPS tersimpan — dikumpulkan selama check-in aktif untuk hitung ringkasan segmen. */
    data class Fix(val atMillis: Long, val lat: Double, val lng: Double)

    // site = di dalam kelas, travel = tidak.
    private fun kindFor(siteName: String): String = if (siteName.isBlank()) "travel" else "site"

    /**
     * Start and end are stored as ISO-8601 UTC strings; durationSeconds parses them back, so both
     * methods must agree on this format.
     */
    private fun segment(type: String, name: String, startMs: Long, endMs: Long): JSONObject =
        JSONObject()
            .put("type", type)
            .put("name", name)
            .put("start", Instant.ofEpochMilli(startMs).toString())
            .put("end", Instant.ofEpochMilli(endMs).toString())

    /** Nama kelas yang menampung [fix], atau "" bila di luar semua kelas (= perjalanan). */
    private fun findSiteName(fix: Fix, sites: List<JSONObject>): String {
        val point = AttendanceRules.Point(fix.lat, fix.lng)
        // The first matching site in list order wins when sites overlap. The result is an empty
        // string when no site matches or the matched site has no name.
        return sites.firstOrNull { SiteZoneParser.isInsideSite(it, point, 15.0) }
            ?.optString("name").orEmpty()
    }

    /**
     * Truncates to whole seconds, clamps negative spans to zero, and yields 0 when either
     * timestamp is missing or unparsable.
     */
    private fun durationSeconds(seg: JSONObject): Long = runCatching {
        val s = Instant.parse(seg.getString("start")).toEpochMilli()
        val e = Instant.parse(seg.getString("end")).toEpochMilli()
        maxOf((e - s) / 1000, 0L)
    }.getOrDefault(0L)

    /**
     * Bangun payload ringkasan lokal dari titik masuk + fix GPS tersimpan selama check-in aktif.
     * `null` bila [clockInIso] tidak bisa di-parse atau durasi sesi di bawah satu menit.
     */
    fun buildSummary(
        clockInIso: String,
        place: String,
        travel: Boolean,
        sites: List<JSONObject>,
        fixes: List<Fix>,
        nowMillis: Long,
    ): JSONObject? {
        val clockIn = runCatching { Instant.parse(clockInIso) }.getOrNull() ?: return null
        val clockInMs = clockIn.toEpochMilli()
        val elapsedMs = nowMillis - clockInMs
        // Also rejects a nowMillis earlier than clock-in. For example, 59 999 ms elapsed returns
        // null.
        if (elapsedMs < 60_000L) return null

        // Fixes before clock-in or after now (bounds inclusive) are dropped; sorting keeps
        // segments chronological.
        val inWindow = fixes.filter { it.atMillis in clockInMs..nowMillis }.sortedBy { it.atMillis }

        // Susun segmen timeline: tanpa fix sama sekali → satu segmen (clockIn → sekarang).
        val segments = JSONArray()
        if (inWindow.isEmpty()) {
            // Without fixes, a travel session named by place counts as one site segment; otherwise
            // the whole session is "lainnya".
            val name = if (travel) place else ""
            val type = if (name.isBlank()) "lainnya" else "site"
            segments.put(segment(type, name, clockInMs, nowMillis))
        } else {
            // The first segment starts at clock-in even if the first fix is later, and it takes
            // that fix's site.
            var segmentSiteName = findSiteName(inWindow.first(), sites)
            var segStart = clockInMs
            for (fix in inWindow.drop(1)) {
                val curName = findSiteName(fix, sites)
                // Only a change of site name closes a segment. With clock-in at 10:00, fixes
                // A@10:05, ""@10:20, A@10:40 and now at 11:00, the segments are A 10:00–10:20,
                // travel 10:20–10:40 and A 10:40–11:00.
                if (curName != segmentSiteName) {
                    // Skips zero-length segments when two fixes share a timestamp.
                    if (fix.atMillis > segStart) {
                        segments.put(segment(kindFor(segmentSiteName), segmentSiteName, segStart, fix.atMillis))
                    }
                    segStart = fix.atMillis
                    segmentSiteName = curName
                }
            }
            if (nowMillis > segStart) {
                segments.put(segment(kindFor(segmentSiteName), segmentSiteName, segStart, nowMillis))
            }
        }

        // Total per durasi: kerja = di dalam kelas, perjalanan = di luar semua kelas, lainnya = sisa.
        val sitesMap = LinkedHashMap<String, Long>()
        var kerja = 0L
        var perjalanan = 0L
        var lainnya = 0L
        for (i in 0 until segments.length()) {
            val seg = segments.getJSONObject(i)
            val sec = durationSeconds(seg)
            when (seg.getString("type")) {
                "site" -> {
                    kerja += sec
                    val name = seg.optString("name")
                    // Same-named segments are summed, so A in the example above totals 2400 s;
                    // LinkedHashMap keeps first-appearance order.
                    if (name.isNotBlank()) sitesMap[name] = (sitesMap[name] ?: 0L) + sec
                }
                "travel" -> perjalanan += sec
                else -> lainnya += sec
            }
        }
        val siteTotals = JSONArray()
        for ((name, sec) in sitesMap) {
            siteTotals.put(JSONObject().put("name", name).put("seconds", sec))
        }

        val summaryRow = JSONObject()
            .put("clockIn", clockIn.toString())
            .put("timeline", segments)
        // totalSeconds comes from elapsed time, so it can exceed the category sum because each
        // segment is truncated separately.
        return JSONObject()
            .put("local", true)
            .put("totalSeconds", elapsedMs / 1000)
            .put("asOf", Instant.ofEpochMilli(nowMillis).toString())
            .put(
                "categoryTotals",
                JSONObject()
                    .put("kerja", kerja)
                    .put("perjalanan", perjalanan)
                    .put("lainnya", lainnya),
            )
            .put("siteTotals", siteTotals)
            .put("rows", JSONArray().put(summaryRow))
    }
}
