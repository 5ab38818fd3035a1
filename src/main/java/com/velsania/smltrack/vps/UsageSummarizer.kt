/*
 * Turns per-part minute records into a summary list: work minutes summed per site name, then an
 * optional StaffCop total, then travel and other totals, keeping only entries of at least 60
 * minutes.
 */
package com.velsania.smltrack.vps

object UsageSummarizer {

    fun buildUsageSummary(parts: List<UsageRecord>, staffCopMinutes: Long?): List<UsageEntry> {
        // LinkedHashMap keeps sites in the order they first appear, which decides the order of
        // sites with equal totals after sorting.
        val siteMinutes = LinkedHashMap<String, Long>()
        var travelMinutes = 0L
        var otherMinutes = 0L

        parts.forEach { part ->
            // Empty parts and flagged "kerja" parts are left out of the summary
            if (part.minutes <= 0 || (part.key == "kerja" && part.workDay)) return@forEach
            when (part.key) {
                "kerja" -> {
                    // Work parts with a blank name are pooled under one shared label.
                    val name = part.name.ifBlank { "Lokasi" }
                    siteMinutes[name] = (siteMinutes[name] ?: 0L) + part.minutes
                }
                "perjalanan" -> travelMinutes += part.minutes
                else -> otherMinutes += part.minutes
            }
        }

        val entries = ArrayList<UsageEntry>()
        // Largest site first; the sort is stable, so ties keep first-seen order.
        siteMinutes.entries.sortedByDescending { it.value }.forEach { (name, minutes) ->
            entries.add(UsageEntry("site", name, minutes))
        }
        if (staffCopMinutes != null) {
            entries.add(UsageEntry("staffcop", "StaffCop", staffCopMinutes))
        }
        entries.add(UsageEntry("perjalanan", "Perjalanan", travelMinutes))
        entries.add(UsageEntry("lainnya", "Lainnya", otherMinutes))
        // The floor applies to every entry, so a zero or 45-minute travel total, or a StaffCop
        // total under 60, is dropped too.
        return entries.filter { it.minutes >= 60 }
    }

    class UsageRecord(val key: String, val name: String, val minutes: Long, val workDay: Boolean)

    class UsageEntry(val kind: String, val label: String, val minutes: Long)
}
