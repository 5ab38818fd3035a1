/*
 * Keeps the signed-in session, the chosen organization and per-scope pending operation payloads as
 * one JSON object, encrypted with AES-GCM under an Android Keystore key and written atomically to
 * a no-backup file. Every public method takes the shared lock, then reads and decrypts the whole
 * object, edits it, and encrypts and rewrites all of it. Any size, I/O or crypto failure surfaces
 * as VpsException("STORAGE_UNAVAILABLE"). Pending entries are keyed by VpsProtocol.scope(userId,
 * orgId), so they are reachable only while that same user and organization are stored.
 */
package com.velsania.aplikasi.vps

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class VpsSessionStore(context: Context) {
  /**
   * orgId stays null until selectOrganization has stored one.
   */
  data class Credentials(val token: String, val userId: String, val orgId: String?)

  companion object {
    /**
     * Held in the companion so every instance in the process serializes on it, even though each
     * instance opens its own AtomicFile on the same path.
     */
    private val lock = Any()
  }

  private val app = context.applicationContext
  private val file = AtomicFile(File(app.noBackupFilesDir, "aplikasi_vps_session_v1.enc"))
  private val alias = app.packageName + ".aplikasi.vps.session.v1"
  /**
   * Bound into every GCM seal; a file sealed under different AAD fails the tag check on read and
   * becomes STORAGE_UNAVAILABLE.
   */
  private val aad = "${app.packageName}:vps:1".toByteArray(Charsets.UTF_8)

  /**
   * Reuses the key stored under alias or generates one; if that key is replaced, the existing file
   * can no longer be decrypted.
   */
  private fun key(): javax.crypto.SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(alias, null) as? javax.crypto.SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build(),
    )
    return generator.generateKey()
  }

  private fun read(): JSONObject {
    // AtomicFile may still hold a pending backup copy even when the base file is gone
    if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return JSONObject()
    return try {
      // Caps the encrypted file, which leaves room for write's 256 KiB plaintext cap after
      // Base64's 4/3 growth (about 342 KiB) plus the JSON envelope.
      if (file.baseFile.length() > 512 * 1024) throw VpsException("STORAGE_UNAVAILABLE")
      val raw = file.openRead().use { String(it.readBytes(), Charsets.UTF_8) }
      val envelope = JSONObject(raw)
      val iv = android.util.Base64.decode(envelope.getString("iv"), android.util.Base64.NO_WRAP)
      val data = android.util.Base64.decode(envelope.getString("data"), android.util.Base64.NO_WRAP)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The tag length must match the 128-bit tag appended at encryption, or doFinal rejects the
      // data.
      cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
      cipher.updateAAD(aad)
      JSONObject(String(cipher.doFinal(data), Charsets.UTF_8))
    } catch (_: Exception) {
      throw VpsException("STORAGE_UNAVAILABLE")
    }
  }

  /**
   * On any failure after startWrite, failWrite discards the partial write, so the previous file
   * stays readable.
   */
  private fun write(value: JSONObject) {
    // Declared outside the try so the catch rolls back only when startWrite actually returned a
    // stream.
    var stream: java.io.FileOutputStream? = null
    try {
      val plain = value.toString().toByteArray(Charsets.UTF_8)
      if (plain.size > 256 * 1024) throw VpsException("STORAGE_UNAVAILABLE")
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, key())
      cipher.updateAAD(aad)
      val encrypted = cipher.doFinal(plain)
      val envelope =
        JSONObject()
          .put("iv", android.util.Base64.encodeToString(cipher.iv, android.util.Base64.NO_WRAP))
          .put("data", android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP))
      stream = file.startWrite()
      stream.write(envelope.toString().toByteArray(Charsets.UTF_8))
      file.finishWrite(stream)
    } catch (_: Exception) {
      stream?.let { file.failWrite(it) }
      throw VpsException("STORAGE_UNAVAILABLE")
    }
  }

  private fun field(name: String): String? = synchronized(lock) { nullable(read(), name) }

  /**
   * Missing keys, JSON null, "" and whitespace-only values all come back as null; optString
   * supplies "" when the key is missing.
   */
  private fun nullable(value: JSONObject, name: String): String? {
    if (value.isNull(name)) return null
    val parsed = value.optString(name, "")
    return if (!parsed.isBlank()) parsed else null
  }

  /**
   * Needs both userId and orgId; if VpsProtocol.scope throws, the result is treated as no scope.
   */
  private fun scope(value: JSONObject): String? {
    val userId = nullable(value, "userId") ?: return null
    val orgId = nullable(value, "orgId") ?: return null
    return try {
      VpsProtocol.scope(userId, orgId)
    } catch (_: Exception) {
      null
    }
  }

  fun credentials(): Credentials? = synchronized(lock) {
    val value = read()
    val token = nullable(value, "accessToken")
    val userId = nullable(value, "userId")
    // A token and a userId are required, while orgId may be absent.
    if (token == null || userId == null) null else Credentials(token, userId, nullable(value, "orgId"))
  }

  fun getRole(): String? = field("role")

  fun getOrgId(): String? = field("orgId")

  fun getOrgName(): String? = field("orgName")

  fun getUserId(): String? = field("userId")

  fun getAccessToken(): String? = field("accessToken")

  fun getExpiresAt(): String? = field("expiresAt")

  fun getScopeKey(): String? = synchronized(lock) { scope(read()) }

  // Property forms of the getters above, read as store.userId etc.; the JVM names differ so they
  // don't clash with the getters.
  @get:JvmName("roleValue") val role: String? get() = getRole()
  @get:JvmName("orgIdValue") val orgId: String? get() = getOrgId()
  @get:JvmName("orgNameValue") val orgName: String? get() = getOrgName()
  @get:JvmName("userIdValue") val userId: String? get() = getUserId()
  @get:JvmName("accessTokenValue") val accessToken: String? get() = getAccessToken()
  @get:JvmName("scopeKeyValue") val scopeKey: String? get() = getScopeKey()

  private fun validateOperation(operation: String) {
    // A lowercase letter followed by up to 63 of [a-z0-9._-], so 1 to 64 characters: "sync.orders"
    // passes, "Sync" fails.
    if (!Regex("[a-z][a-z0-9._-]{0,63}").matches(operation)) throw VpsException("INVALID_OPERATION")
  }

  fun savePending(operation: String, value: JSONObject, maxBytes: Int = 32 * 1024) = synchronized(
    lock,
  ) {
    validateOperation(operation)
    if (value.toString().toByteArray(Charsets.UTF_8).size > maxBytes) throw VpsException("BODY_TOO_LARGE")
    val root = read()
    // Without a selected organization nothing is stored, so pending data never exists outside a
    // scope.
    val key = scope(root) ?: throw VpsException("ORG_ACCESS_DENIED")
    val pending = root.optJSONObject("pending") ?: JSONObject()
    val scoped = pending.optJSONObject(key) ?: JSONObject()
    // Stored as a reparsed copy so the stored tree shares no objects with the caller's value;
    // getPending also returns a copy.
    scoped.put(operation, JSONObject(value.toString()))
    write(root.put("pending", pending.put(key, scoped)))
  }

  fun getPending(operation: String): JSONObject? = synchronized(lock) {
    validateOperation(operation)
    val root = read()
    val key = scope(root) ?: return null
    val value = root.optJSONObject("pending")?.optJSONObject(key)?.optJSONObject(operation)
    value?.let { JSONObject(it.toString()) }
  }

  fun clearPending(operation: String): Unit = synchronized(lock) {
    validateOperation(operation)
    val root = read()
    // With no scope nothing is written; otherwise the file is rewritten even when the operation
    // was not present.
    val key = scope(root) ?: return
    root.optJSONObject("pending")?.optJSONObject(key)?.remove(operation)
    write(root)
  }

  fun saveSession(data: JSONObject) = synchronized(lock) {
    val token = data.optString("accessToken", "")
    val userId = data.optString("userId", "")
    val expiresAt = data.optString("expiresAt", "")
    // Only the token and userId formats are checked; expiresAt just has to be non-blank.
    if (!VpsProtocol.validToken(token) || !userId.matches(Regex("[A-Za-z0-9_-]{1,100}")) || expiresAt.isBlank()) {
      throw VpsException("UNEXPECTED_RESPONSE")
    }
    val current = read()
    val next = JSONObject().put("accessToken", token).put("userId", userId).put("expiresAt", expiresAt)
    // Organization, role and pending entries carry over only for the same userId; a different user
    // starts with only token, userId and expiry.
    if (nullable(current, "userId") == userId) {
      listOf("orgId", "orgName", "role", "pending").forEach { name ->
        if (current.has(name)) next.put(name, current.get(name))
      }
    }
    write(next)
  }

  fun selectOrganization(org: JSONObject) = synchronized(lock) {
    val root = read()
    val userId = nullable(root, "userId") ?: throw VpsException("UNAUTHENTICATED")
    val orgId = org.optString("id", "")
    try {
      // Used only to validate the id pair; the scope value is thrown away.
      VpsProtocol.scope(userId, orgId)
    } catch (_: Exception) {
      throw VpsException("UNEXPECTED_RESPONSE")
    }
    val role = org.optString("role", "")
    if (role !in listOf("owner", "admin", "staff")) throw VpsException("UNEXPECTED_RESPONSE")
    write(
      root.put("orgId", orgId)
        .put("orgName", org.optString("name", "Perusahaan"))
        .put("role", role),
    )
  }

  /**
   * Removes the token and expiry only if the stored token still equals expected, so a newer token
   * saved in the meantime survives; user, organization and pending data stay.
   */
  fun clearIfToken(expected: String) = synchronized(lock) {
    val value = read()
    if (nullable(value, "accessToken") == expected) {
      value.remove("accessToken")
      value.remove("expiresAt")
      write(value)
    }
  }

  /**
   * Deletes the file but leaves the keystore key in place, so the next write reuses it.
   */
  fun clear() = synchronized(lock) { file.delete() }
}
