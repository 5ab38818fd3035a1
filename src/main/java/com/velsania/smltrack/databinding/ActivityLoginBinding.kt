/*
 * Binding of res/layout/activity_login.xml, the legacy sign-in screen: each view LoginActivity
 * uses, as the type it uses it as.
 */
package com.velsania.smltrack.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velsania.smltrack.R

/**
 * Views are resolved once from root at construction; a listed id absent from activity_login gives
 * null into a non-null property, and construction throws.
 */
class ActivityLoginBinding private constructor(val root: View) {
    val serverUrlInput: EditText = root.findViewById(R.id.serverUrlInput)
    val usernameInput: EditText = root.findViewById(R.id.usernameInput)
    val passwordInput: EditText = root.findViewById(R.id.passwordInput)
    val loginButton: Button = root.findViewById(R.id.loginButton)
    val progress: View = root.findViewById(R.id.progress)
    val errorText: TextView = root.findViewById(R.id.errorText)

    companion object {
        // No parent is given and nothing is attached, so the caller must put root into its window
        // before the views show.
        fun inflate(inflater: LayoutInflater): ActivityLoginBinding =
            ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}
