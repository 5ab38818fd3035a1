/*
 * Lets the user propose a new work location by taking one GPS fix, a camera photo saved to a cache
 * file, a name and an optional note, then sending them to the backend. The location and camera
 * callbacks fill the latitude, longitude and photoUri fields, and submitProposal reads them later.
 * It refuses to send until all of them are present. Sending scales the photo, encodes it as base64
 * JPEG and posts it off the main thread. On success it records a pending proposal through
 * GeofenceManager and closes the screen.
 */
package com.velsania.smltrack.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.velsania.smltrack.R
import com.velsania.smltrack.databinding.ActivityAddLocationBinding
import com.velsania.smltrack.model.LocationProposalRequest
import com.velsania.smltrack.network.BackendClient
import com.velsania.smltrack.util.GeofenceManager
import com.velsania.smltrack.util.LocationEngine
import com.velsania.smltrack.util.SessionManager
import com.velsania.smltrack.vps.ConsentGate
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddLocationActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAddLocationBinding
    private lateinit var session: SessionManager
    /**
     * Latitude and longitude stay null until the first fix arrives and are only ever assigned real
     * values afterwards, so submitProposal can use null to mean "no GPS yet".
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    /**
     * Set before the camera opens so the result callback knows which file was written; reset to
     * null on failure so an empty or missing file is never submitted.
     */
    private var photoUri: Uri? = null
    /**
     * Kept so a repeated location request or onDestroy can stop the engine that is already
     * running.
     */
    private var locationEngine: LocationEngine? = null

    /**
     * The launchers are registered as property initializers, before the activity starts, as the
     * Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startLocationUpdates()
        } else {
            showError("Izin lokasi diperlukan untuk Usulan Area.")
        }
    }

    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && photoUri != null) {
            binding.photoPreview.setImageURI(photoUri)
            binding.photoPreview.visibility = View.VISIBLE
            binding.photoStatusText.text = "Foto bukti siap dikirim"
            hideError()
        } else {
            photoUri = null
            binding.photoStatusText.text = "Foto bukti: wajib diambil dari kamera"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddLocationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Usulkan Lokasi Kerja"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        session = SessionManager(this)
        binding.locationButton.setOnClickListener { requestLocationPermission() }
        binding.photoButton.setOnClickListener { capturePhoto() }
        binding.submitButton.setOnClickListener { submitProposal() }

        requestLocationPermission()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        locationEngine?.stop()
        super.onDestroy()
    }

    /**
     * With permission already granted, updates start at once; otherwise ConsentGate is shown
     * first, and only its callback opens the system prompt, whose answer arrives in
     * permissionLauncher.
     */
    private fun requestLocationPermission() {
        val hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (hasPermission) startLocationUpdates() else {
            ConsentGate.askLocationConsent(this, false) {
                permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }

    private fun startLocationUpdates() {
        // Stops any earlier engine so that tapping the location button again never leaves two
        // engines delivering fixes.
        locationEngine?.stop()
        binding.gpsText.text = "Titik GPS: sedang mencari lokasi..."
        val engine = LocationEngine(this)
        locationEngine = engine

        if (!engine.isLocationEnabled) {
            binding.gpsText.text = "Titik GPS: GPS/Lokasi HP sedang mati"
            return
        }

        // Only the first fix is used; the engine is stopped right after it.
        var handled = false
        // The view update goes through runOnUiThread so it happens on the main thread whatever
        // thread delivers the fix.
        val ready = engine.start(1_000L, 1_000L) { location ->
            if (handled) return@start
            handled = true
            engine.stop()
            latitude = location.latitude
            longitude = location.longitude
            runOnUiThread { updateLocationText(location) }
        }
        // A false result from start means no updates will come, so the searching text is replaced
        // right away.
        if (!ready) binding.gpsText.text = "Titik GPS: gagal diambil. Periksa izin dan GPS."
    }

    private fun updateLocationText(location: Location) {
        // String.format uses the default locale, so six decimals may show a comma separator, for
        // example "-6,200000" instead of "-6.200000".
        binding.gpsText.text = String.format("Titik GPS: %.6f, %.6f", location.latitude, location.longitude)
    }

    private fun capturePhoto() {
        // mkdirs makes sure the subfolder exists, and the millisecond timestamp gives each capture
        // its own file.
        val photoDir = File(cacheDir, "location_proposals").apply { mkdirs() }
        val file = File(photoDir, "bukti_${System.currentTimeMillis()}.jpg")
        // The content URI authority is the package name plus ".fileprovider", so the camera app
        // can write into the app's private cache.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        photoUri = uri
        cameraLauncher.launch(uri)
    }

    private fun submitProposal() {
        val name = binding.nameInput.text?.toString()?.trim().orEmpty()
        val note = binding.noteInput.text?.toString()?.trim().orEmpty()
        val lat = latitude
        val lng = longitude
        // Checks run in order and only the first failure is shown; for example, a blank name with
        // no GPS reports only the name error.
        when {
            name.isBlank() -> showError("Nama lokasi wajib diisi.")
            lat == null || lng == null -> showError("Ambil titik GPS terlebih dahulu.")
            photoUri == null -> showError("Foto bukti dari kamera wajib diambil.")
            session.username.isNullOrBlank() -> showError("Sesi akun tidak ditemukan. Silakan login ulang.")
            else -> sendProposal(name, note)
        }
    }

    private fun sendProposal(name: String, note: String) {
        // Disabling submit blocks a second send until the finally block re-enables it.
        updateLoadingState(true)
        hideError()
        lifecycleScope.launch {
            try {
                // Decoding and scaling run on the IO dispatcher; a null result or a thrown error
                // ends up in the catch below as a user message.
                val encodedPhoto = withContext(Dispatchers.IO) { photoUri?.let(::encodePhotoAsBase64) }
                    ?: throw IllegalStateException("Foto bukti tidak dapat dibaca.")
                // The non-null assertions on latitude and longitude depend on submitProposal
                // having checked them, since nothing resets them to null.
                val response = withContext(Dispatchers.IO) {
                    BackendClient.api.createLocationProposal(
                        LocationProposalRequest(
                            apiKey = "isi_kunci_legacy_Anda",
                            username = session.username ?: "",
                            locationName = name,
                            reason = note.takeIf { it.isNotBlank() },
                            latitude = latitude!!,
                            longitude = longitude!!,
                            proofPhotoBase64 = encodedPhoto
                        )
                    )
                }
                val body = response.body()
                // Success needs both a 2xx response and status "ok"; any other case shows the
                // server's message or a default text.
                if (response.isSuccessful && body?.status == "ok") {
                    val proposalCode = body!!.proposalCode
                    if (!proposalCode.isNullOrBlank()) {
                        // A local pending record is only saved when the server returned a code;
                        // slashes become dashes and a prefix is added, so "12/A" becomes
                        // "USUL-12-A".
                        GeofenceManager(applicationContext).saveNewPendingProposal(
                            proposalId = body.id,
                            proposalCode = "USUL-" + proposalCode.replace('/', '-'),
                            name = name,
                            lat = latitude!!,
                            lng = longitude!!
                        )
                    }
                    Toast.makeText(this@AddLocationActivity, "Usulan terkirim. Menunggu verifikasi admin.", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    showError(body?.message ?: "Server belum menerima usulan lokasi.")
                }
            } catch (e: Exception) {
                showError("Gagal mengirim usulan: ${e.message ?: "periksa internet"}")
            } finally {
                // Runs on success, failure and exception alike, so the button and progress bar
                // never stay stuck in the loading state.
                updateLoadingState(false)
            }
        }
    }

    private fun encodePhotoAsBase64(uri: Uri): String {
        // decodeStream returns null for unreadable image data, which is turned into an exception
        // here, the same as a missing stream.
        val source = contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream)
        } ?: throw IllegalStateException("Foto tidak dapat dibuka")
        val scaled = scaleBitmap(source, maxSize = 1600)
        return ByteArrayOutputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 82, output)
            Base64.getEncoder().encodeToString(output.toByteArray())
        }
    }

    private fun scaleBitmap(source: Bitmap, maxSize: Int): Bitmap {
        // Scales proportionally so the longer side equals maxSize; for example, 4000x3000 gives
        // ratio 0.4 and 1600x1200, and toInt truncates any fractions.
        val largestSide = maxOf(source.width, source.height)
        // Small images are returned as the same bitmap, not a copy.
        if (largestSide <= maxSize) return source
        val ratio = maxSize.toFloat() / largestSide.toFloat()
        val width = (source.width * ratio).toInt()
        val height = (source.height * ratio).toInt()
        return Bitmap.createScaledBitmap(source, width, height, true)
    }

    private fun updateLoadingState(isLoading: Boolean) {
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.submitButton.isEnabled = !isLoading
    }

    private fun showError(message: String) {
        binding.errorText.setTextColor(ContextCompat.getColor(this, R.color.error_text))
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }

    private fun hideError() {
        binding.errorText.visibility = View.GONE
    }
}
