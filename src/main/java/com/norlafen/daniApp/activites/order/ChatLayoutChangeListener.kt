/*
 * Keeps the chat scrolled to its newest message when the watched view shrinks from the bottom.
 */
package com.norlafen.daniApp.activites.order

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.norlafen.daniApp.R

class ChatLayoutChangeListener(private val activity: OrderChatActivity) :View.OnLayoutChangeListener{
    override fun onLayoutChange(
        v: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // The bottom edge has moved up. With two or fewer messages, nothing is scrolled.
        if (bottom < oldBottom) {
            if(activity.chatMessagesList.size > 2){
                // The 100 ms delay lets the new layout settle before scrolling to the last
                // position.
                activity.findViewById<RecyclerView>(R.id.chatRecyclerView).postDelayed(object: Runnable{
                        override fun run() {
                            activity.findViewById<RecyclerView>(R.id.chatRecyclerView).smoothScrollToPosition(
                            activity.chatMessagesList.size - 1)
                    }
                }, 100)
            }
        }
    }

}
