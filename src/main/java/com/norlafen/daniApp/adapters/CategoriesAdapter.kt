/*
 * Binds CategoryModel items to category_row_item rows. Each row shows the Arabic or English name
 * according to the app's language and is coloured by the item's selected flag. A click hands the
 * row's position and its ProgressBar to the listener, so the listener can show loading on that
 * row. Selection lives in the models, and the adapter only reads it when binding.
 */
package com.norlafen.daniApp.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.daniApp.R
import com.norlafen.daniApp.models.CategoryModel
import com.norlafen.daniApp.utils.LocaleHelper

/** The category row of the stores tab; a tap hands the row's loading view to the listener. */
class CategoriesAdapter(
    private val list: List<CategoryModel>,
    val context: Context,
    private val listener: categoriesAdapterClickListener
) : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    /**
     * Receives the clicked position and the row's loading ProgressBar.
     */
    interface categoriesAdapterClickListener {
        fun onBtnClick(position: Int, view: View)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameLbl: TextView = view.findViewById(R.id.categoryName)
        val loading: ProgressBar = view.findViewById(R.id.categoryLoading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.category_row_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = list[position]
        // Any language containing "ar", such as "ar", uses name_ar; every other language uses
        // name_en.
        holder.nameLbl.text = if (LocaleHelper.getLanguage(context)!!.contains("ar")) category.name_ar else category.name_en
        // Selected rows get colorPrimary with white text, others light grey with black. A changed
        // selected flag shows only once the row is bound again.
        holder.nameLbl.setBackgroundColor(if (category.selected) ContextCompat.getColor(context, R.color.colorPrimary) else Color.LTGRAY)
        holder.nameLbl.setTextColor(if (category.selected) Color.WHITE else Color.BLACK)
        // adapterPosition is read at click time, so it follows later moves. It is NO_POSITION (-1)
        // while the item is being removed.
        holder.itemView.setOnClickListener { listener.onBtnClick(holder.adapterPosition, holder.loading) }
    }

    override fun getItemCount() = list.size
}
