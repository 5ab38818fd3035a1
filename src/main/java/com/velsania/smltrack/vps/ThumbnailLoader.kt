/*
 * Sets each ImageView to the thumbnail for its key, taken from the fragment's thumbCache or
 * downloaded and decoded, handling the items one by one in list order.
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

internal suspend fun loadThumbnails(items: List<Pair<String, ImageView>>, f: ReportFormFragment, ctx: Context) {
    for ((key, view) in items) {
        var bmp = f.thumbCache[key]
        if (bmp == null) {
            // Failures give null and skip the item, but CancellationException is rethrown so that
            // cancellation still propagates.
            bmp = try {
                val thumb = VpsApi(ctx).getBytes("/v1/field-reports/file?id=" + Uri.encode(key) + "&thumb=1", 120 * 1024)
                withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(thumb, 0, thumb.size) }?.also { f.thumbCache.put(key, it) }
            } catch (e: Exception) { if (e is CancellationException) throw e; null }
            if (bmp == null) continue
        }
        // This check stops the whole loop, not just the current item.
        if (!f.isAdded) return
        view.setImageBitmap(bmp)
    }
}
