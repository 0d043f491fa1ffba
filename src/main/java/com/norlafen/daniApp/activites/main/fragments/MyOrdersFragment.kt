/*
 * Lists the signed-in user's orders, fetched each time the tab resumes. onResume sets the list's
 * layout manager and stops early for a guest. Otherwise it calls getUserOrders with the stored
 * token on an IO thread and turns the main-thread reply into a fresh OrdersAdapter. onPause
 * disposes the request, so a late reply does not reach a paused screen. Each row shows the store
 * name, the order number and the status text, and a tap opens OrderChatActivity with the order.
 */
package com.norlafen.daniApp.activites.main.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.order.OrderChatActivity
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.MyPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** The orders tab: the signed-in user's orders; a tap opens the order's chat. */
class MyOrdersFragment : Fragment() {

    /**
     * Only the latest orders request; onPause disposes it.
     */
    var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_my_orders, container, false)

    override fun onResume() {
        super.onResume()
        val list = requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView)
        // Set before the login check, so even a guest's list has a layout manager.
        list.layoutManager = LinearLayoutManager(requireContext())
        val sp = MyPreferenceManager.getInstance(requireContext())!!
        // A guest makes no request, and no adapter is set on this resume.
        if (!sp.getBoolean(Constants.isLogged)) return
        // Errors are swallowed, leaving whatever the list already shows. The activity check drops
        // a reply that arrives once the fragment has no activity.
        disposable = APIClient.create(requireContext()).getUserOrders(sp.getString(Constants.userToken).toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (activity != null) list.adapter = OrdersAdapter(it.data) }, { })
    }

    override fun onPause() {
        super.onPause()
        disposable?.dispose()
    }

    /**
     * Inner, so rows can use the fragment's getString, requireContext and startActivity.
     */
    inner class OrdersAdapter(private val orders: List<OrderData>) : RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val storeName: TextView = view.findViewById(R.id.orderStoreName)
            val status: TextView = view.findViewById(R.id.orderStatusTxt)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.order_row_item, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val order = orders[position]
            // Joins the store name, a middle dot, the orderNumber string and the id. For example,
            // store Alpha with id 42 reads "Alpha · " followed by the orderNumber text and "42".
            holder.storeName.text = "${order.store_name} · ${getString(R.string.orderNumber)} ${order.id}"
            holder.status.text = Constants.getStatus(order.status_slug, requireContext())
            holder.itemView.setOnClickListener {
                // The whole order goes under orderData. Other screens read it back with
                // getSerializableExtra, so it travels as Serializable.
                startActivity(Intent(requireContext(), OrderChatActivity::class.java).putExtra("orderData", order))
            }
        }

        override fun getItemCount() = orders.size
    }
}
