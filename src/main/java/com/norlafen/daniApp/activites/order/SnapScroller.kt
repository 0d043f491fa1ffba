/*
 * A smooth scroller that uses the given snapMode as its snap preference on both axes, such as
 * LinearSmoothScroller's start, end or any constants.
 */
package com.norlafen.daniApp.activites.order

import android.content.Context

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SnapScroller (private val recyclerView: RecyclerView,private val snapMode: Int, context: Context)
    :LinearSmoothScroller(context){
    override fun getVerticalSnapPreference(): Int {
        return snapMode
    }

    override fun getHorizontalSnapPreference(): Int {
        return snapMode
    }
}
