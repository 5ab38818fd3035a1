/*
 * Builds a 128×128 map bitmap of a site by tiling OpenStreetMap PNGs onto a canvas and drawing a
 * pin at the centre, all as a best-effort operation. loadSiteMap validates the site JSON, checks
 * an in-memory cache keyed by site id, coordinates, radius and polygon size, and otherwise queues
 * work on a two-thread pool. The worker asks TilePlanner for a plan, draws it with drawMapBitmap
 * and posts the result to the main thread. drawMapBitmap fetches each tile through loadTile, which
 * reads the disk cache under cacheDir/site-map first and falls back to the network.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Render peta lokasi site: tile OpenStreetMap publik disusun ke canvas,
 * lalu pin site digambar di tengah. Hasilnya satu Bitmap.
 *
 * Best-effort murni: tile gagal/offline -> tidak ada bitmap. Tidak boleh crash.
 */
object SiteMapRenderer {

    /**
     * All renders share these two workers, so extra requests wait in the pool queue.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    // bitmap peta di-cache per site (maks 24 entri)
    private val bitmapCache = object : LruCache<String, Bitmap>(24) {}

    /**
     * Render peta (sinkron, dipanggil di worker) dari [plan].
     */
    private fun drawMapBitmap(context: Context, plan: TilePlanner.TilePlan): Bitmap? {
        // Tiles are drawn at plan.placed's left/top in this 128-pixel space, and the pin centre at
        // 53 uses the same 128.
        val bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // latar sebelum tile menutupi
        canvas.drawColor(0xFFEDEFE9.toInt())

        var drawn = 0
        for (p in plan.placed) {
            // A tile that fails to load is skipped and leaves the background showing, so a map
            // with some tiles missing is still returned.
            val tile = loadTile(context, p.tile) ?: continue
            canvas.drawBitmap(tile, p.left.toFloat(), p.top.toFloat(), null)
            drawn++
        }

        // tidak ada tile yang termuat (offline/blokir) -> tanpa peta
        if (drawn == 0) return null

        // pin: lingkaran putih + dot gelap di tengah
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val c = 128 / 2f
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        // The white circle (r=8) is drawn first and the dark one (r=5) on top, which leaves a
        // 3-pixel white ring around the dot.
        canvas.drawCircle(c, c, 8f, paint)
        paint.color = 0xFF37474F.toInt()
        canvas.drawCircle(c, c, 5f, paint)

        return bmp
    }

    /**
     * Muat peta lokasi site secara asinkron.
     * @param site objek site (JSON).
     * @param onReady dipanggil hanya kalau peta tersedia; hasil render baru dikirim lewat main thread.
     */
    fun loadSiteMap(context: Context, site: JSONObject, onReady: (Bitmap) -> Unit) {
        // A missing or non-numeric coordinate becomes NaN, which the finiteness checks below
        // reject.
        val lat = site.optDouble("latitude", Double.NaN)
        val lng = site.optDouble("longitude", Double.NaN)

        // titik poligon site sebagai pasangan (lat, lng)
        val polygonPts = VpsSessionHelper.parseObjects(site.optJSONArray("polygon")).map {
            // A point without lat or lng becomes NaN, and that alone makes hasValidPolygon false.
            it.optDouble("lat") to it.optDouble("lng")
        }
        val geometryType = site.optString("geometryType")
        val hasValidPolygon = geometryType == "polygon" && polygonPts.size >= 3 &&
            polygonPts.all { it.first.isFinite() && it.second.isFinite() }

        // circle harus punya lat/lng finit; poligon cukup punya >=3 titik valid
        if (!hasValidPolygon && (!lat.isFinite() || !lng.isFinite())) return
        // cache-key menyertakan jumlah titik poligon aktif
        val key = "${site.optString("id")}|$lat|$lng|${site.optDouble("radiusM", 50.0)}" +
            "|${if (hasValidPolygon) polygonPts.size else 0}"

        // A cache hit calls onReady at once on the caller's thread, while a miss delivers through
        // mainHandler.
        bitmapCache.get(key)?.let { onReady(it); return }

        val appContext = context.applicationContext
        val radiusM = site.optDouble("radiusM", 50.0)
        executor.execute {
            // render gagal total -> tidak ada peta
            val bmp = try {
                // The polygon overload still receives lat/lng, which may be NaN when only the
                // polygon is valid.
                val plan = if (hasValidPolygon) TilePlanner.planTiles(lat, lng, radiusM, polygonPts)
                else TilePlanner.planTiles(lat, lng, radiusM)
                drawMapBitmap(appContext, plan)
            } catch (_: Throwable) { null }
            // A null plan result or any throwable means onReady is never called and nothing is
            // cached.
            if (bmp != null) {
                bitmapCache.put(key, bmp)
                mainHandler.post { onReady(bmp) }
            }
        }
    }

    /** Tile di-cache ke cacheDir; kalau tidak ada, ambil dari OSM. */
    fun loadTile(context: Context, tile: TilePlanner.TileId): Bitmap? {
        val dir = File(context.cacheDir, "site-map").apply { mkdirs() }
        val name = "${tile.zoom}_${tile.tileX}_${tile.tileY}.png"
        val file = File(dir, name)
        // A zero-length file counts as not cached and is fetched again.
        if (file.exists() && file.length() > 0) {
            // tile cache tidak bisa di-decode -> hapus & anggap belum ada
            BitmapFactory.decodeFile(file.path)?.let { return it }
            file.delete()
        }

        val url = "https://tile.openstreetmap.org/${tile.zoom}/${tile.tileX}/${tile.tileY}.png"
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 6_000
                conn.readTimeout = 8_000
                conn.setRequestProperty("User-Agent", "SML-Android/0.6.47 (tiles.example; app.tiles.example)")
                // Returning here still runs the finally block, so the connection is always
                // disconnected.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
                val bytes = conn.inputStream.use { it.readBytes() }
                // >300KB dianggap bukan tile
                if (bytes.isEmpty() || bytes.size > 300_000) return null
                // decode sebelum tulis: hanya bytes yang bisa di-decode disimpan ke cache
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
                // tulis ke .tmp lalu rename
                val tmp = File(dir, "$name.tmp")
                tmp.writeBytes(bytes)
                // If the rename fails the temp file is removed, but the decoded tile is still
                // returned and the next call fetches it again.
                if (!tmp.renameTo(file)) tmp.delete()
                decoded
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            // Timeouts, I/O errors and decode failures all end here as null, which drawMapBitmap
            // treats as a missing tile.
            null
        }
    }
}
