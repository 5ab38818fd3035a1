/*
 * Runs the login screen, which takes a username, a password and a server URL and stores a session
 * on success. onCreate returns before inflating anything when EmulatorSecurityChecker.isEmulator
 * is true, and it jumps to MainActivity when a session already exists. attemptLogin validates the
 * input, saves the URL and reloads BackendClient, hashes the password locally, then posts
 * ClientLoginRequest on the IO dispatcher. On an "ok" reply it writes the token, username and
 * display name into SessionManager. Only the hash goes into the request, never the plain password.
 */
package com.velsania.smltrack.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velsania.smltrack.databinding.ActivityLoginBinding
import com.velsania.smltrack.model.ClientLoginRequest
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.network.ClientServerUrl
import com.velsania.smltrack.util.SessionManager
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import security.EmulatorSecurityChecker

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves binding unset and no listener attached, so attemptLogin can never
        // run on this path.
        if (EmulatorSecurityChecker.isEmulator(this)) {
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        session = SessionManager(this)
        if (session.isLoggedIn()) {
            openMainActivity()
            return
        }
        binding.serverUrlInput.setText(ClientServerUrl.webAppUrl(this))

        binding.loginButton.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        // The username is trimmed but the password is not, so spaces around the password still
        // change the hash.
        val username = binding.usernameInput.text?.toString()?.trim().orEmpty()
        val password = binding.passwordInput.text?.toString().orEmpty()

        if (username.isEmpty() || password.isEmpty()) {
            showError("Username dan password wajib diisi")
            return
        }
        // The URL is saved and the client reloaded before the request, so the login goes to the
        // address just entered; a rejected URL stops here with its own error.
        if (!saveServerUrl()) return

        setLoading(true)
        hideError()

        val passwordHash = hashPassword(password)
        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    BackendClient.api.login(ClientLoginRequest("isi_kunci_legacy_Anda", username = username, passwordHash = passwordHash))
                }
                val body = res.body()
                // Here status must equal "ok" exactly, with case counting.
                if (res.isSuccessful && body != null && body.status == "ok") {
                    // simpan "token" sebagai penanda sesi
                    session.token = "client-session-$username"
                    session.username = username
                    // The display name falls back to the username when the server sends a null
                    // name or one that is blank after trimming.
                    session.personName = body.name?.trim().takeIf { !it.isNullOrEmpty() } ?: username
                    openMainActivity()
                } else {
                    showError(body?.message ?: "Login gagal. Periksa username, password, dan URL server.")
                }
            } catch (e: Exception) {
                showError("Tidak bisa terhubung ke server: ${e.message}")
            } finally {
                // Runs on success as well, resetting the progress bar and button even though
                // openMainActivity has already called finish.
                setLoading(false)
            }
        }
    }

    // SHA-256 (hex) dari: paruh kedua + password + paruh pertama
    private fun hashPassword(password: String): String {
        // n is half the length rounded up; for "abcde", n=3, a="abc", b="de", so m="deabcdeabc".
        // Leading whitespace is stripped from both halves but kept in the middle copy.
        val n = (password.length + 1) / 2
        val a = password.substring(0, n)
        val b = password.substring(n)
        val m = b.trimStart() + password + a.trimStart()
        val digest = MessageDigest.getInstance("SHA-256").digest(m.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * The intent carries no flags; finish removes login from the back stack.
     */
    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.loginButton.isEnabled = !loading
    }

    private fun showError(message: String) {
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }

    private fun hideError() {
        binding.errorText.visibility = View.GONE
    }

    private fun saveServerUrl(): Boolean {
        val url = binding.serverUrlInput.text?.toString().orEmpty()
        // save reports whether the URL was accepted; a rejection shows the required prefix, and
        // BackendClient is reloaded only after a successful save.
        val saved = ClientServerUrl.save(this, url)
        if (!saved) {
            showError("Gunakan URL Web App Apps Script yang diawali https://script.google.com/macros/s/")
        } else {
            BackendClient.reload()
        }
        return saved
    }
}
