/*
 * A dialog button listener that does nothing when clicked, shared as one object.
 */
package com.norlafen.daniApp.activites.order

import android.content.DialogInterface

object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
