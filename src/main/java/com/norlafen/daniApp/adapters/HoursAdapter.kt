/*
 * Shows each string of weekdayText as one row, using the platform's simple_list_item_1 layout.
 */
package com.norlafen.daniApp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The store's opening hours, a line per weekday. */
class HoursAdapter(private val weekdayText: List<String>, val context: Context) :
    RecyclerView.Adapter<HoursAdapter.ViewHolder>() {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The cast holds because the root view of simple_list_item_1 is a TextView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = weekdayText[position]
    }

    override fun getItemCount() = weekdayText.size
}
