/*
 * Turns timestamped location hits in proposal areas into presence intervals; each call either
 * extends the latest interval for that user, project and day or starts a new one.
 */
package com.velsania.smltrack.data

import com.velsania.smltrack.util.GeofenceArea
import java.time.Instant
import java.time.ZoneId

object ProposalPresenceTracker {
    private const val CONTINUITY_GAP_MILLIS = 10 * 60 * 1000L
    private val zone: ZoneId = ZoneId.of("Asia/Jakarta")

    suspend fun record(dao: ProposalPresenceDao, username: String?, area: GeofenceArea?, timeMillis: Long) {
        // Hanya area usulan (projectId berawalan "USUL-") yang bukan area lapangan yang dicatat.
        if (username.isNullOrBlank() || area == null || area.countsAsField ||
            !area.projectId.startsWith("USUL-")
        ) return
        // The day is taken in Asia/Jakarta time, so a stay that crosses local midnight is split
        // into two rows.
        val date = Instant.ofEpochMilli(timeMillis).atZone(zone).toLocalDate().toString()
        val latest = dao.getLatest(username, area.projectId, date)
        // Only a hit 0 to 600000 ms after the stored end extends the interval: an end of 1000000
        // and a time of 1400000 give a gap of 400000, so endMillis moves. An earlier time or a
        // longer gap inserts a new row.
        if (latest != null && timeMillis - latest.endMillis in 0..CONTINUITY_GAP_MILLIS) {
            dao.update(latest.copy(endMillis = timeMillis))
        } else {
            dao.insert(
                ProposalPresenceEntity(
                    username = username,
                    projectId = area.projectId,
                    projectName = area.projectName.removePrefix("Usulan \u2022 "),
                    date = date,
                    startMillis = timeMillis,
                    endMillis = timeMillis
                )
            )
        }
    }
}
