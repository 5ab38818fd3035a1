/*
 * The app font's resource id, loaded by ViewFactory.createTypeface for every text it builds.
 */
package res

import com.velsania.smltrack.R

object Fonts {
    val main = R.font.main
}
