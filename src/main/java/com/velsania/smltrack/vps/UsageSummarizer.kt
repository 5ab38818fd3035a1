/*
 * Turns per-part second records into a summary list: work seconds summed per site name, then an
 * optional StaffCop total, then travel and other totals, keeping only entries of at least 60
 * seconds.
 */
package com.velsania.smltrack.vps

object UsageSummarizer {

    fun buildUsageSummary(parts: List<UsageRecord>, staffCopSeconds: Long?): List<UsageEntry> {
        // LinkedHashMap keeps sites in the order they first appear, which decides the order of
        // sites with equal totals after sorting.
        val siteSeconds = LinkedHashMap<String, Long>()
        var travelSeconds = 0L
        var otherSeconds = 0L

        parts.forEach { part ->
            // Empty parts and flagged "kerja" parts are left out of the summary
            if (part.seconds <= 0 || (part.key == "kerja" && part.officeSite)) return@forEach
            when (part.key) {
                "kerja" -> {
                    // Work parts with a blank name are pooled under one shared label.
                    val name = part.name.ifBlank { "Lokasi" }
                    siteSeconds[name] = (siteSeconds[name] ?: 0L) + part.seconds
                }
                "perjalanan" -> travelSeconds += part.seconds
                else -> otherSeconds += part.seconds
            }
        }

        val entries = ArrayList<UsageEntry>()
        // Largest site first; the sort is stable, so ties keep first-seen order.
        siteSeconds.entries.sortedByDescending { it.value }.forEach { (name, seconds) ->
            entries.add(UsageEntry("site", name, seconds))
        }
        if (staffCopSeconds != null) {
            entries.add(UsageEntry("staffcop", "StaffCop", staffCopSeconds))
        }
        entries.add(UsageEntry("perjalanan", "Perjalanan", travelSeconds))
        entries.add(UsageEntry("lainnya", "Lainnya", otherSeconds))
        // The floor applies to every entry, so a zero or 45-second travel total, or a StaffCop
        // total under 60, is dropped too.
        return entries.filter { it.seconds >= 60 }
    }

    class UsageRecord(val key: String, val name: String, val seconds: Long, val officeSite: Boolean)

    class UsageEntry(val kind: String, val label: String, val seconds: Long)
}
