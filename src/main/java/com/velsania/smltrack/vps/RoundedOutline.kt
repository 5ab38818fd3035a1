/*
 * Clips a view to a rectangle matching its current size, with corners of the given radius.
 */
package com.velsania.smltrack.vps

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundedOutline(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
