package dialogs

import android.content.DialogInterface

/** Dismisses the dialog it holds. */
class Dismisser(private val dialog: DialogInterface) {
    fun dismiss() {
        dialog.dismiss()
    }
}
