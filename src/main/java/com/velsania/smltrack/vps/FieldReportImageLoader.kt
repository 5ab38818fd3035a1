/*
 * Fetches a report file's bytes by id, passing 700 * 1024 = 716,800 as the second argument, and
 * decodes them on the Default dispatcher. If the fragment is still ready, it swaps the container's
 * first child for the bitmap. If loading fails, it rewrites that first child's text as an error
 * message instead.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velsania.aplikasi.vps.VpsApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Memuat satu gambar laporan via /v1/field-reports/file ke dalam [imageView].
 */
internal suspend fun FieldReportImageLoader(context: Context, fileId: String, fragment: ReportFormFragment, container: FrameLayout, imageView: ImageView) {
    try {
        val bytes = VpsApi(context).getBytes(
            "/v1/field-reports/file?id=${Uri.encode(fileId)}", 700 * 1024
        )
        val bmp = withContext(Dispatchers.Default) { decodeBitmap(bytes) }
        if (bmp != null && fragment.isAdded) {
            // Both paths assume child 0 is the TextView placeholder and the image view sits after
            // it.
            container.removeViewAt(0)
            imageView.setImageBitmap(bmp)
        }
    } catch (e: Exception) {
        // Rethrowing keeps cancellation from being shown as a load error.
        if (e is CancellationException) throw e
        if (fragment.isAdded) (container.getChildAt(0) as? TextView)?.text = "Gambar belum bisa dimuat."
    }
}
