/*
 * Shows each key's thumbnail in its ImageView as a drawable built from the bitmap, which comes
 * from the fragment's thumbCache or from downloaded and decoded bytes. A view is made visible only
 * once its image is set, so items that fail leave their view's visibility unchanged.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.velsania.aplikasi.vps.VpsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun loadRoundedThumbnails(items: List<Pair<String, ImageView>>, f: ReportFormFragment, ctx: Context) {
    for ((key, view) in items) {
        var bmp = f.thumbCache[key]
        if (bmp == null) {
            // CancellationException is rethrown, and any other failure becomes null and skips the
            // item.
            bmp = try {
                val thumb = VpsApi(ctx).getBytes("/v1/field-reports/file?id=" + Uri.encode(key) + "&thumb=1", 120 * 1024)
                withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(thumb, 0, thumb.size) }?.also { f.thumbCache.put(key, it) }
            } catch (e: Exception) { if (e is CancellationException) throw e; null }
            if (bmp == null) continue
        }
        // This is checked after the suspending fetch, and a dead fragment ends the loop.
        if (!f.isAdded) return
        val rounded = RoundedBitmapDrawableFactory.create(f.resources, bmp)
        rounded.isCircular = true
        view.setImageDrawable(rounded)
        view.visibility = View.VISIBLE
    }
}
