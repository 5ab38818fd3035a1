/*
 * Sign-in through VpsApi and VpsSessionStore against the stub server: the session saved from
 * /v1/login answers /v1/me, a wrong password is refused, and a token revoked on the server makes
 * VpsApi clear the stored token and call onRevoked.
 */
package com.velsania.aplikasi.vps

import android.app.Application
import android.content.Context
import com.velsania.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpsSignInTest {
    @get:Rule val server = StubServer()

    private val context = RuntimeEnvironment.getApplication()
    private val api = VpsApi(context)
    private val store = VpsSessionStore(context)

    /**
     * onRevoked is shared by every VpsApi, so it is cleared after each test; otherwise this test's
     * lambda would stay in place for the tests that follow.
     */
    @After fun dropHook() { VpsApi.onRevoked = null }

    /**
     * A refused login throws VpsException before saveSession runs, so a wrong password leaves
     * nothing stored.
     */
    private fun signIn(email: String, password: String) = runBlocking {
        val body = JSONObject().put("email", email).put("password", password)
        store.saveSession(api.post("/v1/login", body, authenticated = false).getJSONObject("data"))
    }

    /**
     * The block's code, or "no error" when it does not throw, so a failed assertion shows which of
     * the two happened.
     */
    private fun codeOf(block: suspend () -> Unit): String = try {
        runBlocking { block() }
        "no error"
    } catch (e: VpsException) {
        e.code
    }

    @Test
    fun signedInSessionAnswersMeAndWrongPasswordIsRefused() {
        assertEquals("INVALID_LOGIN", codeOf { signIn("agus@sml.example", "salah-sandi") })
        signIn("agus@sml.example", "agus-admin-2024")
        val orgs = runBlocking { api.get("/v1/me") }.getJSONObject("data").getJSONArray("organizations")
        // Each organization is reduced to an "id:role" pair, and the pairs are compared in the
        // order the server lists them.
        assertEquals(listOf("org-sml:admin", "org-kbr:admin"),
            (0 until orgs.length()).map { orgs.getJSONObject(it).let { o -> o.getString("id") + ":" + o.getString("role") } })
    }

    @Test
    fun revokedTokenClearsTheSessionAndCallsOnRevoked() {
        signIn("rina@sml.example", "rina-staf-2024")
        // Choosing the first organization stores its id, so the test can later show that the
        // choice outlives the revoked token.
        store.selectOrganization(runBlocking { api.get("/v1/me") }.getJSONObject("data").getJSONArray("organizations").getJSONObject(0))
        var revoked: Context? = null
        VpsApi.onRevoked = { revoked = it }
        // Logout revokes the token on the server, but the copy on the phone stays until the next
        // request is refused.
        runBlocking { api.post("/v1/logout", JSONObject()) }
        assertEquals("UNAUTHENTICATED", codeOf { api.get("/v1/sites") })
        // assertSame checks that the hook received the application context itself, not another
        // context.
        assertSame(context, revoked)
        assertNull(store.getAccessToken())
        // Clearing the token leaves the chosen organization in place.
        assertEquals("org-sml", store.getOrgId())
    }
}
