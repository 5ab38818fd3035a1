/*
 * A thin builder over the Material alert dialog with the short call names the screens use:
 * title, message, items, setView, the two buttons, then create or show.
 */
package dialog

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DialogBuilder(context: Context) {
    private val builder = MaterialAlertDialogBuilder(context)

    fun title(text: CharSequence) = apply { builder.setTitle(text) }

    fun message(text: CharSequence) = apply { builder.setMessage(text) }

    /** A tappable list; the listener gets the tapped index. */
    fun items(items: Array<out CharSequence>, onClick: DialogInterface.OnClickListener) =
        apply { builder.setItems(items, onClick) }

    fun setView(view: View) = apply { builder.setView(view) }

    /** A null listener just closes the dialog. */
    fun positiveButton(text: CharSequence, onClick: DialogInterface.OnClickListener?) =
        apply { builder.setPositiveButton(text, onClick) }

    fun negativeButton(text: CharSequence, onClick: DialogInterface.OnClickListener?) =
        apply { builder.setNegativeButton(text, onClick) }

    fun create(): AlertDialog = builder.create()

    fun show(): AlertDialog = builder.show()
}
