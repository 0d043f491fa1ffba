/*
 * Turns PlaceResult items into store_row_item rows with the place's name, vicinity, icon and
 * distance. A tap starts StoreActivity from the given activity. It passes the place's fields, the
 * whole place, the store's coordinates and the user's position from currentLatLng. The distance is
 * read from each PlaceResult, not computed here, so it must be set before the list reaches this
 * adapter.
 */
package com.norlafen.daniApp.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.maps.model.LatLng
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.store.StoreActivity
import com.norlafen.daniApp.models.PlaceResult
import java.util.Locale

/** A row per nearby place; a tap opens the store screen. */
class StoresAdapter(
    private val list: List<PlaceResult>,
    val context: Context,
    private val currentLatLng: LatLng,
    private val activity: Activity
) : RecyclerView.Adapter<StoresAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.storeImg)
        val nameLbl: TextView = view.findViewById(R.id.storeName)
        val addressLbl: TextView = view.findViewById(R.id.storeAdd)
        val distanceLbl: TextView = view.findViewById(R.id.distanceLbl)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.store_row_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val place = list[position]
        holder.nameLbl.text = place.name
        holder.addressLbl.text = place.vicinity
        // One decimal with English digits and a point separator in any locale. For example, 2.46
        // becomes "2.5" inside the distanceKm string.
        holder.distanceLbl.text = context.getString(R.string.distanceKm, String.format(Locale.ENGLISH, "%.1f", place.distance))
        // logo2 is shown while the icon loads.
        Glide.with(context).load(place.icon).placeholder(R.drawable.logo2).into(holder.img)
        holder.itemView.setOnClickListener {
            val intent = Intent(activity, StoreActivity::class.java)
            intent.putExtra("storeName", place.name)
            intent.putExtra("storeAdd", place.vicinity)
            intent.putExtra("storeImg", place.icon)
            // The whole PlaceResult goes in, which putExtra accepts only as Serializable or
            // Parcelable.
            intent.putExtra("storeData", place)
            intent.putExtra("storeLat", place.geometry.location.lat)
            intent.putExtra("storeLng", place.geometry.location.lng)
            // userLat and userLng are the same keys LocationActivity reads for its starting point.
            intent.putExtra("userLat", currentLatLng.latitude)
            intent.putExtra("userLng", currentLatLng.longitude)
            activity.startActivity(intent)
        }
    }

    override fun getItemCount() = list.size
}
