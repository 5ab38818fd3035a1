/*
 * Keeps the layout square by measuring with the width spec for both dimensions, so height always
 * follows width.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.widget.FrameLayout

class SquareFrameLayout(context: Context) : FrameLayout(context) {
    override fun onMeasure(widthSpec: Int, heightSpec: Int) = super.onMeasure(widthSpec, widthSpec)
}
