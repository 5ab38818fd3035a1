/*
 * Builds monitor URLs for the app host and sorts any URL into a route the caller acts on.
 * classifyUrl checks in order: the custom scheme commands, https-only without userinfo or an
 * explicit port, the host, the path, and then an exact app=1 query. URLs that cannot be parsed, or
 * that are unknown, are BLOCKED, and other https hosts are EXTERNAL.
 */
package com.velsania.aplikasi.vps

import java.net.URI

object UrlRouter {
  enum class UrlRoute {
    IN_APP,
    BROWSER_WITH_SESSION,
    EXTERNAL,
    TRACKER,
    LOGOUT,
    RELOAD,
    SWITCH,
    BLOCKED,
  }

  fun buildMonitorUrl(code: String): String {
    // require throws IllegalArgumentException unless the code is 32 to 64 URL-safe characters; the
    // code goes in the fragment, which HTTP requests do not send.
    require(Regex("[A-Za-z0-9_-]{32,64}").matches(code))
    return "https://app.example/monitor/?app=1#h=$code"
  }

  fun buildMonitorUrlWithPage(pageName: String?, code: String): String {
    require(Regex("[A-Za-z0-9_-]{32,64}").matches(code))
    // Page names that are not 2 to 20 lowercase letters are dropped: "Home" yields just ?app=1.
    val page = pageName?.takeIf { Regex("[a-z]{2,20}").matches(it) }
    val query = if (page != null) "?app=1&page=$page" else "?app=1"
    return "https://app.example/monitor/$query#h=$code"
  }

  /**
   * Returns the raw, undecoded value of the first page parameter; the result is null if the
   * parameter is absent or the URL does not parse, and "" for a bare "page".
   */
  fun getPage(url: String): String? {
    return runCatching {
      val uri = URI(url)
      uri.rawQuery.orEmpty()
      .split('&')
      .filter { it.isNotEmpty() }
      .map { item ->
        val separator = item.indexOf('=')
        if (separator < 0) item to "" else item.substring(0, separator) to item.substring(separator + 1)
      }
      .firstOrNull { it.first == "page" }
        ?.second
    }.getOrNull()
  }

  fun classifyUrl(url: String): UrlRoute {
    val parsed = try {
      URI(url)
    } catch (_: Exception) {
      return UrlRoute.BLOCKED
    }

    val scheme = parsed.scheme?.lowercase() ?: return UrlRoute.BLOCKED
    if (scheme == "smlapp") {
      return when (parsed.host?.lowercase()) {
        "tracker" -> UrlRoute.TRACKER
        "logout" -> UrlRoute.LOGOUT
        "switch" -> UrlRoute.SWITCH
        "reload" -> UrlRoute.RELOAD
        else -> UrlRoute.BLOCKED
      }
    }
    if (scheme != "https") return UrlRoute.BLOCKED
    // Any userinfo or explicit port, even 443, is blocked.
    if (parsed.userInfo != null || parsed.port != -1) return UrlRoute.BLOCKED

    val host = parsed.host?.lowercase()
    if (host != "app.example") return UrlRoute.EXTERNAL
    val path = parsed.rawPath ?: ""
    // Deeper paths under /monitor/ stay in-app, while "/monitorx" is EXTERNAL.
    if (path != "/monitor" && path != "/monitor/") {
      return if (path.startsWith("/monitor/")) UrlRoute.IN_APP else UrlRoute.EXTERNAL
    }

    val query = parsed.rawQuery ?: ""
    val hasApp = query.split('&').any { item ->
      val separator = item.indexOf('=')
      val key = if (separator < 0) item else item.substring(0, separator)
      val value = if (separator < 0) "" else item.substring(separator + 1)
      key == "app" && value == "1"
    }
    // For the monitor root, "?app=1&page=x" gives IN_APP, while "?app=2" or no query gives
    // BROWSER_WITH_SESSION.
    return if (hasApp) UrlRoute.IN_APP else UrlRoute.BROWSER_WITH_SESSION
  }
}
