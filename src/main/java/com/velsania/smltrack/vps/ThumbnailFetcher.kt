/*
 * Shows each key's thumbnail in its paired ImageView, in list order, using the fragment's
 * thumbCache or, on a cache miss, bytes that are downloaded and decoded.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.velsania.aplikasi.vps.VpsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun fetchThumbnails(items: List<Pair<String, ImageView>>, f: ReportFormFragment, ctx: Context) {
    for ((key, view) in items) {
        var bmp = f.thumbCache[key]
        if (bmp == null) {
            // Errors other than CancellationException turn into null, while cancellation is
            // rethrown so the coroutine can stop.
            bmp = try {
                val thumb = VpsApi(ctx).getBytes("/v1/field-reports/file?id=" + Uri.encode(key) + "&thumb=1", 120 * 1024)
                // Only a decoded, non-null bitmap is stored, so keys that failed are fetched again
                // on later calls.
                withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(thumb, 0, thumb.size) }?.also { f.thumbCache.put(key, it) }
            } catch (e: Exception) { if (e is CancellationException) throw e; null }
            if (bmp == null) continue
        }
        if (!f.isAdded) return
        view.setImageBitmap(bmp)
    }
}
