/*
 * The app's colour resource ids in one place, under the names the screens use: camelCase for the
 * shared view helpers and messages, UPPER_CASE for the attendance screen. Each value is an R.color
 * id, resolved by the caller (ViewFactory.resolveColor or Context.getColor).
 */
package res

import com.velsania.smltrack.R

object ColorRes {
    val accent = R.color.accent
    val accentSoft = R.color.accent_soft
    val amber = R.color.amber
    val background = R.color.screen_background
    val bubbleMine = R.color.bubble_mine
    val bubbleOther = R.color.bubble_other
    val buttonInactiveText = R.color.button_inactive_text
    val buttonSecondary = R.color.accent_soft
    val cardOther = R.color.bubble_other
    val danger = R.color.danger
    val divider = R.color.divider
    val errorText = R.color.error_text
    val highlight = R.color.danger
    val labelColor = R.color.text_secondary
    val mutedOther = R.color.muted_other
    val mutedSelf = R.color.muted_self
    val onButtonSecondary = R.color.accent_text
    val primary = R.color.accent
    val screenBackground = R.color.screen_background
    val secondaryButtonText = R.color.accent_text
    val statusOffline = R.color.status_offline
    val statusOnline = R.color.status_online
    val textOnDarkMuted = R.color.text_on_dark_muted
    val textPrimary = R.color.text_primary
    val textSecondary = R.color.text_secondary
    val textSelf = R.color.white
    val white = R.color.white

    val ACCENT = R.color.accent
    val ACCENT_TEXT = R.color.accent_text
    val DANGER = R.color.danger
    val NEUTRAL_TRACK = R.color.neutral_track
    val ON_DARK = R.color.white
    val RUNNING_DOT = R.color.running_dot
    val SURFACE = R.color.surface
    val TEXT_MUTED = R.color.text_muted
    val TEXT_SECONDARY = R.color.text_secondary
}
