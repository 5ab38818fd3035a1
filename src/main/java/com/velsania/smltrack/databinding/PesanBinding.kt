/*
 * Binding of res/layout/pesan.xml, the messages screen shared by PesanFragment (the Pesan tab) and
 * PesanActivity (the director thread). Each view the two look up, as the type they use it as;
 * PesanActivity reads the header, list, status line and input under its own names, which name the
 * same views.
 */
package com.velsania.smltrack.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.velsania.smltrack.R

class PesanBinding private constructor(val root: View) {
    val backButton: View = root.findViewById(R.id.backButton)
    val headerAvatar: FrameLayout = root.findViewById(R.id.headerAvatar)
    val titleText: TextView = root.findViewById(R.id.titleText)
    val subtitleText: TextView = root.findViewById(R.id.subtitleText)
    val monitorButton: View = root.findViewById(R.id.monitorButton)
    val peoplePanel: View = root.findViewById(R.id.peoplePanel)
    val daftarOrang: LinearLayout = root.findViewById(R.id.daftarOrang)
    val messageScroll: ScrollView = root.findViewById(R.id.messageScroll)
    val daftarPesan: LinearLayout = root.findViewById(R.id.daftarPesan)
    val statusText: TextView = root.findViewById(R.id.statusText)
    val inputBar: View = root.findViewById(R.id.inputBar)
    val attachButton: View = root.findViewById(R.id.attachButton)
    val cameraButton: View = root.findViewById(R.id.cameraButton)
    val messageInput: EditText = root.findViewById(R.id.messageInput)
    val sendButton: View = root.findViewById(R.id.sendButton)

    // PesanActivity's names.
    val closeButton: View get() = backButton
    val director: TextView get() = titleText
    val onlineStatus: TextView get() = subtitleText
    val scroll: ScrollView get() = messageScroll
    val status: TextView get() = statusText
    val input: EditText get() = messageInput

    companion object {
        fun inflate(inflater: LayoutInflater): PesanBinding = inflate(inflater, null, false)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PesanBinding {
            val root = inflater.inflate(R.layout.pesan, parent, false)
            if (attachToParent) parent?.addView(root)
            return PesanBinding(root)
        }
    }
}
