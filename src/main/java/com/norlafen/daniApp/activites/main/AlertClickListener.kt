/*
 * Dialog button handler that does nothing, whichever button is pressed.
 */
package com.norlafen.daniApp.activites.main

import android.content.DialogInterface

internal object AlertClickListener: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {}
}
