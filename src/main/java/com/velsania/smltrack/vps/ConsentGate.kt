/*
 * Shows the in-app disclosure before the app asks Android for location or camera access. Each
 * disclosure is shown until the user accepts it once; the acceptance is kept in preferences, so
 * later calls run the callback at once. Location has two disclosures: the plain one, and one that
 * also tells of location use in the background (accepting that one covers the plain one).
 */
package com.velsania.smltrack.vps

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object ConsentGate {
    private const val PREFS = "sml_consent_v1"
    private const val LOCATION = "location"
    private const val LOCATION_BACKGROUND = "location_background"
    private const val FACE = "face"

    private const val LOCATION_TEXT = "SML memakai lokasi presisi Anda untuk mencatat Clock In dan Clock Out " +
        "di lokasi kerja. Lokasi dikirim ke server perusahaan Anda dan dapat dilihat Owner atau Admin."
    private const val BACKGROUND_TEXT = "\n\nSelama status Clock In, SML juga mengumpulkan lokasi di latar " +
        "belakang, termasuk saat aplikasi ditutup atau tidak sedang digunakan, untuk mencatat rute kerja."
    private const val FACE_TEXT = "SML memakai kamera untuk foto wajah: foto profil agar atasan mengenali " +
        "Anda, dan bila perusahaan mengaktifkan absen wajah, pola wajah untuk mencocokkan Clock In dan Clock Out."

    /**
     * Runs [onAccepted] once the location disclosure (with the background part when
     * [requireBackgroundDisclosure]) has been accepted, now or before; declining runs nothing.
     */
    fun askLocationConsent(activity: Context, requireBackgroundDisclosure: Boolean, onAccepted: () -> Unit) {
        val key = if (requireBackgroundDisclosure) LOCATION_BACKGROUND else LOCATION
        val accepted = if (requireBackgroundDisclosure) arrayOf(LOCATION_BACKGROUND) else arrayOf(LOCATION, LOCATION_BACKGROUND)
        ask(activity, key, accepted, "Izin lokasi",
            LOCATION_TEXT + if (requireBackgroundDisclosure) BACKGROUND_TEXT else "", onAccepted, {})
    }

    /** Runs [onAccepted] once the camera and face disclosure has been accepted; declining runs [onDeclined]. */
    fun askFaceConsent(context: Context, onAccepted: () -> Unit, onDeclined: () -> Unit = {}) =
        ask(context, FACE, arrayOf(FACE), "Foto wajah", FACE_TEXT, onAccepted, onDeclined)

    private fun ask(
        context: Context, key: String, acceptedKeys: Array<String>, title: String, text: String,
        onAccepted: () -> Unit, onDeclined: () -> Unit
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (acceptedKeys.any { prefs.getBoolean(it, false) }) {
            onAccepted()
            return
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton("Setuju") { _, _ ->
                prefs.edit().putBoolean(key, true).apply()
                onAccepted()
            }
            .setNegativeButton("Tidak") { _, _ -> onDeclined() }
            .create()
            .apply {
                // Closing the dialog any other way counts as declining.
                setOnCancelListener { onDeclined() }
                show()
            }
    }
}
