/*
 * Formats meters in the Indonesian locale, e.g. 15 300 → "15 km", 1 500 → "1,5 km", 987 → "980 m".
 */
package com.velsania.smltrack.vps

import java.util.Locale

object DistanceFormatter {
    fun formatDistance(meters: Double): String = when {
        meters >= 10_000 -> String.format(Locale("id", "ID"), "%.0f km", meters / 1_000)
        meters >= 1_000 -> String.format(Locale("id", "ID"), "%.1f km", meters / 1_000)
        else -> "${((meters / 10).toInt()) * 10} m"
    }
}
