/*
 * Opens a URL in a Custom Tab that shows the page title, falling back to a plain ACTION_VIEW
 * intent if the tab launch throws.
 */
package com.velsania.aplikasi.vps

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

object BrowserLauncher {
  fun openUrl(context: Context, url: String) {
    val uri = Uri.parse(url)
    try {
      CustomTabsIntent.Builder()
        .setShowTitle(true)
        .build()
        .launchUrl(context, uri)
    } catch (_: Exception) {
      context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
  }
}
