/*
 * VpsApi's own checks that run before any connection opens, and the user texts of VpsException.
 */
package com.velsania.aplikasi.vps

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VpsApiTest {
    private val api = VpsApi(RuntimeEnvironment.getApplication())

    /**
     * When the block returns normally, fail throws an AssertionError, which this catch does not
     * take, so the test fails; the empty string only gives the try expression its String type.
     */
    private fun codeOf(block: suspend () -> Unit): String = try {
        runBlocking { block() }
        fail("expected a VpsException"); ""
    } catch (e: VpsException) {
        e.code
    }

    @Test
    fun refusesPathsOutsideV1AndBodiesOverTheLimit() {
        // An absolute URL and a protocol-relative path are both refused before any connection
        // opens.
        assertEquals("INVALID_API_PATH", codeOf { api.get("https://evil.example/v1/me") })
        assertEquals("INVALID_API_PATH", codeOf { api.get("//evil.example/v1/me") })
        // A path with a dot-dot segment is refused as well, even though it starts with /v1/.
        assertEquals("INVALID_API_PATH", codeOf { api.post("/v1/a/../b", JSONObject(), authenticated = false) })
        val big = JSONObject().put("text", "x".repeat(40_000))
        // A 40,000-character text field is enough to go over the body limit.
        assertEquals("BODY_TOO_LARGE", codeOf { api.post("/v1/reports", big, authenticated = false) })
        // An authenticated post whose key is only five characters long is refused before it is
        // sent.
        assertEquals("IDEMPOTENCY_KEY_REQUIRED", codeOf { api.post("/v1/reports", JSONObject(), key = "short") })
    }

    @Test
    fun userMessageKnowsCodesAndFallsBackOnStatus() {
        assertEquals("Email atau kata sandi belum cocok.", VpsException("INVALID_LOGIN", 401).userMessage())
        // An unknown code with status 503 gets a text chosen by the status instead of by the code.
        assertEquals(
            "Server belum dapat menyelesaikan permintaan. Periksa status sebelum mencoba lagi.",
            VpsException("SOMETHING_NEW", 503).userMessage()
        )
        // With no status either, the general text is used.
        assertEquals("Permintaan belum berhasil. Periksa data Anda dan coba lagi.", VpsException("SOMETHING_NEW").userMessage())
    }
}
