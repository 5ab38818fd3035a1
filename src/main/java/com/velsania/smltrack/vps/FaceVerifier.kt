/*
 * Drives the face model for FaceCaptureActivity: loads it once (preload) and turns one photo (a JPEG data URL) into a 128-value
 * face descriptor. Not yet enrolled, the descriptor is kept in FaceDescriptorVault; enrolled, it
 * must match the kept one. The outcome goes to [listener]: onDone with the JSON the punch sends
 * ({"descriptor": [...]}), onRetry when the photo shows no face or another face, onFail when no
 * model can run. The model itself is a device part, set in [model] by the app's host.
 */
package com.velsania.smltrack.vps

import android.content.Context
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject

object FaceVerifier {
    interface FaceVerifyListener {
        fun onReady()
        fun onDone(json: String)
        fun onFail(message: String)
        fun onRetry(message: String)
    }

    /** The face model: loads, then describes the one face in a photo (null when it finds none). */
    interface Model {
        fun load(context: Context, onLoaded: () -> Unit)
        fun describe(dataUrl: String): JSONArray?
    }

    @Volatile var model: Model? = null
    @Volatile var listener: FaceVerifyListener? = null
    @Volatile var isReady = false
        private set
    private var context: Context? = null

    fun preload(context: Context) {
        this.context = context.applicationContext
        val m = model ?: return listener?.onFail("Pengenal wajah tidak tersedia di perangkat ini.") ?: Unit
        if (isReady) return
        m.load(context.applicationContext) {
            isReady = true
            listener?.onReady()
        }
    }

    /** The model draws nothing on the screen, so it needs no frame. */
    fun attachTo(frame: FrameLayout) {}

    fun detach() {}

    fun verify(dataUrl: String) {
        val ctx = context ?: return
        val descriptor = model?.describe(dataUrl)
            ?: return listener?.onRetry("Wajah belum terbaca. Coba lagi di tempat terang.") ?: Unit
        if (!FaceDescriptorVault.hasDescriptor(ctx)) FaceDescriptorVault.saveDescriptor(ctx, descriptor)
        else if (!FaceDescriptorVault.matchesDescriptor(ctx, descriptor))
            return listener?.onRetry("Wajah tidak cocok dengan yang terdaftar. Coba lagi.") ?: Unit
        listener?.onDone(JSONObject().put("descriptor", descriptor).toString())
    }
}
