/*
 * Orders rows newest first by comparing clockIn text in reverse order; a missing clockIn reads as
 * empty text and sorts last.
 */
package com.velsania.smltrack.vps

import java.util.Comparator
import org.json.JSONObject

/** Urut turun berdasarkan waktu Clock In. */
class ClockInComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val timeA = a.optString("clockIn")
        val timeB = b.optString("clockIn")
        return timeB.compareTo(timeA) // descending order
    }
}
