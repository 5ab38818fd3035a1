/*
 * Keeps one 128-value face descriptor per session scope in a preferences file, together with a
 * flag that records whether that descriptor has been backed up. Every call reopens the preferences
 * and derives both keys again from the current scope key, so nothing is cached between calls.
 * saveDescriptor stores a descriptor and clears the flag, and markBackedUp sets the flag later.
 * loadDescriptor and matchesDescriptor read the descriptor back and reject any array that is not
 * exactly 128 entries long.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.velsania.aplikasi.vps.VpsSessionStore
import org.json.JSONArray
import kotlin.math.sqrt

object FaceDescriptorVault {
    /**
     * The comparison is inclusive, so a distance of exactly 0.60 still counts as a match.
     */
    private const val MatchingDistanceThreshold = 0.60

    private fun getFaceKey(context: Context): String {
        val scopeKey = VpsSessionStore(context.applicationContext).getScopeKey()
        // With no scope key, every such session shares the single key "face_anon".
        return "face_${scopeKey ?: "anon"}"
    }

    /**
     * Built from the face key, so the flag follows the same scope, for example "backed_face_anon".
     */
    private fun getBackedFlagKey(context: Context): String = "backed_${getFaceKey(context)}"

    // Null when the encrypted store cannot be opened: a face is then neither kept nor found, and
    // never written to plain preferences.
    private fun getPrefs(context: Context): SharedPreferences? {
        val appContext = context.applicationContext
        // Any exception while building the master key or opening the encrypted store is caught
        // here, so callers never see a failure from this step.
        return runCatching {
            EncryptedSharedPreferences.create(
                appContext,
                PrefsName,
                MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }.getOrNull()
    }

    fun hasDescriptor(context: Context): Boolean =
        !getPrefs(context)?.getString(getFaceKey(context), null).isNullOrBlank()

    fun isBackedUp(context: Context): Boolean =
        getPrefs(context)?.getBoolean(getBackedFlagKey(context), false) == true

    fun loadDescriptor(context: Context): JSONArray? {
        val json = getPrefs(context)?.getString(getFaceKey(context), null) ?: return null
        // Returns null for a missing value, text that does not parse as JSON, or an array of the
        // wrong length.
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return null
        if (array.length() != DescriptorLength) return null
        return array
    }

    // Euclidean distance between the stored and the given descriptor.
    fun matchesDescriptor(context: Context, descriptor: JSONArray): Boolean {
        val stored = loadDescriptor(context) ?: return false
        if (descriptor.length() != DescriptorLength) return false

        var total = 0.0
        for (index in 0 until DescriptorLength) {
            // optDouble yields NaN for a missing or non-numeric entry, which makes total NaN, and
            // a NaN distance never passes the threshold.
            val delta = descriptor.optDouble(index) - stored.optDouble(index)
            total += delta * delta
        }
        // If every entry differs by 0.05, the total is 128 × 0.0025 = 0.32 and the distance is
        // about 0.566, which matches; a 0.06 difference gives about 0.679, which does not match.
        return sqrt(total) <= MatchingDistanceThreshold
    }

    fun markBackedUp(context: Context) {
        getPrefs(context)?.edit()
            ?.putBoolean(getBackedFlagKey(context), true)
            ?.commit()
    }

    fun saveDescriptor(context: Context, descriptor: JSONArray) {
        // A wrong-length array is dropped without notice, and the stored descriptor and its flag
        // stay unchanged.
        if (descriptor.length() != DescriptorLength) return
        // Both values go in one edit, so a new descriptor is never left carrying the backed-up
        // mark of the previous one.
        getPrefs(context)?.edit()
            ?.putString(getFaceKey(context), descriptor.toString())
            ?.putBoolean(getBackedFlagKey(context), false)
            ?.commit()
    }

    private const val PrefsName = "sml_face_vault"
    private const val DescriptorLength = 128
}
