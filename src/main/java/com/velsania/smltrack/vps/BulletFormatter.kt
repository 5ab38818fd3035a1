/*
 * Prefixes text with a bullet and space, so "Hi" becomes "• Hi".
 */
package com.velsania.smltrack.vps

private object BulletFormatter : (String) -> CharSequence {
    fun formatBullet(text: String): CharSequence = "• $text"

    override fun invoke(text: String): CharSequence = formatBullet(text)
}
