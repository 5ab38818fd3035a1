/*
 * Binding of res/layout/activity_add_location.xml, the work-location proposal: each view
 * AddLocationActivity uses, as the type it uses it as.
 */
package com.velsania.smltrack.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.velsania.smltrack.R

/**
 * Each view is looked up once, when the binding is built from root; if a listed id is missing from
 * the inflated layout, findViewById returns null into a non-null property and construction throws.
 */
class ActivityAddLocationBinding private constructor(val root: View) {
    val gpsText: TextView = root.findViewById(R.id.gpsText)
    /**
     * Typed as plain View, so the layout may change this widget's type without changing this
     * class.
     */
    val locationButton: View = root.findViewById(R.id.locationButton)
    val photoStatusText: TextView = root.findViewById(R.id.photoStatusText)
    val photoPreview: ImageView = root.findViewById(R.id.photoPreview)
    val photoButton: View = root.findViewById(R.id.photoButton)
    val nameInput: EditText = root.findViewById(R.id.nameInput)
    val noteInput: EditText = root.findViewById(R.id.noteInput)
    val errorText: TextView = root.findViewById(R.id.errorText)
    val progressBar: View = root.findViewById(R.id.progressBar)
    val submitButton: Button = root.findViewById(R.id.submitButton)

    companion object {
        // Inflates with no parent and without attaching, so the caller must place root, for
        // example with setContentView, before any view shows.
        fun inflate(inflater: LayoutInflater): ActivityAddLocationBinding =
            ActivityAddLocationBinding(inflater.inflate(R.layout.activity_add_location, null, false))
    }
}
