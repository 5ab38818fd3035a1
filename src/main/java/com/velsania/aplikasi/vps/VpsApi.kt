/*
 * Sends JSON requests and byte downloads to one fixed HTTPS host, adding the bearer token and
 * optional organization header taken from VpsSessionStore. Both get and post go through request,
 * which checks the path, key and body size, reads a size-capped response, and returns the whole
 * JSON object only when it has a data field. getBytes repeats the same steps for raw bytes. A 401
 * with code UNAUTHENTICATED is checked again through confirmedRevoke before the stored token is
 * cleared and onRevoked runs, and every failure leaves as a VpsException.
 */
package com.velsania.aplikasi.vps

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Bounded HTTPS JSON API client. */
class VpsApi(context: Context) {

    /**
     * Shared by every instance. When set, the hook runs on the IO dispatcher inside the request
     * that saw the revocation, and it receives the application context.
     */
    companion object {
        /** Called only after server revocation was confirmed locally. */
        var onRevoked: ((Context) -> Unit)? = null
    }

    /**
     * The application context is kept so that the revocation hook never gets the possibly
     * shorter-lived context passed to the constructor.
     */
    private val appContext = context.applicationContext
    private val session = VpsSessionStore(context)

    /**
     * Always authenticated, with no body and no idempotency key.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun get(path: String): JSONObject = request("GET", path, null, null, true)

    /**
     * With authenticated = false no credentials are needed and no Authorization header is sent.
     * maxRequestBytes limits the UTF-8 encoded body, not the response.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun post(
        path: String,
        body: JSONObject?,
        key: String? = null,
        authenticated: Boolean = true,
        maxRequestBytes: Int = VpsProtocol.MAX_REQUEST_BYTES
    ): JSONObject = request("POST", path, body, key, authenticated, maxRequestBytes)

    /**
     * Requires a session. Unlike request, it sends no Accept or Content-Type header, and it
     * returns the body bytes without parsing them. The default cap is 600 * 1024 = 614400 bytes.
     */
    suspend fun getBytes(path: String, maxBytes: Int = 600 * 1024): ByteArray = withContext(Dispatchers.IO) {
        val checkedPath = try { VpsProtocol.path(path) } catch (_: Exception) { throw VpsException("INVALID_API_PATH") }
        // The credentials are read once. This one snapshot supplies the headers, the revocation
        // check and the final comparison.
        val authenticatedSession = session.credentials()
            ?: throw VpsException("UNAUTHENTICATED", 401)
        val connection = (URL("https://api.service.example" + checkedPath).openConnection() as HttpsURLConnection)
        try {
            // Redirects are off, so a 3xx comes back as a status and is rejected below instead of
            // being followed with the bearer header attached.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "Aplikasi-Android-VPS/1")
            connection.setRequestProperty("Authorization", "Bearer ${authenticatedSession.token}")
            authenticatedSession.orgId?.let { connection.setRequestProperty("X-Organization-Id", it) }
            val status = connection.responseCode
            if (status in 300..399) throw VpsException("REDIRECT_NOT_ALLOWED", status)
            // errorStream can be null. In that case the ?.use block is skipped and the body stays
            // empty.
            val responseStream = if (status in 200..299) connection.inputStream else connection.errorStream
            val rawBody = ByteArrayOutputStream()
            responseStream?.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The check runs before the write, so a chunk that would overflow is refused
                    // whole. For example, with 610000 bytes buffered and 8192 more read, 618192 >
                    // 614400 and the download fails.
                    if (rawBody.size() + count > maxBytes) throw VpsException("RESPONSE_TOO_LARGE", status)
                    rawBody.write(buffer, 0, count)
                }
            }
            val body = rawBody.toByteArray()
            if (status !in 200..299) {
                var code = "UNEXPECTED_RESPONSE"
                // If an error body is not JSON or has no error.code, the code stays
                // UNEXPECTED_RESPONSE.
                try {
                    code = VpsProtocol.safeCode(
                        JSONObject(rawBody.toString("UTF-8"))
                            .optJSONObject("error")?.optString("code", "UNEXPECTED_RESPONSE") ?: "UNEXPECTED_RESPONSE"
                    )
                } catch (_: Exception) {
                }
                if (status == 401 && code == "UNAUTHENTICATED") {
                    // If the server's own /v1/me check does not confirm the revocation, the token
                    // is kept and the caller sees 503 instead of being logged out.
                    if (!confirmedRevoke(authenticatedSession)) {
                        throw VpsException("SERVICE_UNAVAILABLE", 503)
                    }
                    // Only the token used for this call is cleared, so a token stored in the
                    // meantime survives. The hook runs only if no token is left.
                    session.clearIfToken(authenticatedSession.token)
                    if (session.getAccessToken().isNullOrBlank()) {
                        onRevoked?.invoke(appContext)
                    }
                }
                throw VpsException(code, status)
            }
            // If the stored credentials no longer equal the snapshot, the result belongs to an
            // older session and is dropped.
            if (session.credentials() != authenticatedSession) {
                throw VpsException("SESSION_CHANGED")
            }
            body
        } catch (error: VpsException) {
            throw error
        } catch (error: SSLException) {
            throw VpsException("CONNECTION_SECURITY")
        } catch (error: IOException) {
            throw VpsException("NETWORK_ERROR")
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        key: String?,
        authenticated: Boolean,
        maxRequestBytes: Int = VpsProtocol.MAX_REQUEST_BYTES
    ): JSONObject = withContext(Dispatchers.IO) {
        val checkedPath = try { VpsProtocol.path(path) } catch (_: Exception) { throw VpsException("INVALID_API_PATH") }
        // The key is checked only when one is given. A null key simply sends no Idempotency-Key
        // header.
        if (key != null && !VpsProtocol.validKey(key)) throw VpsException("IDEMPOTENCY_KEY_REQUIRED")

        val authenticatedSession = if (authenticated) {
            session.credentials() ?: throw VpsException("UNAUTHENTICATED", 401)
        } else null
        // The body is encoded once and its size is checked before any connection opens. At the
        // default limit, 32769 bytes fails with 413.
        val encodedBody = body?.toString()?.toByteArray(Charsets.UTF_8)
        if (encodedBody != null && encodedBody.size > maxRequestBytes) {
            throw VpsException("BODY_TOO_LARGE", 413)
        }

        val connection = (URL("https://api.service.example" + checkedPath).openConnection() as HttpsURLConnection)
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = method
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("User-Agent", "Aplikasi-Android-VPS/1")
            if (authenticatedSession != null) {
                connection.setRequestProperty("Authorization", "Bearer ${authenticatedSession.token}")
                authenticatedSession.orgId?.let { connection.setRequestProperty("X-Organization-Id", it) }
            }
            key?.let { connection.setRequestProperty("Idempotency-Key", it) }
            if (encodedBody != null) {
                connection.doOutput = true
                // The fixed length matches the encoded byte count, so the body is streamed without
                // chunking.
                connection.setFixedLengthStreamingMode(encodedBody.size)
                connection.outputStream.use { it.write(encodedBody) }
            }

            val status = connection.responseCode
            if (status in 300..399) throw VpsException("REDIRECT_NOT_ALLOWED", status)
            val responseStream = if (status in 200..299) connection.inputStream else connection.errorStream
            val rawBody = ByteArrayOutputStream()
            responseStream?.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The response cap is a fixed 2 MiB, whatever maxRequestBytes is.
                    if (rawBody.size() + count > VpsProtocol.MAX_RESPONSE_BYTES) {
                        throw VpsException("RESPONSE_TOO_LARGE", status)
                    }
                    rawBody.write(buffer, 0, count)
                }
            }

            // Parsing happens before the status check, so a non-JSON error body, even on a 401,
            // ends as UNEXPECTED_RESPONSE and never triggers the revocation check.
            val json = try {
                JSONObject(rawBody.toString("UTF-8"))
            } catch (_: Exception) {
                throw VpsException("UNEXPECTED_RESPONSE", status)
            }
            if (status !in 200..299) {
                val error = json.optJSONObject("error")
                val code = VpsProtocol.safeCode(
                    error?.optString("code", "UNEXPECTED_RESPONSE") ?: "UNEXPECTED_RESPONSE"
                )
                // The requestId is kept only if it is 1 to 100 letters, digits, underscores or
                // hyphens. Otherwise it becomes null.
                val safeRequestId = error?.optString("requestId", "")
                    ?.takeIf { Regex("[A-Za-z0-9_-]{1,100}").matches(it) }
                // Unauthenticated calls hold no token, so a 401 for them is only reported.
                if (status == 401 && code == "UNAUTHENTICATED" && authenticatedSession != null) {
                    if (!confirmedRevoke(authenticatedSession)) {
                        throw VpsException("SERVICE_UNAVAILABLE", 503, safeRequestId)
                    }
                    session.clearIfToken(authenticatedSession.token)
                    if (session.getAccessToken().isNullOrBlank()) {
                        onRevoked?.invoke(appContext)
                    }
                }
                throw VpsException(code, status, safeRequestId)
            }
            // A 2xx reply without a data field is treated as malformed.
            if (!json.has("data")) throw VpsException("UNEXPECTED_RESPONSE", status)
            if (authenticatedSession != null && session.credentials() != authenticatedSession) {
                throw VpsException("SESSION_CHANGED")
            }
            json
        } catch (error: VpsException) {
            throw error
        } catch (error: SSLException) {
            throw VpsException("CONNECTION_SECURITY")
        } catch (error: IOException) {
            // POST failures become NETWORK_UNCERTAIN and others NETWORK_ERROR. This lets callers
            // tell a write that may have been applied from a failed read.
            throw VpsException(if (method == "POST") "NETWORK_UNCERTAIN" else "NETWORK_ERROR")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Runs on the caller's IO thread with shorter timeouts. It returns true only when /v1/me also
     * answers 401 with error code UNAUTHENTICATED and revoked not set to false. Any other status,
     * a missing or non-JSON body, or any exception gives false.
     */
    private fun confirmedRevoke(credentials: VpsSessionStore.Credentials): Boolean {
        val url = URL("https://api.service.example" + "/v1/me")
        val connection = (url.openConnection() as HttpsURLConnection)
        return try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Aplikasi-Android-VPS/1")
            connection.setRequestProperty("Authorization", "Bearer ${credentials.token}")
            credentials.orgId?.let { connection.setRequestProperty("X-Organization-Id", it) }
            val status = connection.responseCode
            // This range holds only 401, so every other status means the revocation is not
            // confirmed.
            if (status !in 401..401) return false
            val error = connection.errorStream?.bufferedReader()?.use { it.readText() }
                ?.let { JSONObject(it).optJSONObject("error") } ?: return false
            // A missing revoked field counts as true.
            error.optString("code") == "UNAUTHENTICATED" && error.optBoolean("revoked", true)
        } catch (_: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }
}
