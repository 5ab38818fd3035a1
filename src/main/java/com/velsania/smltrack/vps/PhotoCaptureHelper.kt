/*
 * Runs the profile-photo flow for a fragment. requestShowPhotoDialog first passes through a
 * face-consent prompt, then builds a dialog with a preview, camera and gallery buttons, and a save
 * button. Captured or picked images go through decodeAndShow, which loads the bitmap off the main
 * thread, keeps it in photo and enables saving. Save uploads that bitmap, closes the dialog and
 * passes the returned version to onSaved. The dialog's views sit in fields only while it is open, and
 * the dismiss listener clears them. Both launchers are registered when the helper is constructed,
 * so it must be created before the fragment starts.
 */
package com.velsania.smltrack.vps

import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.ColorRes
import java.util.concurrent.CancellationException
import com.velsania.smltrack.vps.ViewFactory as DashboardViews

/**
 * Alur pengambilan foto profil (wajib & opsional): dialog dengan pratinjau,
 * ambil dari kamera atau galeri, lalu simpan. Untuk foto wajib, dialog tidak
 * bisa dibatalkan.
 */
class PhotoCaptureHelper(private val fragment: Fragment) {

    /**
     * A null Uri means the user left the picker without choosing, so the dialog stays as it was.
     */
    private val galleryLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                decodeAndShow { AvatarCache.loadFromUri(fragment.requireContext(), uri) }
            }
        }

    /**
     * TakePicturePreview returns an in-memory bitmap, or null when cancelled. It needs no input,
     * which is why the camera button launches it with null.
     */
    private val cameraLauncher =
        fragment.registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
            if (bitmap != null) {
                decodeAndShow { AvatarCache.rotateAndCrop(bitmap, 0) }
            }
        }

    private var dialog: AlertDialog? = null
    private var photoView: AvatarView? = null
    private var saveButton: MaterialButton? = null
    private var hintView: TextView? = null
    /**
     * The bitmap waiting to be uploaded. It is cleared on each open and on dismiss, so an image
     * from an earlier dialog is never saved.
     */
    private var photo: Bitmap? = null
    /**
     * Blocks a second upload while one is running. It is set by the save click and cleared only
     * when the upload fails.
     */
    private var saving = false

    /** Dipanggil setelah foto profil tersimpan. */
    var onSaved: ((avatarVersion: String) -> Unit)? = null

    val isDialogShowing: Boolean
        get() = dialog?.isShowing == true

    /**
     * Buka dialog ambil/pilih foto. Foto wajib ditandai dialog tidak bisa ditutup.
     * Foto opsional menyertakan tombol Batal.
     */
    fun requestShowPhotoDialog(
        isRequired: Boolean,
        name: String?,
        currentPhoto: Bitmap?,
    ) {
        // Calls made while a dialog is open, or after the fragment is detached, are dropped,
        // because requireContext throws on a detached fragment.
        if (isDialogShowing || !fragment.isAdded) {
            return
        }
        val context = fragment.requireContext()
        // The dialog is built only from the consent callback. showPhotoDialog repeats these checks
        // because the state can change before consent returns.
        ConsentGate.askFaceConsent(context, {
            showPhotoDialog(isRequired, name, currentPhoto)
        })
    }

    /**
     * Runs loader on Dispatchers.Default and applies the result on lifecycleScope's main thread.
     * The views are reached through nullable fields, so a result that arrives after dismiss
     * touches no closed view.
     */
    private fun decodeAndShow(loader: () -> Bitmap) {
        fragment.lifecycleScope.launch {
            try {
                val cropped: Bitmap = withContext(Dispatchers.Default) { loader() }
                photo = cropped
                photoView?.setPhoto(cropped)
                saveButton?.let {
                    it.isEnabled = true
                    it.alpha = 1f
                }
                hintView?.setText("Foto siap disimpan.")
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine ends with the fragment's lifecycle
                // instead of showing an error.
                if (e is CancellationException) {
                    throw e
                }
                // An IllegalArgumentException shows its own message, falling back to the generic
                // text when that message is null. Any other failure asks the user to pick another
                // photo.
                hintView?.setText(
                    if (e is IllegalArgumentException) {
                        e.message ?: "Gambar tidak dapat dibaca."
                    } else {
                        "Gambar tidak dapat dibaca. Pilih foto lain."
                    },
                )
            }
        }
    }

    private fun showPhotoDialog(
        isRequired: Boolean,
        name: String?,
        currentPhoto: Bitmap?,
    ) {
        if (isDialogShowing || !fragment.isAdded) {
            return
        }
        val context = fragment.requireContext()
        // Resets state left by a previous dialog before the new views are built.
        photo = null
        saving = false

        val view = AvatarView(context, 112)
        view.setName(name)
        view.setPhoto(currentPhoto)

        val hint = DashboardViews.createTextView(
            context,
            "Foto wajah yang jelas, dipotong persegi otomatis.",
            13f,
            500,
            ColorRes.textSecondary,
        )
        hint.gravity = Gravity.CENTER

        val cameraButton = DashboardViews.createOutlinedButton(context, "Ambil foto")
        cameraButton.setOnClickListener { cameraLauncher.launch(null) }

        val galleryButton = DashboardViews.createOutlinedButton(context, "Pilih dari galeri")
        galleryButton.setOnClickListener { galleryLauncher.launch("image/*") }

        val save = DashboardViews.createPrimaryButton(context, "Simpan foto")
        // Save starts disabled and dimmed until decodeAndShow supplies a photo.
        save.isEnabled = false
        save.alpha = 0.5f

        val content = DashboardViews.createVerticalLayout(context)
        content.gravity = Gravity.CENTER_HORIZONTAL
        val pad = DashboardViews.dpToPx(context, 24)
        content.setPadding(pad, DashboardViews.dpToPx(context, 8), pad, 0)

        val title = DashboardViews.createTextView(
            context,
            if (isRequired) "Pasang foto profil Anda" else "Ubah foto profil",
            20f,
            800,
        )
        title.gravity = Gravity.CENTER
        content.addView(title)

        val description = DashboardViews.createTextView(
            context,
            if (isRequired) {
                "Foto profil wajib agar rekan dan atasan mengenali Anda di absensi dan peta tim."
            } else {
                "Foto ini tampil di absensi, laporan, dan peta tim."
            },
            14f,
            500,
            ColorRes.textSecondary,
        )
        description.gravity = Gravity.CENTER
        content.addView(
            description,
            DashboardViews.createMarginParams(context, top = 8),
        )

        val size = DashboardViews.dpToPx(context, 112)
        content.addView(
            view,
            LinearLayout.LayoutParams(size, size).apply {
                topMargin = DashboardViews.dpToPx(context, 20)
                gravity = Gravity.CENTER_HORIZONTAL
            },
        )
        content.addView(
            hint,
            DashboardViews.createMarginParams(context, top = 10),
        )
        content.addView(
            cameraButton,
            DashboardViews.createMarginParams(context, top = 16),
        )
        content.addView(
            galleryButton,
            DashboardViews.createMarginParams(context, top = 8),
        )
        content.addView(
            save,
            DashboardViews.createMarginParams(context, top = 8, bottom = 8),
        )

        // Publishing these views lets decodeAndShow update the preview, button and hint from
        // launcher results.
        photoView = view
        saveButton = save
        hintView = hint

        val builder = MaterialAlertDialogBuilder(context)
            .setView(content)
            .setCancelable(!isRequired)
        if (!isRequired) {
            builder.setNegativeButton("Batal", null)
        }
        val d = builder.create()
        d.setCanceledOnTouchOutside(false)
        d.setOnDismissListener {
            dialog = null
            photoView = null
            saveButton = null
            hintView = null
            photo = null
        }
        dialog = d

        save.setOnClickListener {
            // Taps do nothing when no photo is ready or an upload is already running.
            val target = photo ?: return@setOnClickListener
            if (saving) {
                return@setOnClickListener
            }
            saving = true
            // Every action is locked during the upload so the chosen photo cannot change mid-save.
            save.isEnabled = false
            save.alpha = 0.5f
            cameraButton.isEnabled = false
            galleryButton.isEnabled = false
            hint.setText("Menyimpan foto…")
            fragment.lifecycleScope.launch {
                try {
                    // The dialog closes only after the upload returns a version, and onSaved runs
                    // after the toast.
                    val version = AvatarCache.uploadAvatar(context, target)
                    d.dismiss()
                    Toast.makeText(context, "Foto profil disimpan.", Toast.LENGTH_SHORT).show()
                    onSaved?.invoke(version)
                } catch (e: Exception) {
                    if (e is CancellationException) {
                        throw e
                    }
                    // On failure, the controls are restored so the user can retry or choose
                    // another image, and VpsSessionHelper supplies the error text.
                    saving = false
                    save.isEnabled = true
                    save.alpha = 1f
                    cameraButton.isEnabled = true
                    galleryButton.isEnabled = true
                    hint.setText(VpsSessionHelper.errorMessage(e))
                }
            }
        }

        d.show()
    }
}
