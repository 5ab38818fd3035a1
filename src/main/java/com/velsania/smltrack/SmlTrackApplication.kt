/*
 * Runs one-time setup when the application starts: both network clients are initialized before
 * periodic notices are scheduled and before the revoke handler is registered with VpsApi.
 */
package com.velsania.smltrack

import android.app.Application
import androidx.work.Configuration
import com.velsania.aplikasi.vps.VpsApi
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.network.RetrofitClient
import com.velsania.smltrack.vps.NoticeManager

/**
 * Initializes the network clients and the VPS revoke callback at app start. WorkManager starts on
 * demand from the configuration given here.
 */
class SmlTrackApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        BackendClient.initialize(this)
        RetrofitClient.initialize(this)
        NoticeManager.schedulePeriodicNotices(this)
        VpsApi.onRevoked = RevokeHandler
    }
}
