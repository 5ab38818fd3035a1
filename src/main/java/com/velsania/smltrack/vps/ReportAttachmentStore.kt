/*
 * Imports report attachments from Android content URIs into a private draft folder and keeps small
 * JSON records of them. Documents are copied byte for byte after an extension and size check.
 * Images are decoded at a reduced sample size and rotated by their EXIF orientation. They are then
 * saved as a compressed JPEG and a smaller thumbnail that share one random UUID stem. Each import
 * returns a Picked record, which attachmentsToJson serialises and parseAttachments restores,
 * dropping records whose file is gone. Stored names are checked against namePattern before they
 * are deleted, read or restored.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Lampiran laporan yang dipilih. Berkas disimpan di `filesDir/report_draft`.
 */
object ReportAttachmentStore {

    /** Hasil impor satu lampiran; [thumb] null untuk dokumen. */
    data class Picked(
        val kind: String,
        val name: String,
        val file: String,
        val thumb: String?,
        val bytes: Int,
    )

    /** Nama berkas hanya ASCII aman (tanpa pemisah path) — cegah traversal dari state tersimpan. */
    private val namePattern = Regex("[A-Za-z0-9_.-]{1,80}")

    /**
     * Every helper gets the folder through here, so it exists before any file is written, listed
     * or read.
     */
    private fun reportDraftDir(context: Context): File =
        File(context.filesDir, "report_draft").apply { mkdirs() }

    /** Skala bitmap agar sisi terpanjang tidak melebihi [max] piksel. */
    private fun scaleToFit(source: Bitmap, max: Int): Bitmap {
        val largest = maxOf(source.width, source.height)
        if (largest <= max) return source
        // Never upscales, because a bitmap already within max is returned as the same instance.
        // For example, 4000×3000 with max 1280 gives factor 0.32 and a 1280×960 result, and
        // maxOf(1, …) keeps a very thin side from rounding to zero pixels.
        val factor = max.toFloat() / largest
        return Bitmap.createScaledBitmap(
            source,
            maxOf(1, (source.width * factor).toInt()),
            maxOf(1, (source.height * factor).toInt()),
            true,
        )
    }

    /** Encode JPEG dengan kualitas turun bertahap sampai ≤ batas byte (floor kualitas 40). */
    private fun compressToLimit(bitmap: Bitmap, limitBytes: Int, startQuality: Int): ByteArray {
        var quality = startQuality
        while (true) {
            val out = java.io.ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val bytes = out.toByteArray()
            // Each pass re-encodes the bitmap at 10 lower quality until the output fits or quality
            // is 40 or below. From a start of 85 the tries are 85, 75, 65, 55, 45 and 35, and the
            // last result is returned even if it is still over the limit.
            if (bytes.size <= limitBytes || quality <= 40) return bytes
            quality -= 10
        }
    }

    /** Hapus berkas draf yang TIDAK ada di [keep]. */
    fun clearDraftsExcept(context: Context, keep: Set<String>) {
        // If listFiles returns null, nothing is deleted. Names in keep are matched exactly, so a
        // thumbnail survives only if its own name is in the set.
        reportDraftDir(context).listFiles()
            ?.filter { it.isFile && it.name !in keep }
            ?.forEach { it.delete() }
    }

    /** Hapus berkas draf satu lampiran beserta thumbnail-nya. */
    fun deletePickedFiles(context: Context, picked: Picked) {
        val dir = reportDraftDir(context)
        // Names that fail namePattern are skipped, so a path-like name from saved state can't
        // reach outside the draft folder. A null thumb is dropped by listOfNotNull.
        listOfNotNull(picked.file, picked.thumb)
            .filter { it.matches(namePattern) }
            .forEach { File(dir, it).delete() }
    }

    /** Nama tampil berkas dari ContentResolver, fallback ke segmen terakhir path URI. */
    fun queryDisplayName(context: Context, uri: Uri): String {
        // Any exception from the query or the cursor becomes null through runCatching, and an
        // empty cursor also gives null.
        val fromProvider = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        }.getOrNull()
        if (!fromProvider.isNullOrBlank()) return fromProvider
        // The fallback keeps only the text after the last '/' of the URI's last path segment, so
        // 'docs/report.pdf' yields 'report.pdf'.
        return uri.lastPathSegment?.substringAfterLast('/').orEmpty()
    }

    /** True bila [name] aman berpola lampiran tersimpan DAN berkas benar-benar ada di draf. */
    fun isStoredFile(context: Context, name: String): Boolean =
        name.matches(namePattern) && File(reportDraftDir(context), name).isFile

    /** Pulihkan daftar lampiran tersimpan dari state JSON draf. */
    fun parseAttachments(context: Context, array: JSONArray?): List<Picked> =
        buildList {
            // A null array means zero iterations and an empty list, and elements that are not
            // objects are skipped.
            for (i in 0 until (array?.length() ?: 0)) {
                val obj = array?.optJSONObject(i) ?: continue
                val file = obj.optString("file")
                // Only the main file is checked here. The other fields are taken as stored, and a
                // blank thumb is turned back into null.
                if (!isStoredFile(context, file)) continue // jangan ikuti state rusak/berkas hilang
                add(
                    Picked(
                        kind = obj.optString("kind"),
                        name = obj.optString("name"),
                        file = file,
                        thumb = obj.optString("thumb").ifBlank { null },
                        bytes = obj.optInt("bytes"),
                    ),
                )
            }
        }

    /** Salin dokumen picker ke draf; tipe dan ukuran (maks. 3 MB) divalidasi. */
    fun importDocument(context: Context, uri: Uri): Picked {
        val displayName = queryDisplayName(context, uri)
        // The checked extension becomes the draft file's extension, and a null result aborts the
        // import before anything is read.
        val extension = ReportValidator.checkExtension(displayName)
            ?: throw IllegalArgumentException("Jenis dokumen belum didukung. Pilih PDF, Word, atau Excel.")
        val buffer = java.io.ByteArrayOutputStream()
        context.contentResolver.openInputStream(uri)?.use { input ->
            val chunk = ByteArray(8192)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // The size check runs before each write, so reading stops as soon as the total
                // would pass 3,145,728 bytes (3 × 1024 × 1024). A file of exactly that size is
                // accepted.
                if (buffer.size() + read > 3_145_728) {
                    throw IllegalArgumentException("Dokumen terlalu besar (maksimal 3 MB).")
                }
                buffer.write(chunk, 0, read)
            }
        } ?: throw IllegalArgumentException("Dokumen tidak dapat dibaca.")
        // Empty input is rejected, so a stored document always has at least one byte.
        if (buffer.size() <= 0) throw IllegalArgumentException("Dokumen kosong.")

        // The UUID stem makes draft names unique and independent of the display name. The original
        // name survives only in Picked.name, cut to 100 characters.
        val stem = UUID.randomUUID().toString()
        // Nama draf aman pola tersimpan, dengan ekstensi asli.
        val draftName = "$stem.$extension"
        File(reportDraftDir(context), draftName).writeBytes(buffer.toByteArray())
        return Picked(
            kind = "document",
            name = displayName.take(100),
            file = draftName,
            thumb = null,
            bytes = buffer.size(),
        )
    }

    /**
     * Muat [uri] dari picker, kompres (≤1280 px, ≤300 KB) beserta thumbnail
     * (≤192 px, ≤30 KB), simpan keduanya ke draf lalu kembalikan jejaknya.
     */
    fun importImage(context: Context, uri: Uri): Picked {
        val contentResolver = context.contentResolver
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the dimensions. A stream that can't be opened or decoded
        // leaves outWidth or outHeight non-positive, and the image is rejected.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, boundsOptions) }
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
            throw IllegalArgumentException("Gambar tidak dapat dibaca.")
        }

        // Rentangkan inSampleSize (kelipatan 2) agar dekode awal tetap hemat memori.
        var sampleSize = 1
        // The sample size doubles while another halving would still leave the longest side at 1280
        // or more. A 4000-px side gives 2, because 4000/4 = 1000 < 1280, so the decode is about
        // 2000 px wide and scaleToFit finishes the reduction.
        while (maxOf(boundsOptions.outWidth, boundsOptions.outHeight) / (sampleSize * 2) >= 1280) {
            sampleSize *= 2
        }
        // A null bitmap from decodeStream falls through to the same error as a stream that won't
        // open.
        val decoded = contentResolver.openInputStream(uri)?.use { input ->
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: throw IllegalArgumentException("Gambar tidak dapat dibaca.")

        // Koreksi orientasi dari EXIF (foto kamera sering tersimpan miring di metadata).
        val orientation = contentResolver.openInputStream(uri)?.use { input ->
            runCatching {
                // The stream is opened a third time because the two decodes used up the earlier
                // ones. Any EXIF failure, or a null stream, falls back to normal orientation.
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        // Only the three pure rotations are handled, and mirrored or transposed values map to 0
        // and leave the bitmap as decoded.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        val oriented = if (degrees == 0) {
            decoded
        } else {
            val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
            // A 90 or 270 degree rotation swaps width and height, so the later scaling measures
            // the upright image.
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }

        // The image and the thumbnail are both scaled from the upright bitmap. A 2000×1500 decode
        // becomes 1280×960 for the image and 192×144 for the thumbnail.
        val scaled = scaleToFit(oriented, 1280)
        val thumbBitmap = scaleToFit(oriented, 192)
        val stem = UUID.randomUUID().toString()
        val imageBytes = compressToLimit(scaled, 300 * 1024, 85)
        // The thumbnail starts at quality 70 with a 30 KB limit, so its tries are 70, 60, 50 and
        // 40 at most.
        val thumbBytes = compressToLimit(thumbBitmap, 30 * 1024, 70)

        val dir = reportDraftDir(context)
        // Both files share one stem, '.jpg' and '.t.jpg', so the Picked record can name each of
        // them for deletion and reading.
        File(dir, "$stem.jpg").writeBytes(imageBytes)
        File(dir, "$stem.t.jpg").writeBytes(thumbBytes)

        // Because the default is empty, a name without a dot becomes 'gambar', just as a blank
        // name does. 'IMG_1.png' becomes 'IMG_1.jpg', since the stored bytes are JPEG.
        val baseName = queryDisplayName(context, uri).substringBeforeLast('.', "")
            .ifBlank { "gambar" }.take(60)
        return Picked(
            kind = "image",
            name = "$baseName.jpg",
            file = "$stem.jpg",
            thumb = "$stem.t.jpg",
            bytes = imageBytes.size,
        )
    }

    /** Baca berkas draf (gambar terkompresi, thumbnail, atau dokumen). */
    fun readStoredFile(context: Context, name: String): ByteArray {
        // Names with separators or over 80 characters are rejected before a path is built. A valid
        // name for a missing file still throws from readBytes.
        require(name.matches(namePattern)) { "Nama berkas tidak valid." }
        return File(reportDraftDir(context), name).readBytes()
    }

    /** Serialisasi ke state JSON draf — hanya jejak ringan, bytes berkasnya tetap di disk. */
    fun attachmentsToJson(list: List<Picked>): JSONArray =
        JSONArray().apply {
            // thumb is written only when it is non-null. parseAttachments turns a missing or blank
            // thumb back into null.
            for (attachment in list) {
                put(
                    JSONObject()
                        .put("kind", attachment.kind)
                        .put("name", attachment.name)
                        .put("file", attachment.file)
                        .put("bytes", attachment.bytes)
                        .apply { attachment.thumb?.let { put("thumb", it) } },
                )
            }
        }
}
