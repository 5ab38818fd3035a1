/*
 * Drawable ids for the messages screen and the GPS readiness screen: the card and primary button
 * backgrounds and the small notification icon.
 */
package res

import com.velsania.smltrack.R

object AppDrawables {
    val cardBackground = R.drawable.bg_card
    val notification = R.drawable.ic_notification
    val primaryButtonBackground = R.drawable.bg_button_primary
}
