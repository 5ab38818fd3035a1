/*
 * Works out which 256-pixel Web Mercator tiles cover a 128-by-128 pixel frame around a location,
 * and where each tile sits inside that frame. planTiles is the entry point. It centres on the
 * given point or on the polygon's mean, derives a radius, chooses a zoom, and projects the centre
 * with projectToPixel. It then lists every tile touching the frame and converts the polygon or the
 * radius into frame pixels. metersPerPixel and metersToPixels supply the scale used both to pick
 * the zoom and for the returned radius, and no state is kept between calls.
 */
package com.velsania.smltrack.vps

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Perencanaan ubin peta Web Mercator berukuran 256 piksel.
 */
object TilePlanner {

    /** Koordinat ubin: zoom, x, dan y. */
    data class TileId(val zoom: Int, val tileX: Int, val tileY: Int) {
        override fun toString(): String = "Tile(z=$zoom, x=$tileX, y=$tileY)"
    }

    /** Ubin beserta posisi kiri-atasnya di dalam bingkai. */
    data class PlacedTile(val tile: TileId, val left: Int, val top: Int) {
        override fun toString(): String = "Placed(tile=$tile, left=$left, top=$top)"
    }

    /**
     * Hasil perencanaan pada [zoom]: ubin yang diletakkan, radius dalam piksel
     * (0 bila memakai poligon), dan titik poligon dalam piksel bingkai.
     */
    data class TilePlan(
        val zoom: Int,
        val placed: List<PlacedTile>,
        val radiusPx: Double,
        val polygonPx: List<Pair<Double, Double>>,
    ) {
        override fun toString(): String =
            "Plan(zoom=$zoom, placed=$placed, radiusPx=$radiusPx, polygonPx=$polygonPx)"
    }

    /**
     * Nilai cadangan 50: radius (meter) bila radius tidak valid, sekaligus
     * batas radius dalam piksel saat memilih zoom.
     */
    private const val MAX_RADIUS_METERS = 50.0

    /** Lebar dan tinggi bingkai dalam piksel. */
    private const val MAP_WIDTH_PX = 128

    /**
     * Zoom tertinggi dari 17 turun ke 13 yang membuat [radiusMeters] tidak
     * lebih dari 50 piksel; 13 bila tidak ada.
     */
    fun chooseZoom(radiusMeters: Double, latitude: Double): Int {
        for (zoom in 17 downTo 13) {
            // The negated comparison means a NaN pixel radius also counts as fitting and returns
            // 17. As an example, at the equator zoom 17 is about 1.19 m/px, so 50 m is about 42 px
            // and gives zoom 17. 100 m is about 84 px and only fits at zoom 16.
            if (!(metersToPixels(radiusMeters, latitude, zoom) > MAX_RADIUS_METERS)) return zoom
        }
        return 13
    }

    /** Jarak maksimum dari titik-titik [points] ke titik acuan (lat, lon); 0 jika [points] kosong. */
    fun maxDistanceMeters(
        latitude: Double,
        longitude: Double,
        points: List<Pair<Double, Double>>,
    ): Double {
        val mPerLat = 111_320.0
        // This is a flat approximation: one degree is 111,320 m north–south, and east–west it
        // shrinks by the cosine of the reference latitude. It is adequate only for the short
        // distances of a site polygon.
        val mPerLon = Math.cos(Math.toRadians(latitude)) * 111_320.0
        var maxDist = 0.0
        for ((lat, lon) in points) {
            val d2 = ((lat - latitude) * mPerLat).let { dy ->
                val dx = (lon - longitude) * mPerLon
                Math.sqrt(dx * dx + dy * dy)
            }
            maxDist = Math.max(maxDist, d2)
        }
        return maxDist
    }

    /** Lat/lon → piksel dunia absolut (X ke timur, Y ke selatan). */
    fun projectToPixel(latitude: Double, longitude: Double, zoom: Int): Pair<Double, Double> {
        val worldSize = (256 * 2.0.pow(zoom))
        val lat = clampLat(latitude)
        val latRad = Math.toRadians(lat)
        val x = (longitude + 180.0) / 360.0 * worldSize
        // This is the standard Web Mercator y formula. Clamping keeps tan and 1/cos finite near
        // the poles, and at zoom 0 the point (0, 0) maps to (128, 128), the world centre.
        val y = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * worldSize
        return x to y
    }

    /**
     * Meter per piksel pada lintang dan zoom tertentu.
     */
    fun metersPerPixel(latitude: Double, zoom: Int): Double =
        Math.cos(Math.toRadians(latitude)) * 156_543.03392 / Math.pow(2.0, zoom.toDouble())

    /** Batasi lintang ke rentang ±85.05 derajat. */
    private fun clampLat(latitude: Double): Double {
        val max = 85.05
        return when { latitude > max -> max; latitude < -max -> -max; else -> latitude }
    }

    /**
     * Rencana ubin untuk bingkai [MAP_WIDTH_PX]x[MAP_WIDTH_PX] piksel yang berpusat
     * pada titik (lat, lon), atau pada rata-rata titik [polygon] bila tidak kosong.
     */
    fun planTiles(
        latitude: Double,
        longitude: Double,
        radiusMeters: Double,
        polygon: List<Pair<Double, Double>> = emptyList(),
    ): TilePlan {
        val anchorLat = if (polygon.isEmpty()) latitude else polygon.map { it.first }.average()
        val anchorLon = if (polygon.isEmpty()) longitude else polygon.map { it.second }.average()
        val actualRadius = if (polygon.isNotEmpty())
            maxDistanceMeters(anchorLat, anchorLon, polygon) else radiusMeters
        // A zero, negative or non-finite radius, such as a polygon whose points all coincide,
        // falls back to 50 m for zoom selection.
        val safeRadius = if (actualRadius.isFinite() && actualRadius > 0) actualRadius else MAX_RADIUS_METERS

        val zoom = chooseZoom(safeRadius, anchorLat)
        val (cx, cy) = projectToPixel(anchorLat, anchorLon, zoom)
        val halfWidth = (MAP_WIDTH_PX) / 2.0
        val originX = cx - halfWidth
        val originY = cy - halfWidth
        val span = MAP_WIDTH_PX

        // The frame covers pixels originX to originX+127, so on each axis it touches one or two
        // tiles. For example, originX = 936 gives tiles 3 and 4, since 1063/256 rounds down to 4.
        val startX = floor(originX / 256).toInt()
        val endX = floor((originX + span - 1) / 256).toInt()
        val startY = floor(originY / 256).toInt()
        val endY = floor((originY + span - 1) / 256).toInt()
        val axis = tilesPerAxis(zoom)

        val placed = buildList {
            for (ty in startY..endY) {
                // Rows above or below the world are skipped rather than wrapped, so near the
                // clamped latitude limits fewer tiles come back.
                if (ty !in 0 until axis) continue
                for (tx in startX..endX) {
                    // Columns wrap around the antimeridian: with 8192 tiles per axis, tx = -1
                    // becomes 8191, while left keeps the unwrapped position so the tile still
                    // lands left of the frame.
                    val wrappedX = ((tx % axis) + axis) % axis
                    // Offsets are tile corners relative to the frame origin and can be negative.
                    // With originX = 936, tile 3 gets left = -168 and tile 4 gets left = 88.
                    add(PlacedTile(TileId(zoom, wrappedX, ty), (tx * 256 - originX).toInt(), (ty * 256 - originY).toInt()))
                }
            }
        }

        val polygonPx = polygon.map { (lat, lon) ->
            val (px, py) = projectToPixel(lat, lon, zoom)
            (px - originX) to (py - originY)
        }

        val radiusPx = if (polygon.isEmpty()) {
            // This uses the caller's radiusMeters, not the polygon-derived one, and replaces a
            // non-positive value with 50 m. At zoom 17 on the equator, 50 m draws as about 42 px.
            metersToPixels(if (radiusMeters > 0.0) radiusMeters else MAX_RADIUS_METERS, anchorLat, zoom)
        } else {
            0.0
        }

        return TilePlan(zoom, placed, radiusPx, polygonPx)
    }

    fun metersToPixels(meters: Double, latitude: Double, zoom: Int): Double =
        meters / metersPerPixel(latitude, zoom)

    /**
     * This is 2 to the power zoom, for example 8192 at zoom 13. planTiles uses it to wrap columns
     * and to bound rows.
     */
    fun tilesPerAxis(zoom: Int): Int = 1 shl zoom
}
