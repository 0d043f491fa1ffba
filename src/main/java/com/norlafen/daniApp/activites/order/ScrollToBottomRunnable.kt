/*
 * Scrolls a RecyclerView so that the item at lastItemPosition sits flush against its bottom edge.
 */
package com.norlafen.daniApp.activites.order

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ScrollToBottomRunnable(
    private val layoutManager: LinearLayoutManager,
    private val lastItemPosition: Int,
    private val recyclerView: RecyclerView
) :Runnable{
    override fun run(){
        val viewToSnap = layoutManager.findViewByPosition(lastItemPosition)
        if(viewToSnap != null){
            recyclerView.let {
                // The offset is the list height minus the item height: 1000 - 200 = 800 places the
                // item's top 800 px down. If the item has no view, nothing scrolls.
                val viewHeight = recyclerView.measuredHeight - viewToSnap.measuredHeight
                layoutManager.scrollToPositionWithOffset(lastItemPosition, viewHeight)

            }
        }
    }
}
