/*
 * The admin's Monitor: the company's web monitor (UrlRouter.buildMonitorUrl) in a WebView, with the
 * session handed over in the URL fragment, which requests don't send. Every link the page follows
 * goes through UrlRouter.classifyUrl: monitor pages stay here, other https pages open in the
 * browser, the smlapp:// commands go back to the tracker, sign out, reload or switch the company,
 * and anything else is blocked.
 */
package com.velsania.smltrack.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velsania.aplikasi.vps.BrowserLauncher
import com.velsania.aplikasi.vps.UrlRouter
import com.velsania.aplikasi.vps.UrlRouter.UrlRoute
import com.velsania.aplikasi.vps.VpsSessionStore
import com.velsania.smltrack.vps.VpsSessionHelper
import kotlinx.coroutines.launch

class MonitorWebActivity : AppCompatActivity() {
    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = try {
            UrlRouter.buildMonitorUrl(VpsSessionStore(this).accessToken.orEmpty())
        } catch (_: Exception) {
            Toast.makeText(this, "Sesi berakhir. Silakan masuk kembali.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    route(request.url.toString())
            }
        }
        setContentView(web)
        web.loadUrl(url)
    }

    /** Acts on a link the page follows; true when the WebView must not load it itself. */
    private fun route(url: String): Boolean = when (UrlRouter.classifyUrl(url)) {
        UrlRoute.IN_APP -> false
        UrlRoute.BROWSER_WITH_SESSION, UrlRoute.EXTERNAL -> { BrowserLauncher.openUrl(this, url); true }
        UrlRoute.TRACKER -> { finish(); true }
        UrlRoute.LOGOUT -> { lifecycleScope.launch { VpsSessionHelper.logout(this@MonitorWebActivity) }; true }
        UrlRoute.RELOAD -> { web.reload(); true }
        UrlRoute.SWITCH -> { VpsSessionHelper.pickOrganization(this); true }
        UrlRoute.BLOCKED -> true
    }

    override fun onBackPressed() {
        if (::web.isInitialized && web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
