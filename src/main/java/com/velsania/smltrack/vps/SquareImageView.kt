/*
 * An ImageView whose height follows its width, used for the square tiles of the report image grid.
 */
package com.velsania.smltrack.vps

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

class SquareImageView(context: Context) : AppCompatImageView(context) {
    override fun onMeasure(widthSpec: Int, heightSpec: Int) = super.onMeasure(widthSpec, widthSpec)
}
