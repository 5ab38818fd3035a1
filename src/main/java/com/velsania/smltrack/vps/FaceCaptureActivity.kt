/*
 * Runs a face scan and returns the outcome to the calling activity as a result Intent. The flow is
 * consent, then camera permission, then CameraX binding of a front-camera preview and an RGBA
 * analysis stream, while FaceVerifier loads its models. A scan is started by the button, or
 * automatically once in enrolled mode. The scan sets a flag so the analysis thread turns exactly
 * one frame into a small base64 JPEG data URL and hands it to FaceVerifier.verify. The verifier's
 * listener callbacks either finish with the JSON result, finish with an error, or re-enable a
 * manual retry. Every exit goes through finishWith, so only the first outcome is reported.
 */
package com.velsania.smltrack.vps

import android.Manifest
import com.velsania.smltrack.R
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velsania.smltrack.vps.ConsentGate
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Face capture screen: circular live preview inside an animated ring,
 * with the whole layout drawn in code.
 */
class FaceCaptureActivity : AppCompatActivity() {

    /**
     * Set once in buildUi; openCamera returns without binding if it is still null.
     */
    private var preview: PreviewView? = null
    /**
     * Only read here: take falls back to it when no analysis stream is live, and maybeAuto treats
     * it as a usable camera path.
     */
    private var capture: ImageCapture? = null
    private var statusView: TextView? = null
    private var scanButton: TextView? = null
    /**
     * The single analysis and capture thread; frame conversion runs here, and results hop back to
     * the UI thread through deliver. It is shut down in onDestroy.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()

    /** Wajah TERDAFTAR → langsung absen (clock in/out), bukan daftar lagi. */
    private val verify by lazy { intent.getBooleanExtra(EXTRA_ENROLLED, false) }
    /**
     * A missing extra counts as "in"; only the exact value "out" changes the title to Clock Out.
     */
    private val punch by lazy { intent.getStringExtra(EXTRA_ACTION) ?: "in" }

    /**
     * Set either by the onReady callback or by the isReady check in startChecker; take refuses to
     * scan until it is true.
     */
    private var modelsReady = false
    private var autoStarted = false      // pemindaian otomatis dipicu sekali
    /**
     * True from the moment take accepts a scan until a retry, a capture error or an unreadable
     * frame resets it; it blocks overlapping scans.
     */
    private var shooting = false
    private var liveFrame = false     // analisis frame aktif (ImageAnalysis)
    private val wantShot = AtomicBoolean(false) // ambil SATU frame berikutnya
    /**
     * Latched by finishWith so a late verifier callback or frame cannot set a second result or
     * call finish twice.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = 0xFF0E3B32.toInt()
        window.navigationBarColor = 0xFF07141C.toInt()
        setContentView(buildUi())

        // Back navigation reports RESULT_CANCELED with no error, the same as the Batal button.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = cancel()
        })

        // Two callbacks are passed: the first opens the camera if permission is already granted
        // and otherwise requests it, and the second ends the screen with an error.
        ConsentGate.askFaceConsent(this, {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
            ) openCamera()
            else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA)
        }, { fail("Kamera ditolak. Absen wajah belum tercatat.") })
    }

    override fun onDestroy() {
        FaceVerifier.detach()
        // Clears the shared static listener so verifier callbacks arriving after destruction do
        // not reach this dead activity.
        if (FaceVerifier.listener != null) FaceVerifier.listener = null
        // Lets any queued frame conversion finish, then stops the executor; later submissions are
        // rejected by the executor.
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA) return
        // An empty grantResults array, as with an interrupted request, yields null here and counts
        // as a denial.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            fail("Kamera ditolak. Absen wajah belum tercatat.")
            return
        }
        openCamera()
    }

    // ── Tampilan ───────────────────────────────────────────────────────────

    private fun buildUi(): View {
        val root = FrameLayout(this)
        root.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFF0E3B32.toInt(), 0xFF0A1C24.toInt(), 0xFF07141C.toInt())
        )

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(28), dp(24), dp(20))
        }

        // Header: lencana merk + judul
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val badge = ImageView(this).apply {
            setImageResource(R.drawable.brand_logo)
            layoutParams = LinearLayout.LayoutParams(dp(28), dp(28))
        }
        header.addView(badge)
        header.addView(TextView(this).apply {
            text = "SML"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 22f
            setPadding(dp(8), 0, 0, 0)
        })
        column.addView(header)

        column.addView(TextView(this).apply {
            text = if (verify) (if (punch == "out") "Clock Out" else "Clock In")
                   else "Pendaftaran Wajah Baru"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 24f
            gravity = Gravity.CENTER
            setPadding(0, dp(22), 0, 0)
        })
        column.addView(TextView(this).apply {
            text = if (verify) "Hadapkan wajah. Absen langsung tercatat."
                   else "Mohon posisikan wajah Anda di dalam lingkaran untuk verifikasi kehadiran."
            setTextColor(0xFFD5DEE3.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(8), dp(12), dp(18))
        })

        // Kamera melingkar di dalam ring yang berputar
        val ringBox = FrameLayout(this)
        // The preview is 250dp square inside a 286dp ring box, which leaves an 18dp margin per
        // side for the ring's 10dp inset and stroke.
        val hole = dp(250)
        val previewView = PreviewView(this).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
            // The oval outline plus clipToOutline crops the square camera preview into a circle;
            // COMPATIBLE mode uses a TextureView, which honours this clipping.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
        }
        preview = previewView
        ringBox.addView(previewView, FrameLayout.LayoutParams(hole, hole, Gravity.CENTER))

        ringBox.addView(
            ScanRing(this),
            FrameLayout.LayoutParams(dp(286), dp(286), Gravity.CENTER)
        )

        statusView = TextView(this).apply {
            text = if (verify) "Memindai…" else "Mendeteksi wajah…"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(6), dp(12), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(0xCC102028.toInt())
            }
        }
        // Centered in the ring box and then pushed 78dp down, so the status pill sits over the
        // lower part of the preview circle.
        ringBox.addView(
            statusView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ).apply { topMargin = dp(78) }
        )
        column.addView(ringBox, LinearLayout.LayoutParams(dp(286), dp(286)))

        // The privacy notes appear only on the enrolment screen.
        if (!verify) {
            column.addView(TextView(this).apply {
                text = "Enkripsi aman. Data wajah tidak dibagikan."
                setTextColor(0xFFB7C4CB.toInt())
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(0, dp(16), 0, dp(12))
            })
            // Info ringkas (bukan "alasan") soal penyimpanan kode di HP ini.
            column.addView(TextView(this).apply {
                text = "Tanda wajah hanya tersimpan di HP ini, tidak dikirim ke server."
                setTextColor(0xFFE7EEF1.toInt())
                textSize = 14f
                setPadding(dp(16), dp(14), dp(16), dp(14))
                background = GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat()
                    setColor(0xFF152833.toInt())
                    setStroke(dp(1), 0xFF2A4250.toInt())
                }
            })
        }

        // Tombol pindai (tampil aktif setelah pengenal wajah siap)
        scanButton = TextView(this).apply {
            // Enrolled: otomatis; tombol jadi "Pindai lagi" bila gagal.
            text = if (verify) "Pindai lagi" else "Mulai Pindai Wajah"
            setTextColor(0xFF102018.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
            // In enrolment the button starts dimmed until models are ready. In verify mode it
            // stays hidden until onRetry shows it.
            alpha = if (verify) 1f else 0.55f
            visibility = if (verify) View.GONE else View.VISIBLE
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFF1F8A5B.toInt(), 0xFFE2C27A.toInt())
            ).apply { cornerRadius = dp(28).toFloat() }
            // Clicks before the models are ready only update the status text, because take checks
            // modelsReady first.
            setOnClickListener { take() }
        }
        column.addView(scanButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(54)
        ).apply { topMargin = dp(16) })

        column.addView(TextView(this).apply {
            text = "Batal"
            setTextColor(0xFFE2C27A.toInt())
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(14), dp(18), dp(8))
            setOnClickListener { cancel() }
        })

        root.addView(column, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        return root
    }

    /**
     * Truncates rather than rounds: at density 2.75, dp(250) is 687.5, so it gives 687 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ── Kembalikan hasil ke activity pemanggil ──────────────────────────

    private fun succeed(face: String) =
        finishWith(Activity.RESULT_OK, face = face, error = null)

    /**
     * Same path as fail but without EXTRA_ERROR, so the caller can tell a user cancel from an
     * error by whether that extra is present.
     */
    private fun cancel() =
        finishWith(Activity.RESULT_CANCELED, face = null, error = null)

    private fun fail(message: String) =
        finishWith(Activity.RESULT_CANCELED, face = null, error = message)

    private fun finishWith(resultCode: Int, face: String?, error: String?) {
        if (finished) return
        finished = true
        // An Intent is always attached, even when empty, so the caller receives a non-null data
        // Intent.
        val data = Intent()
        if (face != null) data.putExtra(EXTRA_FACE, face)
        if (error != null) data.putExtra(EXTRA_ERROR, error)
        setResult(resultCode, data)
        finish()
    }

    // ── Kamera CameraX ─────────────────────────────────────────────────────

    private fun openCamera() {
        val view = preview ?: return
        val future = ProcessCameraProvider.getInstance(this)
        // Runs on the main executor, so binding, the flag updates and the UI calls below are all
        // on the UI thread.
        future.addListener({
            try {
                val provider = future.get()
                val previewUseCase = Preview.Builder().build().also {
                    it.setSurfaceProvider(view.surfaceProvider)
                }
                // KEEP_ONLY_LATEST drops stale frames while the analyzer is busy, so a requested
                // shot comes from the newest frame.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                analysis.setAnalyzer(cameraExecutor) { onFrame(it) }
                // Clears earlier bindings so rebinding the same use cases does not throw.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_FRONT_CAMERA,
                    previewUseCase, analysis
                )
                // Set only after binding succeeds; from then on take uses the frame fast path
                // instead of ImageCapture.
                liveFrame = true
                startChecker()
                maybeAuto() // bisa saja model sudah selesai dimuat duluan
            } catch (_: Exception) {
                // Any failure while getting the provider or binding ends the screen with an error
                // and does not retry.
                fail("Kamera depan tidak dapat dibuka.")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun startChecker() {
        // Installed before preload so that any callback preload triggers already has a receiver.
        FaceVerifier.listener = object : FaceVerifier.FaceVerifyListener {
            override fun onFail(message: String) = runOnUiThread { fail(message) }
            override fun onRetry(message: String) = runOnUiThread {
                shooting = false
                // Marks the automatic scan as used, so after a failed match only the now-visible
                // button can start another attempt.
                autoStarted = true  // jangan auto-scan lagi
                scanButton?.apply { alpha = 1f; visibility = View.VISIBLE }
                statusView?.text = message
            }
            override fun onReady() = runOnUiThread {
                modelsReady = true
                if (!verify) scanButton?.alpha = 1f
                // While a scan is running the status keeps showing its progress text instead of
                // being overwritten by the ready message.
                if (!shooting) statusView?.text =
                    if (verify) "Memindai…" else "Wajah siap didaftarkan"
                maybeAuto()
            }
            override fun onDone(json: String) = runOnUiThread { succeed(json) }
        }
        FaceVerifier.preload(this)
        // The first child of the content frame is the root FrameLayout built in buildUi; the
        // verifier is attached to it only if that cast succeeds.
        findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
            ?.let { it as? FrameLayout }
            ?.let { FaceVerifier.attachTo(it) }
        // Covers the case where the verifier already reports ready at this point, so readiness is
        // set without waiting for onReady.
        if (FaceVerifier.isReady) {
            modelsReady = true
            if (!verify) scanButton?.alpha = 1f
            statusView?.text = if (verify) "Memindai…" else "Wajah siap didaftarkan"
        }
    }

    // Pemindaian otomatis (satu kali, hanya mode verifikasi) saat kamera
    // siap DAN model selesai dimuat.
    private fun maybeAuto() {
        // Needs both conditions in either order: openCamera and onReady each call this, and
        // whichever comes second passes. Example: models load first, onReady returns early because
        // liveFrame is false, and the call after binding starts the scan.
        if (!verify || !modelsReady || (!liveFrame && capture == null)
            || shooting || finished || autoStarted
        ) return
        // Latched before the delay so a second caller in the 180 ms window cannot schedule a
        // duplicate scan.
        autoStarted = true
        statusView?.postDelayed({
            // Rechecked after the delay because the user may have cancelled or pressed scan in the
            // meantime.
            if (!finished && !shooting) take()
        }, 180)
    }

    private fun take() {
        if (!modelsReady) {
            statusView?.text = "Pengenal wajah masih disiapkan…"
            return
        }
        if (shooting) return
        shooting = true
        scanButton?.alpha = 0.55f
        statusView?.text = "Memeriksa wajah…"

        // Fast-path: ambil SATU frame yang sudah mengalir (tanpa buka shutter).
        if (liveFrame) { wantShot.set(true); return }
        // With neither a live stream nor a capture use case, the scan is abandoned and shooting is
        // reset so a later attempt is possible.
        val imageCapture = capture ?: run { shooting = false; return }
        imageCapture.takePicture(cameraExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // Any decode or scaling error becomes null; deliver turns that into a retry prompt
                // rather than a crash.
                val jpeg = try { jpeg(image) } catch (_: Throwable) { null }
                // Closed after conversion whether it succeeded or not, so the camera can reuse the
                // buffer.
                image.close()
                deliver(jpeg)
            }

            override fun onError(exception: ImageCaptureException) = runOnUiThread {
                shooting = false
                scanButton?.alpha = 1f
                statusView?.text = "Kamera gagal mengambil foto. Coba lagi."
            }
        })
    }

    // Frame analisis → JPEG kecil, hanya bila satu frame diminta (wantShot).
    private fun onFrame(image: ImageProxy) {
        // compareAndSet consumes the request atomically, so exactly one frame is converted per
        // take; every other frame is closed at once so the stream keeps flowing.
        if (!wantShot.compareAndSet(true, false)) { image.close(); return }
        val jpeg = try { frameJpeg(image) } catch (_: Throwable) { null }
        image.close()
        deliver(jpeg)
    }

    // Serahkan foto ke pemeriksa wajah; bila foto gagal dibaca, izinkan pindai ulang.
    private fun deliver(jpeg: String?) = runOnUiThread {
        // A conversion that completes after the screen has already finished is dropped instead of
        // starting a verification.
        if (finished) return@runOnUiThread
        if (jpeg != null) {
            FaceVerifier.verify(jpeg)
        } else {
            shooting = false
            scanButton?.alpha = 1f
            statusView?.text = "Foto belum terbaca. Coba lagi."
        }
    }

    private fun frameJpeg(image: ImageProxy): String {
        // Normalisasi plane 0 (RGBA_8888) ke bitmap ARGB tersusun rapat.
        val plane = image.planes[0]
        val w = image.width
        val h = image.height
        val src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val rowStride = plane.rowStride
        val pixStride = plane.pixelStride   // 4 pada RGBA
        val buf = plane.buffer.apply { rewind() }
        // Tightly packed rows let the bytes be copied straight into the bitmap. A 640-wide frame
        // with rowStride 2560 takes this path; with rowStride 2624, meaning 64 padding bytes per
        // row, it takes the loop.
        if (pixStride == 4 && rowStride == w * 4) {
            src.copyPixelsFromBuffer(buf)
        } else {
            val data = ByteArray(buf.remaining()); buf.get(data)
            val px = IntArray(w * h)
            for (y in 0 until h) {
                val row = y * rowStride
                for (x in 0 until w) {
                    // Padding is skipped by indexing through rowStride. Example: with rowStride
                    // 2624, the pixel at x=10, y=2 starts at byte 2*2624+10*4 = 5288.
                    val offset = row + x * pixStride
                    // RGBA → ARGB
                    val r = data[offset].toInt() and 0xFF
                    val g = data[offset + 1].toInt() and 0xFF
                    val b = data[offset + 2].toInt() and 0xFF
                    val a = data[offset + 3].toInt() and 0xFF
                    // Repacks the RGBA bytes into an ARGB int with alpha in the top byte, the
                    // layout setPixels expects.
                    px[y * w + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            src.setPixels(px, 0, w, 0, 0, w, h)
        }
        // Rotates by the sensor rotation reported for this frame so the face is upright before
        // scaling.
        val m = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
        val rot = Bitmap.createBitmap(src, 0, 0, w, h, m, true)
        // Scales to 160px wide and keeps the aspect ratio. Example: a 480x640 rotated frame gives
        // 640*(160/480)=213.3, which truncates to 213; coerceAtLeast keeps the height at 1 or
        // more.
        val shot = Bitmap.createScaledBitmap(
            rot, 160, (rot.height * (160 / rot.width.toFloat())).toInt().coerceAtLeast(1), true
        )
        val out = ByteArrayOutputStream()
        shot.compress(Bitmap.CompressFormat.JPEG, 70, out)
        // A data URL prefix with unwrapped base64 gives FaceVerifier.verify one single-line
        // string.
        return "data:image/jpeg;base64," +
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun jpeg(image: ImageProxy): String {
        // ImageCapture's in-memory callback delivers an already-encoded JPEG in plane 0, so its
        // bytes are decoded rather than repacked as in frameJpeg.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        // A null decode throws IllegalStateException, which the capture callback catches and
        // reports as an unreadable photo.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("foto")
        // Cepat + kecil: perkecil resolusi & kompres rendah.
        val m = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
        val rot = Bitmap.createBitmap(source, 0, 0, source.width, source.height, m, true)
        // This path uses 220px width and quality 55, unlike the 160px at quality 70 used by
        // frameJpeg. Example: 1080x1440 becomes 220x293.
        val shot = Bitmap.createScaledBitmap(
            rot, 220, (rot.height * (220f / rot.width)).toInt().coerceAtLeast(1), true
        )
        val out = ByteArrayOutputStream()
        shot.compress(Bitmap.CompressFormat.JPEG, 55, out)
        return "data:image/jpeg;base64," +
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Ring bersudut vektor yang berputar di tepi lingkaran kamera. */
    private class ScanRing(ctx: Context) : View(ctx) {
        private var angle = 0f
        /**
         * The gradient runs from y=0 to y=200 pixels and CLAMP holds the end colour below that, so
         * on larger rings the lower part is a single colour.
         */
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = resources.displayMetrics.density * 8f
            shader = LinearGradient(
                0f, 0f, 0f, 200f, 0xFF3DDC97.toInt(), 0xFF128A5A.toInt(), Shader.TileMode.CLAMP
            )
        }
        private val hairline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = 0x663DDC97
            strokeWidth = resources.displayMetrics.density * 2f
        }
        private val sweep = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            color = 0xFFFFFFFF.toInt()
            strokeWidth = resources.displayMetrics.density * 6f
        }

        private val spin = ValueAnimator.ofFloat(0f, 360f)

        init {
            // One full turn every 2.4 s, repeating until the ring leaves the closing screen; each
            // update stores the angle and triggers a redraw.
            spin.apply {
                duration = 2400
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener { angle = it.animatedValue as Float; invalidate() }
            }.start()
        }

        override fun onDetachedFromWindow() {
            spin.cancel()
            super.onDetachedFromWindow()
        }

        override fun onDraw(canvas: Canvas) {
            // A 10dp inset keeps the 8dp-wide stroke, which is centred on the arc, inside the view
            // bounds.
            val inset = resources.displayMetrics.density * 10f
            val arc = RectF(inset, inset, width - inset, height - inset)
            canvas.drawArc(arc, 0f, 360f, false, ringPaint)
            // A 70-degree white arc starting at the animated angle sweeps clockwise over the
            // static ring.
            canvas.drawArc(arc, angle, 70f, false, sweep)
            // sudut-sudut viewfinder
            val len = resources.displayMetrics.density * 14f
            val l = inset; val t = inset
            val r = width - inset; val b = height - inset
            // Each pair of lines draws one 14dp L-shaped corner bracket of the square bounding the
            // ring.
            canvas.drawLine(l, t + len, l, t, hairline); canvas.drawLine(l, t, l + len, t, hairline)
            canvas.drawLine(r - len, t, r, t, hairline); canvas.drawLine(r, t, r, t + len, hairline)
            canvas.drawLine(l, b - len, l, b, hairline); canvas.drawLine(l, b, l + len, b, hairline)
            canvas.drawLine(r - len, b, r, b, hairline); canvas.drawLine(r, b - len, r, b, hairline)
        }
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult to recognise this activity's camera
         * permission request.
         */
        private const val CAMERA = 4701
        const val EXTRA_ACTION = "action"       // in|out (untuk judul layar verify)
        const val EXTRA_ENROLLED = "enrolled"   // wajah sudah terdaftar?
        /**
         * Carries the JSON string delivered by the verifier's onDone; it is set only on RESULT_OK.
         */
        const val EXTRA_FACE = "face"
        /**
         * Carries the user-facing failure message; it is absent on a plain cancel.
         */
        const val EXTRA_ERROR = "error"
    }
}
