/*
 * The raw sound resource id that message notifications play, as an android.resource:// URI.
 */
package res

import com.velsania.smltrack.R

object SoundRes {
    val ringtone = R.raw.ringtone
}
