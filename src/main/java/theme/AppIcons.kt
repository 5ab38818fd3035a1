/*
 * Drawable ids for the settings and work-area screens: the action icons (tinted by
 * ViewFactory.createIcon) and the coloured circles behind a site's pin, one per freshness.
 */
package theme

import com.velsania.smltrack.R

object AppIcons {
    val amberCircle = R.drawable.bg_circle_amber
    val building = R.drawable.ic_building
    val calendar = R.drawable.ic_calendar
    val camera = R.drawable.ic_camera
    val chevronRight = R.drawable.ic_chevron_right
    val cloud = R.drawable.ic_cloud
    val document = R.drawable.ic_document
    val exit = R.drawable.ic_exit
    val gps = R.drawable.ic_gps
    val greenCircle = R.drawable.bg_circle_green
    val greyCircle = R.drawable.bg_circle_grey
    val info = R.drawable.ic_info
    val map = R.drawable.ic_map
    val pin = R.drawable.ic_pin
    val swap = R.drawable.ic_swap
    val warning = R.drawable.ic_warning
}
