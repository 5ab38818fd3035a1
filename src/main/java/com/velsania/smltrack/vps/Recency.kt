/*
 * How long ago a site was last visited, as VisitTimeFormatter buckets it: LIVE within the hour,
 * NEW up to four days, MID up to ten days, OLD beyond that or never. RecencyDotView draws one dot
 * per bucket.
 */
package com.velsania.smltrack.vps

enum class Recency { LIVE, NEW, MID, OLD }
