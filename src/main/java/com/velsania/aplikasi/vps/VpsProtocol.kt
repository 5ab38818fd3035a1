/*
 * Holds the fixed request limits and the input checks used for server requests: key and token
 * format tests, a user:org scope string, a sanitiser for error codes, and a normaliser that puts
 * every request path under /v1.
 */
package com.velsania.aplikasi.vps

import java.net.URI
import java.util.UUID

object VpsProtocol {
    const val BASE_URL = "https://app.company.example"
    const val MAX_REQUEST_BYTES = 32 * 1024
    const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024

    fun validKey(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{16,100}"))
    fun validToken(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{16,200}"))

    fun scope(userId: String, orgId: String): String {
        require(userId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        require(orgId.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        return "$userId:$orgId"
    }

    /**
     * Example: "NO_OPEN_SESSION" is returned unchanged, while "bad code" becomes
     * UNEXPECTED_RESPONSE.
     */
    fun safeCode(value: String): String =
        value.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{0,95}")) }
            ?: "UNEXPECTED_RESPONSE"

    fun path(value: String): String {
        require(value.startsWith("/") && !value.startsWith("//"))
        // Rejects control characters, space, backslash and fragment markers
        require(value.none { it <= ' ' || it == '\\' || it == '#' })
        // Example: /sites/7 becomes /v1/sites/7. A query such as ?x=1 is accepted, because rawPath
        // leaves it out.
        val candidate = if (value.startsWith("/v1/")) value else "/v1$value"
        val uri = URI(candidate)
        require(uri.scheme == null && uri.host == null && uri.fragment == null)
        require(uri.rawPath.matches(Regex("/v1/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")))
        require(candidate.length <= 2048)
        return candidate
    }

    /**
     * A random UUID string is 36 characters of hex digits and hyphens, so it passes validKey.
     */
    fun newKey(): String = UUID.randomUUID().toString()
}
