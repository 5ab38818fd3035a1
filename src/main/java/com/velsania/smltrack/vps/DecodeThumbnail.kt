/*
 * Decodes an attachment's preview bitmap from its stored thumbnail, or else its main file. Any
 * read or decode failure gives null.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun ReportFormFragment.decodeThumbnail(context: Context, attachment: ReportAttachmentStore.Picked): Bitmap? =
    runCatching {
        val bytes = ReportAttachmentStore.readStoredFile(context, attachment.thumb ?: attachment.file)
        val options = BitmapFactory.Options().apply {
            // Without a stored thumbnail the full file is decoded at reduced size.
            if (attachment.thumb == null) {
                // A sample size of 4 turns a 4000×3000 image into 1000×750.
                inSampleSize = 4
            }
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }.getOrNull()
