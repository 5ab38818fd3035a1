/*
 * Drawable ids for the views built in code: card, panel and surface backgrounds, badge tones,
 * icon circles, and the icons for navigation, empty states and reports.
 */
package com.velsania.smltrack.vps

import com.velsania.smltrack.R

object Drawables {
    val EMPTY_ICON = R.drawable.ic_empty
    val NAV_NEXT = R.drawable.ic_chevron_right
    val NAV_PREV = R.drawable.ic_chevron_left
    val ROUNDED_ROW_BG = R.drawable.bg_row
    val badgeAmber = R.drawable.bg_badge_amber
    val badgeGray = R.drawable.bg_badge_gray
    val badgeGreen = R.drawable.bg_badge_green
    val badgeOnDark = R.drawable.bg_badge_on_dark
    val card = R.drawable.bg_card
    val chevron = R.drawable.ic_chevron_right
    val iconCircle = R.drawable.bg_circle_green
    val iconCircleHighlight = R.drawable.bg_circle_red
    val iconReport = R.drawable.ic_report
    val panel = R.drawable.bg_panel
    val surface = R.drawable.bg_surface
    val thumbBackground = R.drawable.bg_thumb
}
