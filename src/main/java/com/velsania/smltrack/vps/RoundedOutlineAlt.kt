/*
 * Gives a view a rounded-rectangle outline covering its full width and height, using a fixed
 * corner radius.
 */
package com.velsania.smltrack.vps

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundedOutlineAlt(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
