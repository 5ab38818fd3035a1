/*
 * JUnit rule for tests that talk to the app's outside hosts: starts stubs/server.py once per test
 * JVM (or uses one already listening on port 443, e.g. started by hand), stops the one it started
 * at JVM exit, puts the server's state back to stubs/seed.json before each test, and installs the
 * device stand-ins from stubs/java (AndroidKeyStore for VpsSessionStore, the platform's https handler,
 * the face model for FaceVerifier) and, as a device's system does at the app's start, creates the
 * manifest's FirebaseInitProvider (Robolectric creates a provider only when it is queried), with a
 * fresh FirebaseApp for each test's app. The surefire argLine points the JVM at
 * stubs/hosts and stubs/truststore.p12, so the app's own URLs reach it.
 */
package com.velsania.stubs

import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.velsania.smltrack.vps.FaceVerifier
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

class StubServer : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStub.install()
        DeviceUrlHandlers.install()
        FaceVerifier.model = FaceModelStub()
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.velsania.smltrack.firebaseinitprovider")
        start()
        reset()
    }

    companion object {
        private val log = File("target/stub-server.log")

        private fun listening(): Boolean = try {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }
            true
        } catch (_: Exception) {
            false
        }

        @Synchronized
        fun start() {
            if (listening()) return
            log.parentFile.mkdirs()
            val process = ProcessBuilder("python3", "stubs/server.py")
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val deadline = System.currentTimeMillis() + 15_000
            while (!listening()) {
                check(process.isAlive && System.currentTimeMillis() < deadline) {
                    "stubs/server.py did not start: " + log.readText()
                }
                Thread.sleep(100)
            }
        }

        /** Puts the server's state back to the seed. */
        fun reset() {
            hook("reset", "")
        }

        /** Calls the server's test hook `/__stub/[path]`: a POST of [body] when given, else a GET; gives the answer. */
        fun hook(path: String, body: String? = null): String {
            val connection = URL("https://localhost/__stub/$path").openConnection() as HttpsURLConnection
            try {
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                check(connection.responseCode == 200) { "stub $path answered ${connection.responseCode}" }
                return connection.inputStream.bufferedReader().readText()
            } finally {
                connection.disconnect()
            }
        }
    }
}
