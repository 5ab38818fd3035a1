/*
 * Function object that turns one line into a bullet item; invoking it just delegates to
 * formatBullet.
 */
package com.velsania.smltrack.vps

private object BulletListFormatter : (String) -> CharSequence {
    /** Format a single line as a bullet item: "• item" */
    fun formatBullet(text: String): CharSequence = "• $text"

    override fun invoke(text: String): CharSequence = formatBullet(text)
}
