package com.norlafen.daniApp.utils

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

// The app's Realtime Database: each order's live state under orders/<order id>.
object RealTimeDataBase {

    fun getDatabase(): DatabaseReference = FirebaseDatabase.getInstance().reference

    /** A new order starts pending, with the id of the user who placed it. */
    fun createNewOrder(orderId: Int, userId: Int) {
        getDatabase().child("orders").child(orderId.toString())
            .setValue(hashMapOf("status" to "pending", "user_id" to userId))
    }
}
