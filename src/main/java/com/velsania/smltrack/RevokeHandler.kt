/*
 * Implements the (Context) -> Unit function type as a singleton, so it can be passed straight to
 * VpsApi.onRevoked; tracking stops before the account screen opens.
 */
package com.velsania.smltrack

import android.content.Context
import com.velsania.smltrack.vps.VpsSessionHelper
import com.velsania.smltrack.vps.VpsTracking

// Callback pencabutan sesi VPS (dipasang dari SmlTrackApplication): hentikan pelacakan
// lalu buka halaman akun.
internal object RevokeHandler : (Context) -> Unit {
    override fun invoke(ctx: Context) {
        VpsTracking.stop(ctx, false)
        VpsSessionHelper.openAccountActivity(ctx)
    }
}
