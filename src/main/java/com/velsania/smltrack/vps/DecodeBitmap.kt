/*
 * Decodes a whole byte array into a bitmap at full resolution; bytes that cannot be decoded give
 * null.
 */
package com.velsania.smltrack.vps

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeBitmap(bytes: ByteArray): Bitmap? {
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
