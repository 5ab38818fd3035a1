/*
 * Decides whether one attendance part counts as a qualifying short visit. The decision uses its
 * duration, taken from seconds or from its start and end instants, plus its type, suspect flag and
 * name.
 */
package com.velsania.smltrack.vps

import org.json.JSONObject
import java.time.Instant

/**
 * Satu definisi "kunjungan memenuhi syarat" (mampir singkat, [isQualifyingVisit]):
 * titik singgah berbentuk `site` dengan durasi sah (&gt;=1 det) dan &lt; 2 menit.
 */
object AttendancePartRules {

    /** Durasi satu bagian dalam detik: `seconds`, atau selisih `start` dan `end`. */
    fun durationSeconds(part: JSONObject): Long {
        val d = part.optLong("seconds")
        // optLong gives 0 when the field is missing, which falls through to the timestamps.
        if (d > 0) return d
        return try {
            val start = Instant.parse(part.optString("start"))
            val end = Instant.parse(part.optString("end"))
            // A start of 08:00:00Z and an end of 08:01:30Z give 90. A reversed pair gives 0, and
            // bad timestamps give 0 through the catch.
            maxOf(0L, end.epochSecond - start.epochSecond)
        } catch (e: Throwable) { 0L }
    }

    /**
     * Kunjungan memenuhi syarat (mampir singkat). Bagian mencurigakan dan
     * kantor tidak dihitung.
     */
    fun isQualifyingVisit(part: JSONObject): Boolean {
        val d = durationSeconds(part)
        // 90 seconds qualifies, while 0 or 120 does not. Names matched by isKantor are excluded.
        return d >= 1 && d < 120 &&
            part.optString("type") == "site" &&
            !part.optBoolean("suspect") &&
            !WorkTimeCalculator.isKantor(part.optString("name"))
    }
}
