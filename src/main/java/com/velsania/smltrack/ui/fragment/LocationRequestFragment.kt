/*
 * Shows a screen for proposing a new work location, with every view built in code rather than from
 * a layout file. When the backend mode store reports VPS enabled, the fragment returns the view
 * from VpsSettingsScreen and builds nothing of its own. Otherwise it stacks a title, a
 * description, a full-width button and a centered note in a vertical LinearLayout, and the button
 * opens AddLocationActivity. Every size goes through dpToPx, so spacing scales with screen
 * density.
 */
package com.velsania.smltrack.ui.fragment

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.velsania.aplikasi.vps.BackendModeStore
import com.velsania.smltrack.ui.AddLocationActivity
import com.velsania.smltrack.vps.VpsSettingsScreen
import res.ColorRes

class LocationRequestFragment : Fragment() {

    companion object {

        /**
         * Color resource IDs, not colors; each is resolved with ContextCompat.getColor when its
         * text view is built.
         */
        private val PRIMARY = ColorRes.textPrimary

        private val MUTED = ColorRes.textSecondary
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Early return: in VPS mode the work area view replaces this layout, so none of the views
        // below are created.
        if (BackendModeStore.isVpsEnabled(requireContext())) return VpsSettingsScreen.createWorkAreaView(this)

        val root = LinearLayout(requireContext()).apply {

            orientation = LinearLayout.VERTICAL

            // Sides get 20 dp and top and bottom 28 dp; at density 2.0 that is 40 px and 56 px.
            setPadding(
                dpToPx(20),
                dpToPx(28),
                dpToPx(20),
                dpToPx(28)
            )

            setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    ColorRes.background
                )
            )
        }

        val title = TextView(root.context).apply {

            text = "Usulan Lokasi Kerja"

            textSize = 23f

            typeface = Typeface.DEFAULT_BOLD

            setTextColor(
                ContextCompat.getColor(
                    context,
                    PRIMARY
                )
            )
        }

        root.addView(title)

        val description = TextView(root.context).apply {

            text =
                "Ajukan lokasi kerja baru saat " +
                        "Anda berada di lokasi. " +
                        "Usulan akan diperiksa " +
                        "administrator sebelum " +
                        "menjadi lokasi kerja aktif."

            textSize = 15f

            setTextColor(
                ContextCompat.getColor(
                    context,
                    MUTED
                )
            )

            // The 26 dp bottom padding sets the gap between the description and the button.
            setPadding(
                0,
                dpToPx(12),
                0,
                dpToPx(26)
            )
        }

        root.addView(description)

        val button = MaterialButton(root.context).apply {

            text = "AJUKAN AREA KERJA"

            // The lambda's view argument is passed through, though the handler does not use it.
            setOnClickListener {
            onAddLocationClicked(it)
        }
        }

        // The button fills the width and stays 52 dp tall; at density 3.0 that is 156 px.
        root.addView(
            button,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(52)
            )
        )

        val note = TextView(root.context).apply {

            text =
                "Pastikan GPS dan internet aktif " +
                        "agar titik lokasi dapat dikirim."

            textSize = 13f

            gravity = Gravity.CENTER

            setTextColor(
                ContextCompat.getColor(
                    context,
                    MUTED
                )
            )

            // Only top padding is set, placing the note 18 dp below the button.
            setPadding(
                0,
                dpToPx(18),
                0,
                0
            )
        }

        root.addView(note)

        return root
    }

    /**
     * Multiplies by display density and truncates toward zero; 20 dp at density 2.625 gives 52.5,
     * which becomes 52 px. Relies on resources, so it only works while the fragment is attached.
     */
    private fun dpToPx(dp: Int): Int {

        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Starts AddLocationActivity with a plain intent and no extras; whatever the user submits is
     * handled there.
     */
    private fun onAddLocationClicked(view: View) {

        startActivity(
            Intent(
                requireContext(),
                AddLocationActivity::class.java
            )
        )
    }
}
