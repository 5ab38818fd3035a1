/*
 * Caches user avatar bitmaps in two in-memory LRU maps and on disk, and downloads or uploads them
 * through VpsApi. getAvatar tries the per-version memory cache, then the uid's disk JPEG with its
 * saved version string, then a hashed file in the app cache directory, and only then the network.
 * Every successful decode goes through persistAvatar, which fills both memory caches and rewrites
 * the uid's files. loadFromUri and rotateAndCrop turn a picked image into an upright square of at
 * most 512 pixels, and uploadAvatar compresses it, posts it as a data URL and then empties the
 * memory caches.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import com.velsania.aplikasi.vps.VpsApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Avatar via VPS (`/v1/photo` dan `/v1/me`), disk + in-memory cache. */
object AvatarCache {

    data class Status(
        val has: Boolean,
        val required: Boolean,
    )

    /**
     * Entries are keyed "uid:version" and capped at 24 bitmaps, since LruCache counts one per
     * entry unless sizeOf is overridden; userBitmaps below holds the latest bitmap per uid
     * whatever its version.
     */
    private val versionedBitmaps = LruCache<String, Bitmap>(24)
    private val userBitmaps = LruCache<String, Bitmap>(32)

    private fun safeFileName(value: String): String {
        return value
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(80)
            .ifBlank { "x" }
    }

    private fun jpegFile(context: Context, uid: String): File =
        File(avatarDir(context), safeFileName(uid) + ".jpg")

    private fun versionFile(context: Context, uid: String): File =
        File(avatarDir(context), safeFileName(uid) + ".ver")

    /**
     * The hash of "uid:version" is masked to an unsigned 32-bit value so the name never has a
     * minus sign; a hashCode of -1 gives a_4294967295.jpg.
     */
    private fun cacheFile(context: Context, uid: String, version: String): File {
        val key = "$uid:$version"
        val hash = key.hashCode().toLong() and 0xffff_ffffL
        return File(File(context.cacheDir, "avatar"), "a_${hash}.jpg")
    }

    private fun avatarDir(context: Context): File {
        return File(context.filesDir, "avatar").also { it.mkdirs() }
    }

    fun getCached(uid: String?): Bitmap? {
        if (uid.isNullOrBlank()) return null
        return userBitmaps.get(uid)
    }

    private fun compressJpeg(bitmap: Bitmap): ByteArray {
        var quality = 90
        var bytes: ByteArray
        // Quality goes 90, 80, 70, 60, 50, 40 while the output is over 240 KB; at 50 the check
        // still passes because it runs before the decrement, so 40 is the last pass and its bytes
        // are returned even if still too large.
        do {
            val baos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            bytes = baos.toByteArray()
            // Turunkan kualitas sampai ≤ 240 KB, paling rendah 40.
            val retry = bytes.size > 240 * 1024 && quality > 45
            quality -= 10
        } while (retry)
        return bytes
    }

    /**
     * Rotates, center-crops to a square of the shorter side, then scales down to 512 if larger; a
     * 1000x600 image crops from x=200, y=0 to 600x600, then scales to 512x512.
     */
    fun rotateAndCrop(source: Bitmap, rotationDegrees: Int): Bitmap {
        val oriented = if (rotationDegrees == 0) {
            source
        } else {
            val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        }
        val min = minOf(oriented.width, oriented.height)
        // A zero-width or zero-height bitmap cannot be cropped, so it is rejected here.
        if (min <= 0) throw IllegalArgumentException("Gambar tidak dapat dibaca.")
        val x = (oriented.width - min) / 2
        val y = (oriented.height - min) / 2
        val square = Bitmap.createBitmap(oriented, x, y, min, min)
        val target = 512
        return if (min <= target) square else Bitmap.createScaledBitmap(square, target, target, true)
    }

    fun loadFromUri(context: Context, uri: Uri): Bitmap {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the dimensions; the URI is opened three times in all, for
        // bounds, pixels and EXIF.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("Gambar tidak dapat dibaca.")
        val sample = run {
            var s = 1
            // Doubles the sample size while the shorter side would stay at least 640; for a
            // 3000-pixel shorter side, s=2 gives 750 and s=4 stops at 375, so s is 4 and the
            // decode is about 750.
            while (minOf(bounds.outWidth, bounds.outHeight) / (s * 2) >= 640) s *= 2
            s
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: throw IllegalArgumentException("Gambar tidak dapat dibaca.")
        // Only the three plain rotations are honoured; mirrored orientations, missing tags and
        // read errors all give 0.
        val orientation = resolver.openInputStream(uri)?.use { input ->
            try {
                when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            } catch (_: Throwable) {
                0
            }
        } ?: 0
        return rotateAndCrop(decoded, orientation)
    }

    fun clear() {
        versionedBitmaps.evictAll()
        userBitmaps.evictAll()
    }

    private fun readVersionFile(context: Context, uid: String): String {
        val file = versionFile(context, uid)
        return try {
            // A missing or unreadable file yields an empty string, which never matches the
            // non-empty version getAvatar compares against.
            if (file.isFile) file.readText() else ""
        } catch (_: Throwable) {
            ""
        }
    }

    private fun persistAvatar(context: Context, uid: String, version: String, bytes: ByteArray, bitmap: Bitmap) {
        // Memory caches are filled before the disk write, and write errors are swallowed, so the
        // bitmap is still served from memory if storage fails.
        userBitmaps.put(uid, bitmap)
        if (version.isNotEmpty()) {
            versionedBitmaps.put("$uid:$version", bitmap)
        }
        try {
            jpegFile(context, uid).writeBytes(bytes)
            // With an empty version the old .ver file is left as it was.
            if (version.isNotEmpty()) {
                versionFile(context, uid).writeText(version)
            }
        } catch (_: Throwable) {
        }
    }

    fun loadFromDisk(context: Context, uid: String?): Bitmap? {
        if (uid.isNullOrBlank()) return null
        userBitmaps.get(uid)?.let { return it }
        val file = jpegFile(context, uid)
        val bytes = try {
            // Files that are empty or over 1 MiB are skipped rather than read.
            if (file.isFile && file.length() in 1..(1024L * 1024)) file.readBytes() else null
        } catch (_: Throwable) {
            null
        }
        if (bytes == null) return null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        userBitmaps.put(uid, bitmap)
        return bitmap
    }

    /**
     * Ambil foto lewat VPS untuk [version] tertentu.
     * Urutan: memori per versi → memori per uid → disk (uid) → `GET /v1/photo?userId=&v=`.
     */
    suspend fun getAvatar(context: Context, uid: String?, version: String?): Bitmap? {
        if (uid.isNullOrBlank()) return null
        // The literal string "null" is treated like an absent version.
        val v = version?.takeIf { it.isNotBlank() && it != "null" }.orEmpty()
        if (v.isNotEmpty()) {
            versionedBitmaps.get("$uid:$v")?.let {
                userBitmaps.put(uid, it)
                return it
            }
        }
        // Without a version any cached or stored bitmap is accepted and the network is never used.
        if (v.isEmpty()) {
            userBitmaps.get(uid)?.let { return it }
            return withContext(Dispatchers.IO) { loadFromDisk(context, uid) }
        }
        val localSnapshot: Bitmap? = withContext(Dispatchers.IO) {
            val savedVersion = readVersionFile(context, uid)
            val fallback = loadFromDisk(context, uid)
            // The stored JPEG counts as current only when its .ver file holds exactly the
            // requested version.
            if (fallback != null && savedVersion == v) {
                versionedBitmaps.put("$uid:$v", fallback)
                return@withContext fallback
            }
            val tmp = cacheFile(context, uid, v)
            val tmpBytes = try {
                if (tmp.isFile && tmp.length() in 1..(1024L * 1024)) tmp.readBytes() else null
            } catch (_: Throwable) {
                null
            }
            if (tmpBytes != null) {
                val bmp = BitmapFactory.decodeByteArray(tmpBytes, 0, tmpBytes.size)
                if (bmp != null) {
                    persistAvatar(context, uid, v, tmpBytes, bmp)
                    return@withContext bmp
                }
            }
            fallback
        }
        // Identity with the versioned entry means the snapshot was registered for this exact
        // version; a fallback whose saved version differs is kept only for when the download
        // fails.
        if (localSnapshot != null && versionedBitmaps.get("$uid:$v") === localSnapshot) {
            return localSnapshot
        }
        return try {
            val api = VpsApi(context)
            val path = "/v1/photo?userId=${Uri.encode(uid)}&v=${Uri.encode(v)}"
            val bytes = api.getBytes(path)
            val bitmap = withContext(Dispatchers.Default) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } ?: return localSnapshot
            withContext(Dispatchers.IO) {
                persistAvatar(context, uid, v, bytes, bitmap)
            }
            bitmap
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops; any other failure
            // falls back to the local snapshot.
            if (e is CancellationException) throw e
            localSnapshot
        }
    }

    suspend fun fetchStatus(context: Context): Status {
        val api = VpsApi(context)
        val me = api.get("/v1/me")
        // A missing "data" object throws, while a missing "photo" object gives false for both
        // flags.
        val photo = me.getJSONObject("data").optJSONObject("photo")
        return Status(
            has = photo?.optBoolean("has", false) == true,
            required = photo?.optBoolean("required", false) == true,
        )
    }

    suspend fun uploadAvatar(context: Context, bitmap: Bitmap): String {
        // JPEG compression and Base64 encoding run on the Default dispatcher because compressJpeg
        // may encode several times.
        val dataUrl = withContext(Dispatchers.Default) {
            val jpeg = compressJpeg(bitmap)
            "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)
        }
        val api = VpsApi(context)
        val body = org.json.JSONObject().put("image", dataUrl)
        val res = api.post("/v1/me/photo", body, maxRequestBytes = 460000)
        val data = res.getJSONObject("data")
        // Only the memory caches are emptied, so the next getAvatar with the new version misses
        // memory; the disk files stay until a download replaces them.
        clear()
        // The server's new version is returned, or an empty string when the field is absent.
        return data.optString("version")
    }
}
