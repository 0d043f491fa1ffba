/*
 * Feeds TimeModel items to a spinner. getCount, getItem and getItemId index the times list, and
 * getView fills a platform dropdown row with the Arabic or English label.
 */
package com.norlafen.daniApp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.norlafen.daniApp.models.TimeModel
import com.norlafen.daniApp.utils.LocaleHelper

/** The delivery times of the new order's spinner, in the app's language. */
class TimeSpinnersDropDownAdapter(val context: Context, private val times: List<TimeModel>) : BaseAdapter() {

    override fun getCount() = times.size
    override fun getItem(position: Int) = times[position]
    /**
     * The row id is the model's own id, so a spinner's selected item id is that value, not the
     * position.
     */
    override fun getItemId(position: Int) = times[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused, and a new one is inflated only when none is given.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
        // The same "ar" test as CategoriesAdapter picks time_ar; any other language gets time_en.
        val time = times[position]
        (view as TextView).text = if (LocaleHelper.getLanguage(context)!!.contains("ar")) time.time_ar else time.time_en
        return view
    }
}
