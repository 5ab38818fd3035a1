/*
 * Wipes what this phone keeps of the signed-in account after the account is deleted on the
 * server: the profile photos held in memory and stored under files/avatar and cache/avatar.
 * The session itself is cleared by VpsSessionHelper.logout.
 */
package com.velsania.smltrack.vps

import android.content.Context
import java.io.File

object LocalAccountData {
    /** Clears the avatar caches in memory and on disk. */
    fun clear(context: Context) {
        AvatarCache.clear()
        File(context.filesDir, "avatar").deleteRecursively()
        File(context.cacheDir, "avatar").deleteRecursively()
    }
}
