/*
 * Keeps an offline map file in the app's external files directory and fetches it when it is
 * absent. ensureMap first looks for an extracted map, then for a leftover zip, and finally
 * downloads a new zip. Every path ends in extractMapFile, which checks the archive's MD5 and
 * copies out its first .map entry. Writes go to temporary files that are renamed into place, and
 * every failure is returned as false.
 */
package com.velsania.smltrack.util

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

object OfflineMapDownloader {
    private const val MAP_FILE = "surabaya-sidoarjo.map"
    private const val ZIP_FILE = "surabaya-sidoarjo.zip"
    /**
     * A file of this size or smaller counts as absent, and the strict greater-than means exactly
     * 1024 bytes fails.
     */
    private const val MIN_FILE_SIZE = 1024L
    private const val MAP_DOWNLOAD_URL =
        "https://download2.bbbike.org/osm/extract/planet_112.5,-7.749_112.9,-7.049.osm.mapsforge-osm.zip"
    private const val CONNECT_TIMEOUT_MS = 30_000
    private const val READ_TIMEOUT_MS = 60_000
    private const val MAP_MD5 = "f3c0ac140a5d8e1188fc96bd07060d87"

    fun isMapReady(context: Context): Boolean {
        val file = mapFile(context)
        return file.isFile && file.length() > MIN_FILE_SIZE
    }

    /**
     * If the leftover zip fails its checksum, extractMapFile deletes it before the download runs.
     */
    fun ensureMap(context: Context): Boolean {
        val targetFile = mapFile(context)
        if (targetFile.isFile && targetFile.length() > MIN_FILE_SIZE) return true

        val zipFile = zipFile(context)
        if (zipFile.isFile && zipFile.length() > MIN_FILE_SIZE) {
            if (extractMapFile(zipFile, targetFile)) return true
        }

        return downloadFile(MAP_DOWNLOAD_URL, zipFile, targetFile)
    }

    private fun downloadFile(
        url: String,
        zipFile: File,
        targetFile: File
    ): Boolean {
        return try {
            val parent = zipFile.parentFile
            parent?.mkdirs()
            // The response streams into a .download file, so the zip name only appears once the
            // whole body has been copied.
            val tempFile = File(parent, "$ZIP_FILE.download")
            tempFile.delete()
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("User-Agent", "IKNTrack/1.0 Android")
            }
            try {
                connection.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
            } finally {
                connection.disconnect()
            }

            // If the rename fails, the temp file stays, and the next download deletes it before
            // writing.
            if (!tempFile.renameTo(zipFile)) return false
            extractMapFile(zipFile, targetFile)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns true only when the checksum matches and the extracted entry is larger than
     * MIN_FILE_SIZE. On success the zip is deleted.
     */
    private fun extractMapFile(zipFile: File, targetFile: File): Boolean {
        return try {
            // Discard archives whose checksum doesn't match the expected extract
            if (!computeMd5(zipFile).equals(MAP_MD5, ignoreCase = true)) {
                zipFile.delete()
                return false
            }
            targetFile.parentFile?.mkdirs()
            val tempFile = File(targetFile.parentFile, "$MAP_FILE.part")
            tempFile.delete()
            ZipInputStream(FileInputStream(zipFile)).use { input ->
                var entry = input.nextEntry
                while (entry != null) {
                    // Only the first non-directory .map entry is copied. In an archive without
                    // one, tempFile is never created, its length reads 0, and the size check below
                    // fails.
                    if (!entry.isDirectory && entry.name.endsWith(".map", ignoreCase = true)) {
                        FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                        input.closeEntry()
                        break
                    }
                    input.closeEntry()
                    entry = input.nextEntry
                }
            }
            if (tempFile.length() <= MIN_FILE_SIZE) {
                tempFile.delete()
                return false
            }
            // The old target is removed before the rename so it can take that name.
            if (targetFile.exists()) targetFile.delete()
            tempFile.renameTo(targetFile).also {
                if (it) zipFile.delete()
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun offlineMapsDir(context: Context): File {
        return File(context.getExternalFilesDir(null), "offline-maps")
    }

    private fun mapFile(context: Context): File {
        return File(offlineMapsDir(context), MAP_FILE)
    }

    private fun zipFile(context: Context): File {
        return File(offlineMapsDir(context), ZIP_FILE)
    }

    private fun computeMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 32 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

}
