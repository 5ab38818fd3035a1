/*
 * Draws one rounded, slanted bar that fills the view's full height and has a two-colour fill;
 * onDraw shifts and skews the canvas, clips it to a rounded rectangle, then paints two plain
 * rectangles inside that clip.
 */
package com.velsania.aplikasi.vps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Bar miring dengan bagian atas hijau dan bagian bawah oranye.
 *
 *  - Lebar bar seperlima tinggi view, sudutnya dibulatkan 40% dari lebar bar.
 *  - skew(-0.2) membuat tepi atas condong ke kanan sehingga bar berbentuk paralelogram.
 */
class SkewedBarView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val barWidth = h * 0.20f
        val corner = barWidth * 0.40f
        canvas.save()
        // The extra 0.20*h offsets the skew, which moves points left by 0.2*y; for example, w=300
        // and h=100 put the top-left at x=150 and the bottom-left at x=130, so at mid-height
        // (y=50) the bar runs from 140 to 160 and is centred at 150.
        canvas.translate((w - 0.40f * h) / 2f + 0.20f * h, 0f)
        canvas.skew(-0.20f, 0f)
        canvas.clipPath(Path().apply {
            addRoundRect(RectF(0f, 0f, barWidth, h), corner, corner, Path.Direction.CW)
        })
        // Batas kedua warna berada pada 67% tinggi bar.
        val split = h * 0.67f
        paint.color = Color.rgb(0x2B, 0xC9, 0x7C) // hijau
        canvas.drawRect(0f, 0f, barWidth, split, paint)
        paint.color = Color.rgb(0xEF, 0x74, 0x3D) // oranye
        canvas.drawRect(0f, split, barWidth, h, paint)
        canvas.restore()
    }
}
