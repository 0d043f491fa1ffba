package com.norlafen.daniApp.models

import java.io.Serializable

/** An order as the server gives it; provider is the driver, null until one takes the order. */
data class OrderData(
    var id: Int,
    var user: OrderUser,
    var provider: OrderUser,
    var status_slug: String,
    var store_name: String,
    var order_note: String,
    var client_lat: String,
    var client_lng: String,
    var delivering_lat: String,
    var delivering_lng: String,
    var request: Request?,
    var bill: Bill,
    var created_at: String,
    var updated_at: String
) : Serializable

/** A person on an order: its customer or its driver. */
data class OrderUser(
    val balance: Double = 0.0,
    val id: Int,
    val image: String,
    val name: String,
    val phone: String,
    val rate: Double
) : Serializable

/** The driver's accepted offer on an order. */
data class Request(val id: Int, val price: Double) : Serializable

/** The bill a driver issues: the goods' total, the delivery cost and a photo of the receipt. */
data class Bill(val image: String, val total_order_cost: Double, val delivery_cost: Double) : Serializable

/** One chat line; lat and lng locate the map entries. */
data class Message(
    val date: String,
    val id: Int,
    val image: String?,
    val lat: Any?,
    val lng: Any?,
    val message: String?,
    val user: OrderUser
) : Serializable
