/*
 * Colour resource ids for the settings and work-area screens: green for live and active, amber
 * for waiting, muted and primary text. Values are R.color ids shared with res.ColorRes.
 */
package theme

import com.velsania.smltrack.R

object AppColors {
    val amber = R.color.amber
    val green = R.color.accent
    val textMuted = R.color.text_muted
    val textPrimary = R.color.text_primary
}
