/*
 * Asks the user to confirm before cancelling the order. A click builds a dialog: its Yes button
 * calls OrderChatActivity.cancelOrder, and its No button only closes the dialog.
 */
package com.norlafen.daniApp.activites.order

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

import com.norlafen.daniApp.R

class CancelOrderClickListener(private val activity: OrderChatActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val builder = AlertDialog.Builder(activity)
        // setCancelable(false) stops the back key or an outside touch from dismissing the dialog,
        // so only the two buttons can close it.
        builder.setMessage(activity.getString(R.string.cancelOrderMsg)).setCancelable(false).setPositiveButton(
            activity.getString(R.string.yes),
            object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            activity.cancelOrder()
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.no),
                        object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, id: Int) {
                            //  Action for 'NO' Button
                            dialog.cancel()
                        }
                    })
        //Creating dialog box
        val alert: AlertDialog  = builder.create()
        //Setting the title manually
        alert.setTitle(activity.getString(R.string.cancelOrder))
        alert.show()
    }
}
