/*
 * A round profile picture of a fixed size: the photo when one is set, else the name's initial on
 * a soft accent circle. setName and setPhoto may be called in any order and again later.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Outline
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import res.ColorRes

class AvatarView(context: Context, sizeDp: Int) : FrameLayout(context) {
    private val initial = ViewFactory.createTextView(
        context, "?", size = sizeDp * 0.4f, weight = 800, colorRes = ColorRes.accent
    ).apply { gravity = Gravity.CENTER }

    private val photo = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = View.GONE
    }

    init {
        setBackgroundResource(Drawables.iconCircle)
        // Clips the photo to the circle.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        clipToOutline = true
        addView(initial, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(photo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val px = ViewFactory.dpToPx(context, sizeDp)
        minimumWidth = px
        minimumHeight = px
    }

    /** Shows the first letter of [name] ("?" when blank) and names the view for screen readers. */
    fun setName(name: String?) {
        initial.text = ViewFactory.initialOf(name)
        contentDescription = if (name.isNullOrBlank()) "Foto profil" else "Foto profil $name"
    }

    /** Shows [bitmap], or the initial again when it is null. */
    fun setPhoto(bitmap: Bitmap?) {
        photo.setImageBitmap(bitmap)
        photo.visibility = if (bitmap == null) View.GONE else View.VISIBLE
        initial.visibility = if (bitmap == null) View.VISIBLE else View.GONE
    }
}
