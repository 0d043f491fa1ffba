package com.norlafen.daniApp.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.daniApp.DaniApp
import com.norlafen.daniApp.R

// The app's Realtime Database: each order's live state under orders/<order id>, its chat under
// chat/<user id>/<order id>/msgs, ratings under ordersRate/<user id> and drivers' offers under
// orderOffers/<client id>/<order id>/<driver id>.
object RealTimeDataBase {

    fun getDatabase(): DatabaseReference = FirebaseDatabase.getInstance().reference

    /** A new order starts pending, with the id of the user who placed it and the store's image. */
    fun createNewOrder(orderId: Int, userId: Int) {
        getDatabase().child("orders").child(orderId.toString())
            .setValue(hashMapOf("status" to "pending", "user_id" to userId, "image" to Constants.selectedImg))
    }

    /** Shows the order's store image in imageView. */
    fun getOrderData(context: Context, orderId: Int, imageView: ImageView) {
        getDatabase().child("orders").child(orderId.toString()).child("image")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    Glide.with(context).load(dataSnapshot.value as? String).placeholder(R.drawable.logo2).into(imageView)
                }

                override fun onCancelled(error: DatabaseError) {}
            })
    }

    fun createNewMsg(userId: Int, orderId: Int, message: HashMap<String, *>) {
        getDatabase().child("chat").child(userId.toString()).child(orderId.toString()).child("msgs")
            .push().setValue(message)
    }

    fun updateOrderStatus(orderId: Int, status: String) {
        getDatabase().child("orders").child(orderId.toString()).child("status").setValue(status)
    }

    /** An empty rate marks a delivered order that still waits for the user's rating. */
    fun createOrderRate(userId: Int, orderId: Int, rate: String = "") {
        getDatabase().child("ordersRate").child(userId.toString()).child(orderId.toString())
            .setValue(hashMapOf("rate" to rate, "orderid" to orderId))
    }

    /** A driver's pending offer on the signed-in client's order. */
    fun createOrderOffer(orderId: Int, salesManId: Int) {
        val clientId = MyPreferenceManager.getInstance(DaniApp.instance)!!.getInt(Constants.userID)
        getDatabase().child("orderOffers").child(clientId.toString()).child(orderId.toString())
            .child(salesManId.toString())
            .setValue(hashMapOf("orderid" to orderId, "mandoobID" to salesManId, "status" to "pending"))
    }
}
